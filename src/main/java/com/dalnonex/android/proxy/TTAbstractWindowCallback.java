package com.dalnonex.android.proxy;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.Window;

/**
 * Base of the window callback proxies: the Window.Callback methods that the proxies do not
 * record anything for are forwarded to the wrapped callback, with the defaults when there is none.
 */
public abstract class TTAbstractWindowCallback implements Window.Callback {

	public abstract Window.Callback getCallback();

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return getCallback() != null && getCallback().dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return getCallback() != null && getCallback().dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return getCallback() != null && getCallback().onSearchRequested(searchEvent);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return getCallback() != null ? getCallback().onWindowStartingActionMode(callback) : null;
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return getCallback() != null ? getCallback().onWindowStartingActionMode(callback, type) : null;
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		if (getCallback() != null)
			getCallback().onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		if (getCallback() != null)
			getCallback().onActionModeFinished(mode);
	}
}
