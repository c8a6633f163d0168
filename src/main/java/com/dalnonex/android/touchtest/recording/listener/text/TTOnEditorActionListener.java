/*
 * Wraps a text view's editor action listener, records keyboard return actions through TTRecorder
 * and then calls the wrapped listener. A static map keeps the original listener for each view so
 * other code can find it with get.
 */
package com.dalnonex.android.touchtest.recording.listener.text;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.HashMap;
import java.util.Map;

public final class TTOnEditorActionListener implements TextView.OnEditorActionListener {

    /**
     * Maps each view to the listener it had before wrapping; entries are never removed here.
     */
    private static final Map<View, TextView.OnEditorActionListener> listeners
            = new HashMap<>();

    private TextView.OnEditorActionListener inner;

    public TTOnEditorActionListener(TextView.OnEditorActionListener inner, View view) {
        this.inner = inner;
        // A wrapper passed as inner is not stored, so the map keeps the listener the view
        // originally had.
        if (!(inner instanceof TTOnEditorActionListener))
            registerListener(view, inner);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only these five IME actions are recorded; any other action id just goes on to the
        // wrapped listener.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_SEARCH) {
            TTRecorder.recordKeyboardReturn(textView, actionId);
        }

        return null != inner ? inner.onEditorAction(textView, actionId, keyEvent) : false;
    }

    /**
     * Returns null for a view whose listener was never registered.
     */
    public static TextView.OnEditorActionListener get(View view) {
        return listeners.get(view);
    }

    private static TextView.OnEditorActionListener registerListener(View view, TextView.OnEditorActionListener listener) {
        // A second registration for the same view replaces the earlier entry.
        return listeners.put(view, listener);
    }
}
