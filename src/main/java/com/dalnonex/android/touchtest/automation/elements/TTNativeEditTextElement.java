/*
 * Types text into an EditText key by key and reads its hint, on top of the TextView element.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

import com.dalnonex.android.touchtest.automation.TTAutomation;

import java.util.HashMap;

public class TTNativeEditTextElement extends TTNativeTextViewElement {

    protected TTNativeEditTextElement(EditText view, boolean mainWindowChild) {
        super(view, mainWindowChild);
    }

    /**
     * Null when no hint is set.
     */
    @Override
    public String getHint() {
        EditText editText = (EditText) getView();
        return editText.getHint() == null ? null : editText.getHint().toString();
    }

    /**
     * Taps for focus, clears the field on the main thread and waits 400 ms. Then it presses each
     * character and checks that the field holds the prefix typed so far. On the first mismatch it
     * taps again and writes the remaining prefixes directly through TTEditTextWriter, one every
     * 400 ms: for "abc" failing at "b", it sets "ab" then "abc". Interrupted sleeps are ignored,
     * and the soft keyboard is hidden at the end.
     */
    @Override
    public void type(String text) throws Exception {
        final EditText editText;
        int pos;
        boolean issueWhileTyping = false;

        // tap in the EditText (so it receives focus)
        tapWithOptions(new HashMap<>());

        // Reset the EditText before typing in it
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ((EditText) getView()).setText("");
            }
        });
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            // Do nothing
        }

        editText = (EditText) getView();

        for (pos = 0; pos < text.length(); pos++) {
            TTAutomation.keyPress(text.substring(pos, pos + 1));
            // Comparing the whole prefix also catches characters that were dropped or doubled by
            // the key press.
            if (!editText.getText().toString().equals(text.substring(0, pos + 1))) {
                issueWhileTyping = true;
                break;
            }
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        if (issueWhileTyping) {

            // tap in the EditText (so it receives focus)
            tapWithOptions(new HashMap<>());

            for (int i = pos; i < text.length(); i++) {
                final String partialText = text.substring(0, i + 1);

                runOnMainThread(new TTEditTextWriter(editText, partialText));
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }

        hideSoftKeyboard();
    }
}
