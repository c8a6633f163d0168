/*
 * Callback handed the new root view whenever a window's decor view changes.
 */
package com.dalnonex.android.touchtest.recording.decorview;

import android.view.View;

public interface DecorViewChangedListener {
	void decorViewChanged(View decorView);
}
