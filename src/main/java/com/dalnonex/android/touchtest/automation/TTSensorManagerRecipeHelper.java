package com.dalnonex.android.touchtest.automation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.TTShakeDetector;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class called by injected pre/post calls into SensorManager.
 * 
 *
 */
public final class TTSensorManagerRecipeHelper {
	
	/**
	 * The wrapper added to TTAutomation for each legacy accelerometer listener, until it is
	 * unregistered.
	 */
	private final Map<SensorListener, SensorEventListener> legacyListeners = new HashMap<SensorListener, SensorEventListener>();
	
	/**
	 * @see {@link SensorManager#registerListener(SensorListener, int)}.
	 * 
	 * @param success
	 * @param listener
	 * @param sensors
	 */
	public void afterRegisterListener(boolean success, SensorListener listener, int sensors) {
		// The legacy overload defaults the rate to SENSOR_DELAY_NORMAL.
		afterRegisterListener(success, listener, sensors, SensorManager.SENSOR_DELAY_NORMAL);
	}
	

	/**
	 * @see {@link SensorManager#registerListener(SensorListener, int, int)}.
	 * 
	 * @param success
	 * @param listener
	 * @param sensors
	 * @param rate
	 */
	public void afterRegisterListener(boolean success, final SensorListener listener, int sensors, int rate) {
		// sensors is a bitmask, so any mask containing the accelerometer bit matches, e.g.
		// accelerometer combined with orientation. Nothing is tracked if registration failed.
		// A listener that already has its wrapper gets no second one.
		if (success && ((sensors & SensorManager.SENSOR_ACCELEROMETER) > 0) && !legacyListeners.containsKey(listener)) {
			TTLog.log("Adding legacy accelerometer listener " + listener);
			// A wrapper adapts the legacy listener to SensorEventListener. It is kept here, so
			// that the legacy unregister overloads can remove it from TTAutomation.
			SensorEventListener wrapper = new SensorEventListener() {

				@Override
				public void onSensorChanged(SensorEvent event) {
					// Only the first event is seeded into the shake detector. Later events do not
					// replace it.
					if (TTShakeDetector.getInstance().getSensorEvent() == null) {
						TTShakeDetector.getInstance().setSensorEvent(event);
					}
					// Forwards with the legacy accelerometer constant and the raw values array.
					listener.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, event.values);
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					listener.onAccuracyChanged(SensorManager.SENSOR_ACCELEROMETER, accuracy);
				}
			};
			legacyListeners.put(listener, wrapper);
			TTAutomation.addSensorEventListener(wrapper);
		}
	}
	
	
	/**
	 * @see {@link SensorManager#registerListener(SensorEventListener, Sensor, int)}.
	 * 
	 * @param success
	 * @param listener
	 * @param sensor
	 * @param rate
	 */
	public void afterRegisterListener(boolean success, SensorEventListener listener, Sensor sensor, int rate) {
		afterRegisterListener(success, listener, sensor, rate, null);
	}
	

	/**
	 * @see {@link SensorManager#registerListener(SensorEventListener, Sensor, int, android.os.Handler)}.
	 * 
	 * @param success
	 * @param listener
	 * @param sensor
	 * @param rate
	 * @param handler
	 */
	public void afterRegisterListener(boolean success, SensorEventListener listener, Sensor sensor, int rate, Handler handler) {
		// Because success is tested first, getType() is only reached after a successful
		// registration. Only accelerometer sensors are tracked.
		if (success && (sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {
			TTLog.log("Adding accelerometer listener " + listener);
			TTAutomation.addSensorEventListener(listener);
		}
	}

	
	/**
	 * @see {@link SensorManager#unregisterListener(SensorListener)}.
	 * 
	 * @param listener
	 */
	public void beforeUnregisterListener(SensorListener listener) {
		TTLog.log("Removing legacy accelerometer listener " + listener);
		TTAutomation.removeSensorEventListener(legacyListeners.remove(listener));
	}

	
	/**
	 * @see {@link SensorManager#unregisterListener(SensorListener, int)}.
	 * 
	 * @param listener
	 * @param sensors
	 */
	public void beforeUnregisterListener(SensorListener listener, int sensors) {
		TTLog.log("Removing legacy accelerometer listener " + listener);
		if ((sensors & SensorManager.SENSOR_ACCELEROMETER) > 0) {
			TTAutomation.removeSensorEventListener(legacyListeners.remove(listener));
		}
	}
	
	
	/**
	 * @see {@link SensorManager#unregisterListener(SensorEventListener)}.
	 * 
	 * @param listener
	 */
	public void beforeUnregisterListener(SensorEventListener listener) {
		TTLog.log("Removing accelerometer listener " + listener);
		// Removed whatever sensors it was registered for.
		TTAutomation.removeSensorEventListener(listener);
	}

	
	/**
	 * @see {@link SensorManager#unregisterListener(SensorEventListener, Sensor)}.
	 * 
	 * @param listener
	 * @param sensor
	 */
	public void beforeUnregisterListener(SensorEventListener listener, Sensor sensor) {
		TTLog.log("Removing accelerometer listener " + listener);
		// Only the accelerometer's unregistration removes the listener; another sensor's leaves it.
		if (sensor != null && sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			TTAutomation.removeSensorEventListener(listener);
		}
	}
}
