/*
 * Feeds raw touch events into Android's GestureDetector, built with the activity that
 * TTActivityManager reports as current and with a TTSimpleOnGestureListener tied to the owning
 * TTGestureDetector as its callback.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalnonex.android.touchtest.TTActivityManager;

/**
 * Wraps a GestureDetector that reports simple gestures to a
 * TTSimpleOnGestureListener.
 */
public class TTSimpleGestureDetector {

    private GestureDetector detector;
    private TTSimpleOnGestureListener gestureListener;

    public TTSimpleGestureDetector(TTGestureDetector ttGestureDetector) {
        gestureListener = new TTSimpleOnGestureListener(ttGestureDetector);
        detector = new GestureDetector(TTActivityManager.getInstance().getCurrentActivity().getActivity(),
                gestureListener);
    }

    /**
     * Every event is passed on without filtering, and GestureDetector's boolean result is
     * discarded.
     */
    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }

}
