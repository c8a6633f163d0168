package com.dalnonex.android.touchtest.recording.listener.view;

import android.view.KeyEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

/**
 * The TTOnKeyListener class is used to wrap original user's OnKeyListener object attached to various View elements.
 * This is needed mainly for capturing & recording key board return event.
 *
 * TT only intercepts the onKey() method. Once caught, TT would record key board return key pressed action and then
 * route the call to the original onKey() callback method in the user's OnKeyListener object.
 *
 */
public class TTOnKeyListener implements View.OnKeyListener {
    /**
     * When the constructor is given another TTOnKeyListener, the listener that one wraps.
     */
    private View.OnKeyListener wrappedListener;

    /**
     * Construct a TTOnKeyListener object to wrap the original user application's OnKeyListener object
     * so TT can capture & override onKey() method to perform TT recording operations.
     *
     * @param listener the original user application's OnKeyListener object to be wrapped.
     */
    public TTOnKeyListener(View.OnKeyListener listener) {
        // Taking the listener a nested TTOnKeyListener wraps keeps one Enter press from being
        // recorded twice.
        this.wrappedListener = listener instanceof TTOnKeyListener ? ((TTOnKeyListener) listener).wrappedListener : listener;
    }

    /**
     * Called when a hardware key is dispatched to a view. This allows listeners to get a chance to respond before
     * the target view. This is a wrapper method which is used to capture onKey all of the Touch events happen in the
     * view and used for recording while at the same time not interfering the underlying user application's onKey
     * operations.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // handle keyboard return event only
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            // capture keyboard return key press event
            TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction("keyboardReturn")
                    .setLocator("").build();
            // Only the ACTION_UP of Enter gets here, so one press and release records one action,
            // not two. The action has an empty locator and is added with a null view.
            TTLog.log("Recorded action: " + recordedAction.toString());
            // add the keyboard return action into recorded action list with null view
            TTRecorder.addRecordedAction(null, recordedAction);
        }
        // route the call back to the original user OnKeyListener for a view
        return wrappedListener != null ? wrappedListener.onKey(v, keyCode, event) : false;
    }
}
