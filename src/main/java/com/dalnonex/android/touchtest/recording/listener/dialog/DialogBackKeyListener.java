/*
 * Wraps a dialog's key listener so a released back key is recorded as a "back" action with an
 * empty locator before the key event goes to the wrapped listener.
 */
package com.dalnonex.android.touchtest.recording.listener.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public class DialogBackKeyListener implements DialogInterface.OnKeyListener {

    private DialogInterface.OnKeyListener inner;

    public DialogBackKeyListener(DialogInterface.OnKeyListener inner) {
        this.inner = inner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Down and up both reach this method, so checking ACTION_UP records one back action per
        // press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Record the back button press
            TTRecordedAction action = new TTRecordedActionBuilder()
                    .setAction("back")
                    .setLocator("")
                    .build();

            TTLog.log("Recorded action: " + action.toString());
            TTRecorder.addRecordedAction(null, action);
        }

        // With no wrapped listener the key is reported as not handled, and the dialog keeps its
        // default handling.
        return null != inner ? inner.onKey(dialog, keyCode, event) : false;
    }
}
