package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.dalnonex.android.touchtest.TTActivityManager;

/**
 * Passes on an event to both pinch and rotation detectors. This is needed because rotation detection
 * is not directly supported on the stock Android event recorder. Only the gesture that
 * dominates is reported.
 */
public final class TTPinchOrRotationDetector {

    private ScaleGestureDetector scaleDetector;
    private TTRotationDetector rotationDetector;
    private TTOnScaleOrRotationGestureListener listener;

    public TTPinchOrRotationDetector(TTGestureDetector detector) {
        listener = new TTOnScaleOrRotationGestureListener(detector);
        rotationDetector = new TTRotationDetector(listener);
        // Needs a current activity at construction time.
        scaleDetector = new ScaleGestureDetector(TTActivityManager.getInstance().getCurrentActivity().getActivity(),
                listener);
    }

    /**
     * Both detectors share one listener and get the same unshifted event, so it sees the scale and
     * rotation of one gesture.
     */
    public void onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        rotationDetector.onTouchEvent(event);
    }

}
