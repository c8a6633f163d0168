package com.dalnonex.android.touchtest;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Captures the current activity's top popup window for composing screenshots.
 */
public final class TTScreenShot extends TTAbstractScreenShot {

	private static int yOffset = 0;

	/**
	 * 
	 * @param destroyDrawingCache If the call {@link View#setDrawingCacheEnabled(boolean)}
	 *        was made in captureViewBitmap, this list will be updated to hold the {@link View} objects that will need
	 *        to disabled
	 * @param popoverCacheBitmap A cache of the captured popover view bitmaps
	 */
	public static void getTopDialog(ArrayList<View> destroyDrawingCache,
			Stack<TTBitmapDataHolder> popoverCacheBitmap) {

		TTCurrentActivity currentTTActivity = TTActivityManager.getInstance().getCurrentActivity();

		// Only a top popup that is a ViewGroup is captured. Otherwise both lists are left
		// unchanged.
		if (currentTTActivity != null && currentTTActivity.getPopup() != null) {
			View topPopup = currentTTActivity.getPopup();
			if (topPopup instanceof ViewGroup) {

				Bitmap topPopupCache = null;
				// Assumes the popup is a window root carrying WindowManager.LayoutParams. Other
				// params throw ClassCastException.
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) topPopup.getLayoutParams();

				if (topPopup != null) {
					int[] itemLoc = new int[2];
					topPopup.getLocationInWindow(itemLoc);
					// Only y is shifted by yOffset.
					int y = itemLoc[1];
					y = y - yOffset;
					itemLoc[1] = y;
					topPopupCache = captureViewBitmap(topPopup, false);
					TTBitmapDataHolder holder = new TTBitmapDataHolder(topPopupCache, itemLoc, params);
					popoverCacheBitmap.push(holder);
					// The caller must later disable the drawing cache on each view added here.
					destroyDrawingCache.add(topPopup);
				}

			}
		}
	}

	/**
	 * @return The root view of the {@link android.app.Activity}
	 *         with which it is associated
	 */
	public static View getCurrentActivityRootView() {
		// Returns null when no activity is current.
		return (TTActivityManager.getInstance().getCurrentActivity() != null) ? TTActivityManager.getInstance()
				.getCurrentActivity().getActivity().getWindow().getDecorView() : null;
	}
}
