package com.dalnonex.android.touchtest.automation.elements;

import android.widget.TextView;

public class TTNativeTextViewElement extends TTNativeElement {

    protected TTNativeTextViewElement(TextView view, boolean mainWindowChild) {
        super(view, mainWindowChild);
    }

    /**
     * The shown text, read by the text locators and the text outputs.
     */
    @Override
    public String getText() {
        CharSequence text = ((TextView) getView()).getText();
        return text == null ? null : text.toString();
    }
}
