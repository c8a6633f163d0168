/*
 * Exposes the action buttons of an AlertDialog as native elements, on top of the dialog handling
 * of TTNativeDialogElement.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class TTNativeAlertDialogElement extends TTNativeDialogElement {

    public TTNativeAlertDialogElement(Dialog dialog, boolean mainWindowChild) {
        super(dialog, mainWindowChild);
    }

    /**
     * Returns an empty list unless the dialog is showing. Otherwise it adds the positive, neutral
     * and negative buttons in that order, skipping any the dialog lacks, and wraps each with this
     * element's main-window flag. The cast expects the wrapped dialog to be an AlertDialog.
     */
    @Override
    protected List<TTNativeElement> collectButtons() {
        List<TTNativeElement> buttonsList = new ArrayList<TTNativeElement>();

        if (dialog.isShowing()) {
            Button buttonPos = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            if (buttonPos != null) {
                buttonsList.add(elementWithView(buttonPos, super.isMainWindowChild()));
            }

            Button buttonNeu = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
            if (buttonNeu != null) {
                buttonsList.add(elementWithView(buttonNeu, super.isMainWindowChild()));
            }

            Button buttonNeg = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            if (buttonNeg != null) {
                buttonsList.add(elementWithView(buttonNeg, super.isMainWindowChild()));
            }
        }

        return buttonsList;
    }
}
