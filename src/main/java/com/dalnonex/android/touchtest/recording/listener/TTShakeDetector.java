/*
 * Detects shakes from accelerometer readings and hands them to a TTOnShakeListener. One shared
 * instance registers with TTActivityManager for decor view changes, and the first change creates
 * the shake listener and subscribes to the first accelerometer found. Readings are sampled at most
 * once every 200 ms, turned into a speed figure, and shakes closer than 1800 ms apart count once.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.recording.decorview.DecorViewChangedListener;

import java.util.List;

public class TTShakeDetector implements SensorEventListener, DecorViewChangedListener {

    private static TTShakeDetector instance = null;
    /**
     * Compared with the scaled speed figure from onSensorChanged, not with a physical unit.
     */
    private static final int shakeThreshold = 400;

    /**
     * Starting at -1 lets the first reading pass the 200 ms check; its time gap then equals the
     * uptime plus one, so its speed is near zero.
     */
    private long lastUpdateTime = -1;
    private long lastShakeTime = -1;
    private float previousX, previousY, previousZ;
    private float currentX, currentY, currentZ;

    private SensorEvent sensorEvent = null;
    private TTOnShakeListener shakeListener;

    private TTShakeDetector() {
        TTActivityManager activityManager = TTActivityManager.getInstance();
        activityManager.addDecorViewChangedListener(this);
    }

    public static synchronized TTShakeDetector getInstance() {
        if (instance == null) {
            instance = new TTShakeDetector();
        }

        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first event received is stored.
        if (sensorEvent == null) {
            setSensorEvent(event);
        }

        long currentTime = SystemClock.uptimeMillis();

        if (currentTime - lastUpdateTime > 200) {
            long timeDiff = currentTime - lastUpdateTime;
            lastUpdateTime = currentTime;
            currentX = event.values[0];
            currentY = event.values[1];
            currentZ = event.values[2];

            // Change of the axis sum per millisecond, times 10000. Example: the sum moves by 3
            // over 250 ms, 3 / 250 * 10000 = 120, below 400; a move of 12 gives 480 and counts as
            // a shake.
            float speed = Math.abs(currentX + currentY + currentZ - previousX - previousY - previousZ) / timeDiff * 10000;

            if (speed > shakeThreshold) {
                // Debounce: further high readings within 1800 ms of the last shake are dropped.
                if ((currentTime - lastShakeTime) > 1800) {
                    lastShakeTime = currentTime;
                    shakeListener.onShake();
                }
            }

            // Previous values advance only on sampled readings, so each comparison spans at least
            // 200 ms.
            previousX = currentX;
            previousY = currentY;
            previousZ = currentZ;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setSensorEvent(SensorEvent sensorEvent) {
        this.sensorEvent = sensorEvent;
    }

    public SensorEvent getSensorEvent() {
        return sensorEvent;
    }

    @Override
    public void decorViewChanged(View view) {
        // Setting shakeListener first means later decor views never register again, and it is
        // non-null before any sensor event can arrive.
        if (shakeListener == null) {
            shakeListener = new TTOnShakeListener();

            // Register for accelerometer updates using the context of the given view
            SensorManager sensorManager = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            // With no accelerometer nothing is registered, and no shakes are reported.
            if ((null != sensorList) && (sensorList.size() > 0)) {
                sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }
}
