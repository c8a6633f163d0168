/*
 * Holds one snapshot of the screen's top: a decor view, its activity, and optionally a popup
 * window with its decor view. TTActivityManager.getCurrentActivity fills a fresh instance and
 * keeps it once an activity is found.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

public class TTCurrentActivity {
	private View decorView;
	private Activity activity;
	private PopupWindow popupWindow;
	private View popupWindowDecorView;

	public View getDecorView() {
		return decorView;
	}

	public void setDecorView(View decorView) {
		this.decorView = decorView;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void setPopupWindow(PopupWindow popupWindow) {
		this.popupWindow = popupWindow;
	}

	/**
	 * Gets the current activity popup if any
	 * @return The popup decor view or null if none
	 */
	public View getPopup() {
		// Null unless both fields are set and the decor view is not the activity window's own,
		// that is, another window stacked above it.
		if (decorView != null && activity != null) {
			if (activity.getWindow().getDecorView() != decorView) {
				return decorView;
			}
		}

		return null;
	}

	public View getPopupWindowDecorView() {
		return popupWindowDecorView;
	}

	public void setPopupWindowDecorView(View popupWindowDecorView) {
		this.popupWindowDecorView = popupWindowDecorView;
	}
}
