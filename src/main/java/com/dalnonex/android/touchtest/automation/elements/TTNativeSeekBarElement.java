package com.dalnonex.android.touchtest.automation.elements;

import android.widget.SeekBar;

/**
 * setSlider sets the progress and the value is the progress, as for any progress bar.
 */
public class TTNativeSeekBarElement extends TTNativeProgressBarElement {

	protected TTNativeSeekBarElement(SeekBar view, boolean isOnMainWindow) {
		super(view, isOnMainWindow);
	}
}
