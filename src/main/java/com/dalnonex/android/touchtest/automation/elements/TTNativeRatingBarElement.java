package com.dalnonex.android.touchtest.automation.elements;

import android.widget.RatingBar;

import com.dalnonex.android.touchtest.automation.TTAutomation;

/**
 * A rating bar is set and read in stars, the unit its recorded setSlider value is in.
 */
public class TTNativeRatingBarElement extends TTNativeProgressBarElement {

	protected TTNativeRatingBarElement(RatingBar view, boolean isOnMainWindow) {
		super(view, isOnMainWindow);
	}

	@Override
	public String getValue() {
		return Float.toString(((RatingBar) getView()).getRating());
	}

	@Override
	public void setSlider(final String value) throws Exception {
		final RatingBar ratingBar = (RatingBar) getView();

		// Marked as automated while the change runs, so the app's listener sees a user change.
		TTAutomation.addAutomatedView(ratingBar);
		try {
			runOnMainThread(new Runnable() {
				public void run() {
					ratingBar.setRating(Float.parseFloat(value));
				}
			});
		} finally {
			TTAutomation.removeAutomatedView(ratingBar);
		}
	}
}
