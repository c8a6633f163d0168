package com.dalnonex.android.touchtest.recording.listener.view;

import android.widget.SeekBar;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;

/**
 * The TTOnSeekBarChangeListener class is used to wrap original user's OnSeekBarChangeListener object for
 * TT recording/playback purpose since SeekBar action is not a normal touch event, each wrapped callback method
 * in the OnSeekBarChangeListener has different recording/playback logic. For example, TT would capture SeekBar
 * progress change event only on onStopTrackingTouch() callback not all designated callback methods defined
 * in the interface.
 *
 */
public final class TTOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * All three callbacks forward to this listener when there is one. Another
     * TTOnSeekBarChangeListener is kept if one is passed in.
     */
    private SeekBar.OnSeekBarChangeListener wrappedListener;

    /**
     * Construct a TTOnSeekBarChangeListener object to wrap the original user application's OnSeekBarChangeListener
     * object for TT recording/playback purpose.
     *
     * @param inner the original user application's OnSeekBarChangeListener object to be wrapped.
     */
    public TTOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener inner) {
        wrappedListener = inner;
    }

    /**
     * Wrapper method around original user onProgressChanged() callback method. This is needed for TT to
     * determine whether onProgressChanged() callback is triggered by a "setSlider" action initiated
     * from a running TT playback so we can override its "fromUser" parameter value to "true" properly and route
     * the call back to the original user application onProgressChanged() callback method.
     *
     * {@inheritDoc}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Unlike the rating bar wrapper, this check runs in every mode, including while recording.
        // Progress changes are never recorded here; recording waits for onStopTrackingTouch.
        boolean markedByTT = TTAutomation.isAutomatedView(seekBar);
        if (markedByTT){
            TTLog.log("onProgressChanged() called by an internal \"setSlider\" action; "+
                         "setting the \"fromUser\" parameter to true.");
            // Forcing fromUser makes a playback setSlider look like a user drag to the wrapped
            // listener.
            fromUser = true;
        }
        else {
            TTLog.log("onProgressChanged() called by some other action (possibly programmatic).");
        }
        if (this.wrappedListener != null)
            this.wrappedListener.onProgressChanged(seekBar, progress, fromUser);
    }

    /**
     * Pass through wrapper method.
     *
     * {@inheritDoc}
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing is recorded at the start of a drag.
        if (this.wrappedListener != null)
            this.wrappedListener.onStartTrackingTouch(seekBar);
    }

    /**
     * Wrapper method around original user's onStopTrackingTouch() callback method in the OnSeekBarChangeListener
     * object. This is needed for TT to capture final SeekBar change value and correctly record it for playback
     * purpose after routing the call back to the original user application onStopTrackingTouch() callback method.
     *
     * {@inheritDoc}
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The wrapped listener runs first, then recording reads getProgress(). One drag yields one
        // setSlider with the final position, so a drag from 10 to 70 records only 70.
        if (this.wrappedListener != null)
            this.wrappedListener.onStopTrackingTouch(seekBar);

        // record "setSlider" action only when we're in recording mode
        if (TTRecorder.isRecording()){
            TTLog.log("Recording \"setSlider\" action.");
            // record the final position value of the SeekBar so we can set it using the value during playback
            TTRecorder.recordSetSlider(seekBar, seekBar.getProgress());
        }
    }
}
