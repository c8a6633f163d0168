/*
 * Exposes a ProgressBar's progress as a string and sets it from a string on the main thread,
 * registering the bar as an automated view while it does so.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.ProgressBar;

import com.dalnonex.android.touchtest.automation.TTAutomation;

public class TTNativeProgressBarElement extends TTNativeElement {
	protected TTNativeProgressBarElement(ProgressBar view, boolean isOnMainWindow) {
		super(view, isOnMainWindow);
	}
	
	@Override
	public String getValue() {
		return Integer.toString(((ProgressBar)getView()).getProgress());
	}
	
	@Override
	public void setSlider(final String value) throws Exception {
		final ProgressBar progressBar=(ProgressBar)getView();
		
		TTAutomation.addAutomatedView(progressBar);
		try {
			runOnMainThread(new Runnable() {
				public void run() {
					// Parsed with parseInt, so a value with a decimal point such as "50.5" is
					// rejected rather than truncated.
					progressBar.setProgress(Integer.parseInt(value));
				}
			});
		} finally { 
			TTAutomation.removeAutomatedView(progressBar);
		}
	}
}
