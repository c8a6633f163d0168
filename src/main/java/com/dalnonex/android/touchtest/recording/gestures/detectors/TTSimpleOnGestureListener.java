/*
 * Records which simple gesture the platform detector reported by passing an action name to the
 * shared TTGestureDetector. Only a confirmed single tap also stores the touch point, truncated to
 * whole pixels. Every callback returns false, so none reports the event as consumed.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TTSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

    private TTGestureDetector detector = null;

    public TTSimpleOnGestureListener(TTGestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        detector.setAction("tap");
        // A single tap is confirmed only after the double-tap timeout, so a double tap is named
        // "doubleTap" and not also "tap".
        detector.setExtraInfo(new Point((int) e.getX(), (int) e.getY()));
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        detector.setAction("longPress");
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        detector.setAction("doubleTap");
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        detector.setAction("swipe");
        return false;
    }
}
