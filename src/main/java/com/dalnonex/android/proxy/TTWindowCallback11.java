/*
 * Adds the action-mode and key-shortcut callbacks of newer window APIs, forwarding each straight
 * to the delegate. There is no null check, so getCallback must return a delegate, which this
 * window-based constructor normally ensures.
 */
package com.dalnonex.android.proxy;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Window;

public class TTWindowCallback11 extends TTWindowCallback implements Window.Callback {

	public TTWindowCallback11(Window window, Window.Callback callback) {
		super(window, callback);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return getCallback().dispatchKeyShortcutEvent(event);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		getCallback().onActionModeFinished(mode);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		getCallback().onActionModeStarted(mode);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return getCallback().onWindowStartingActionMode(callback);
	}

}
