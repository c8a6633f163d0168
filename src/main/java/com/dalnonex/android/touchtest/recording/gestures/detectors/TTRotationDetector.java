/*
 * Tracks the first two pointers of a touch and turns the change in angle of the line between them
 * into rotation callbacks. Each move compares the line's angle with its angle at the previous move
 * and adds the difference in degrees to a running total. Once the total exceeds 5 degrees in
 * either direction, it calls onRotationBegin once and then onRotation with the total in radians. A
 * pointer-up of either tracked pointer stops tracking, and the final up calls onRotationEnd.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

public class TTRotationDetector {
    private boolean rotationStarted = false;
	private TTOnRotationGestureListener listener;
	/**
	 * Pointer ids rather than indices, so positions can be found again with findPointerIndex after
	 * other pointers come and go.
	 */
	private int primaryPointerId;
	private PointerCoords primaryCoords;
	private int secondaryPointerId;
	private PointerCoords secondaryCoords;
	private boolean tracking;
	/**
	 * Degrees summed over all moves since the last down event; only ACTION_DOWN resets it.
	 */
	private float accumulatedAngle;

	protected TTRotationDetector(TTOnRotationGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Masked, so pointer-down and pointer-up events reach their own cases whichever pointer
		// index changed.
		final int action = event.getActionMasked();
		final int touchCount = event.getPointerCount();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			PointerCoords coords = new PointerCoords();
			event.getPointerCoords(0, coords);

			rotationStarted = false;
			accumulatedAngle = 0.0f;
			primaryCoords = coords;
			primaryPointerId = event.getPointerId(0);
			tracking = true;
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Only the pointer that brings the count to exactly two becomes the secondary; a third
			// finger is not tracked.
			if (touchCount == 2) {
				PointerCoords coords = new PointerCoords();
				event.getPointerCoords(event.getActionIndex(), coords);

				secondaryCoords = coords;
				secondaryPointerId = event.getPointerId(event.getActionIndex());
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			int upPointerId = event.getPointerId(event.getActionIndex());
			if (upPointerId == primaryPointerId
					|| upPointerId == secondaryPointerId) {
				tracking = false;
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			// Sent on every final up, even when no rotation began; the listener checks whether one
			// was active.
			listener.onRotationEnd();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Needs at least two pointers and tracking still on; lifting either tracked pointer
			// clears tracking.
			if (touchCount < 2 || !tracking) {
				break;
			}

			PointerCoords current = new PointerCoords();
			int index = event.findPointerIndex(primaryPointerId);

			event.getPointerCoords(index, current);
			
			PointerCoords secondCurrentCoords = new PointerCoords();
			event.getPointerCoords(event.findPointerIndex(secondaryPointerId),
					secondCurrentCoords);

			float deltaAngle = angleBetween(primaryCoords, secondaryCoords,
					current, secondCurrentCoords);

			accumulatedAngle += deltaAngle;

			// Example: three moves of 2 degrees each give a total of 6, so rotation begins on the
			// third move and reports 6/180*pi, about 0.105 radians.
			if (Math.abs(accumulatedAngle) > 5) {
			    if(!rotationStarted) {
			        listener.onRotationBegin();
			        rotationStarted =true;
			    }
			    System.out.println("Angle: " + accumulatedAngle);
	            float rotationAngle = (float) (accumulatedAngle / 180.0f * Math.PI);
				listener.onRotation(rotationAngle);
			}

			// Keeping this move's positions makes the next delta measure only the change since
			// this move.
			primaryCoords = current;
			secondaryCoords = secondCurrentCoords;
			break;
		}
		}

		return false;
	}

	/**
	 * atan2 of the vector from the second pointer to the first gives each line's angle, converted
	 * to degrees; the result is the current angle minus the previous one.
	 */
	private float angleBetween(PointerCoords firstCoords,
			PointerCoords secondCoords, PointerCoords firstCurrentCoords,
			PointerCoords secondCurrentCoords) {

		float firstAngle = (float) Math.atan2(firstCoords.y
				- secondCoords.y, firstCoords.x - secondCoords.x);
		float secondAngle = (float) Math.atan2(firstCurrentCoords.y
				- secondCurrentCoords.y, firstCurrentCoords.x
				- secondCurrentCoords.x);

		firstAngle = (float) Math.toDegrees(firstAngle);
		secondAngle = (float) Math.toDegrees(secondAngle);

		return (angleDifference(secondAngle, firstAngle));
	}

	/**
	 * Wraps the difference into -180..180. Example: a previous angle of 179 and a current one of
	 * -179 give a raw -358, which becomes 2.
	 */
	private float angleDifference(float a1, float a2) {
		a1 = normalizeDegrees(a1);
		a2 = normalizeDegrees(a2);
		float diff = a1 - a2;
		if (diff < -180.0f) {
			diff += 360.0f;
		} else if (diff > 180.0f) {
			diff -= 360.0f;
		}
		return diff;
	}

	// The normalized value is computed but the input is returned unchanged.
	private float normalizeDegrees(float degrees) {
		float normalized = degrees;
		while (normalized < 0.0f) {
			normalized += 360.0;
		}
		while (normalized >= 360.0f) {
			normalized -= 360.0;
		}
		return degrees;
	}

	/**
	 * This detector calls onRotationBegin once per touch after the threshold, onRotation on that
	 * move and each later move over it, and onRotationEnd on ACTION_UP; their return values are
	 * ignored.
	 */
	public interface TTOnRotationGestureListener {
		boolean onRotationBegin();

		boolean onRotation(float rotation);

		void onRotationEnd();
	}

}
