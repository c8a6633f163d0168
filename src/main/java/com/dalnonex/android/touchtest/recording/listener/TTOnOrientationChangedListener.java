/*
 * Watches device rotation and records each change between the four named orientations through
 * TTRecorder. One shared instance is created by init from the first activity and returned by
 * getInstance afterwards. Each callback reads the default display's current rotation and compares
 * it with the last orientation seen, under the instance lock.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTOnOrientationChangedListener extends OrientationEventListener {

    private final String portraitName = "portrait";
    private final String landscapeRightName = "landscapeRight";
    private final String portraitUpsideDownName = "portraitUpsideDown";
    private final String landscapeLeftName = "landscapeLeft";

    /**
     * Stays null until init is called, so getInstance returns null before that.
     */
    private static TTOnOrientationChangedListener instance = null;
    private String lastOrientation = null;
    private Display display = null;

    private TTOnOrientationChangedListener(Activity activity) {
        super(activity);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Only the first call builds the listener; later activities passed in are ignored and the
     * display from the first one is kept.
     */
    public static TTOnOrientationChangedListener init(Activity activity) {
        if (instance == null) {
            instance = new TTOnOrientationChangedListener(activity);
        }

        return instance;
    }

    public static TTOnOrientationChangedListener getInstance() {
        return instance;
    }

    @Override
    public void onOrientationChanged(int orientation) {

        synchronized (this) {
            String newOrientation = null;

            switch(display.getRotation()) {
                case Surface.ROTATION_0:
                    newOrientation = portraitName;
                    break;
                case Surface.ROTATION_90:
                    newOrientation = landscapeRightName;
                    break;
                case Surface.ROTATION_180:
                    newOrientation = portraitUpsideDownName;
                    break;
                case Surface.ROTATION_270:
                    newOrientation = landscapeLeftName;
                    break;
                // An unknown rotation leaves the name null, so the last orientation is kept
                // unchanged.
                default:
                    break;
            }

            if (newOrientation != null) {
                // The first reading only sets the baseline. Example: portrait then ROTATION_90
                // records ("portrait", "landscapeRight"); a repeated landscapeRight records
                // nothing.
                if (lastOrientation != null && !lastOrientation.equals(newOrientation)) {
                    TTRecorder.recordOrientationChange(lastOrientation, newOrientation);
                }
                lastOrientation = newOrientation;
            }
        }
    }

}
