/*
 * Callback that TTViewChange runs each time the app's views change.
 */
package com.dalnonex.android.utils;

public interface TTViewChangeListener {
	void onViewChange();
}
