/*
 * Adds forwarding of generic motion events, with no recording, calling the delegate without a null
 * check.
 */
package com.dalnonex.android.proxy;

import android.view.MotionEvent;
import android.view.Window;

public class TTWindowCallback12 extends TTWindowCallback11 implements Window.Callback {

	public TTWindowCallback12(Window window, Window.Callback callback) {
		super(window, callback);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return getCallback().dispatchGenericMotionEvent(event);
	}
}
