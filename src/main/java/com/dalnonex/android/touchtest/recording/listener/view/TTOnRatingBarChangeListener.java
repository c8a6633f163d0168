package com.dalnonex.android.touchtest.recording.listener.view;

import android.widget.RatingBar;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;

/**
 * The TTOnRatingBarChangeListener class is used to wrap original user's OnRatingBarChangeListener object for
 * TT recording/playback purpose. This is similar to the TTOnSeekBarChangeListener in all aspects but only used
 * on Android Rating bar View element at the moment instead of SeekBar element.
 *
 */
public final class TTOnRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {
    /**
     * Unlike the click and key wrappers, this keeps whatever it is given, including another
     * TTOnRatingBarChangeListener.
     */
    private RatingBar.OnRatingBarChangeListener wrappedListener;

    /**
     * Construct a TTOnRatingBarChangeListener object to wrap the original user application's OnRatingBarChangeListener
     * object for TT recording/playback purpose.
     *
     * @param inner the original user application's OnRatingBarChangeListener object to be wrapped.
     */
    public TTOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener inner) {
        wrappedListener = inner;
    }

    /**
     * Wrapper method around original user's onRatingChanged() callback method in the OnRatingBarChangeListener object.
     * This is needed for TT to determine whether onRatingChanged() callback is triggered by a "setSlider" action
     * initiated from the running TT playback so we can override its "fromUser" parameter value properly in
     * addition to perform TT recording operation and then route the call back to the original user application
     * onRatingChanged() callback method.
     *
     * {@inheritDoc}
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // While recording, a change whose fromUser is false is not recorded, but is still
        // forwarded to the wrapped listener.
        if (TTRecorder.isRecording()) {
            // for recording mode, only record event when fromUser parameter is true
            if (fromUser) {
                TTLog.log("Recording \"setSlider\" action.");
                // The rating bar's current rating is cast to int, so 3.5 stars records 3. The
                // rating parameter itself is not what gets recorded.
                TTRecorder.recordSetSlider(ratingBar,  (int)ratingBar.getRating());
            }
            if (this.wrappedListener != null)
                this.wrappedListener.onRatingChanged(ratingBar, rating, fromUser);
        }
        else {
            // Outside recording, a bar marked by TTAutomation has fromUser forced to true. The
            // application then reacts to a playback setSlider as it would to a real drag.
            boolean markedByTT = TTAutomation.isAutomatedView(ratingBar);
            if (markedByTT){
                TTLog.log("onRatingChanged() called by an internal \"setSlider\" action; "+
                        "setting the \"fromUser\" parameter to true.");
                fromUser = true;
            }
            else {
                TTLog.log("onRatingChanged() called by some other action (possibly programmatic).");
            }
            if (this.wrappedListener != null)
                this.wrappedListener.onRatingChanged(ratingBar, rating, fromUser);
        }
    }
}
