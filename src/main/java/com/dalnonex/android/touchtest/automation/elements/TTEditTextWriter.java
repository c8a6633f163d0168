package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

/**
 * Runnable executed on MainThread. The goal is to write the specified text in the EditText.
 */
public class TTEditTextWriter implements Runnable {

    private EditText editText;
    private String text;

    /**
     * Builds the TTEditTextWriter object.
     *
     */
    public TTEditTextWriter(EditText editText, String textToBeWritten) {
        super();
        this.editText = editText;
        this.text = textToBeWritten;
    }

    @Override
    public void run() {
        // Skips setText when the text already matches, so text listeners aren't notified for no
        // change. This must run on the main thread.
        if (!editText.getText().toString().equals(text)) {
            editText.setText(text);
        }
    }

}
