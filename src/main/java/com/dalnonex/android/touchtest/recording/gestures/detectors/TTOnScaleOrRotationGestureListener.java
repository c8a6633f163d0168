/*
 * Collects scale and rotation progress from Android's ScaleGestureDetector and from
 * TTRotationDetector. When either gesture ends, it labels the owning TTGestureDetector's current
 * action as a pinch or a rotate, with the scale factor or angle as extra info.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.ScaleGestureDetector;

/**
 * 
 * Dispatches a gesture based on whichever is the higher factor: scaling or
 * rotating.
 */
public final class TTOnScaleOrRotationGestureListener implements
        ScaleGestureDetector.OnScaleGestureListener, TTRotationDetector.TTOnRotationGestureListener {

    private TTGestureDetector detector;
    /**
     * A value of 1.0 means no scaling; at scale end it is reset only while no rotation is active,
     * so a rotation that ends later still compares against it.
     */
    private float scaleFactor = 1.0f;
    private boolean scaling;
    private float rotationAngle = 0.0f;
    private boolean rotationActive;

    public TTOnScaleOrRotationGestureListener(TTGestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaleFactor = 1.0f;
        scaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scaleFactor = detector.getScaleFactor();
        // Returning false tells ScaleGestureDetector the event was not handled, so it keeps
        // accumulating from when scaling began and getScaleFactor measures the whole pinch.
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (scaling) {
            dispatchGesture();
        }
        scaling = false;
        if (!rotationActive) {
            scaleFactor = 1;
        }
    }

    @Override
    public boolean onRotationBegin() {
        rotationActive = true;
        rotationAngle = 0;
        return false;
    }

    @Override
    public boolean onRotation(float rotation) {
        // Radians, as converted by TTRotationDetector from its running total in degrees.
        rotationAngle = rotation;

        return false;
    }

    @Override
    public void onRotationEnd() {
        if (rotationActive) {
            dispatchGesture();
        }
        rotationActive = false;
        rotationAngle = 0;
        scaleFactor = 1;
    }

    /**
     * We don't actually want to differentiate a rotation from a pinch, we want
     * to pick up whichever of the two provides the strongest signal.
     */
    private void dispatchGesture() {
        // The angle is divided by pi/2, so a quarter turn weighs as much as a scale change of 1.
        // Example: a factor of 1.3 gives 0.3 and an angle of 0.2 rad gives about 0.127, so pinch
        // wins. Equal weights pick rotate.
        if (Math.abs(scaleFactor - 1) > (float) (Math.abs(rotationAngle) / (Math.PI / 2))) {
            detector.setAction("pinch");
            detector.setExtraInfo(scaleFactor);
        } else {
            detector.setAction("rotate");
            detector.setExtraInfo(rotationAngle);
        }
    }
}
