/*
 * Exposes a dialog to automation as an element rooted at its window's decor view, whose children
 * are the Buttons found in that view tree. getChildElements delegates to collectButtons, which
 * walks the tree only while the dialog is showing, so a dismissed dialog reports an empty list.
 * Each button is wrapped with this element's own main-window flag.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog's window, whose child elements are its buttons.
 */
public class TTNativeDialogElement extends TTNativeElement {

    protected final Dialog dialog;

    /**
     * The dialog's window is dereferenced at once, so a dialog with no window fails here with a
     * NullPointerException.
     */
    public TTNativeDialogElement(Dialog dialog, boolean mainWindowChild) {
        super(dialog.getWindow().getDecorView(), mainWindowChild);
        this.dialog = dialog;
    }

    @Override
    protected List<TTNativeElement> getChildElements() {
        return collectButtons();
    }

    /**
     * The buttons of the dialog's window in layout order; none while the dialog is not showing.
     */
    protected List<TTNativeElement> collectButtons() {
        List<TTNativeElement> buttons = new ArrayList<TTNativeElement>();
        if (dialog.isShowing()) {
            addButtons(dialog.getWindow().getDecorView(), buttons);
        }
        return buttons;
    }

    /**
     * Depth-first walk: a Button is wrapped and added, a ViewGroup is recursed into child by child
     * so the list keeps layout order, and any other view is skipped.
     */
    private void addButtons(View view, List<TTNativeElement> buttons) {
        if (view instanceof Button) {
            buttons.add(elementWithView(view, isMainWindowChild()));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addButtons(group.getChildAt(i), buttons);
            }
        }
    }
}
