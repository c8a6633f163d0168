/*
 * Keeps the latest GPS fix for the metrics loop. When the GPS provider is enabled, the constructor
 * registers this object as a LocationListener; onLocationChanged caches each fix, and
 * getMetricData formats the cached one. A sample rate of -1 makes the object a one-shot reader
 * that unregisters after its first fix, which is how TTMonitoringTaskHandler.getDeviceLocation
 * uses it.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.TouchTestHelper;

public class TTLocationMonitor extends TTMetricMonitorBase implements LocationListener {

	Location lastLocation;
	/**
	 * Resolved from the cached activity during field initialization, which runs before the
	 * constructor body, so TouchTestCache must already hold an activity.
	 */
	LocationManager locationManager = (LocationManager) TouchTestCache.getInstance().getActivity().getSystemService(Context.LOCATION_SERVICE);
	
	public TTLocationMonitor(double sampleRate) {
		super(sampleRate);

		boolean locControlEnabled = false;
		
		try {
			locControlEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			TTLog.log("Exception while checking if Location access is allowed.", e);
		}
		
		if(locControlEnabled) {
			try {
				requestLocationUpdates(this); // Register for location updates of this location listener (this class).
			} catch (Exception e) {
				TTLog.log("Exception received from TTLocationMonitor constructor. ", e);
			}
		}
	}

	/**
	 * Asks for every update, with zero minimum time and zero distance. The registration is wrapped
	 * in a Runnable handed to TouchTestHelper.runOnUiThread, and a failure inside run is logged
	 * and rethrown there.
	 */
	private void requestLocationUpdates(final LocationListener locationListener) throws Exception {
		
		TouchTestHelper.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					try {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					} catch(Exception e) {
						TTLog.log("Exception from requestLocationUpdates method: ", e);
						throw new RuntimeException(e);
					}
				}
			}
		); // Register the task.
	}

	public Location getLocation() {
		return lastLocation;
	}

	@Override
	public String getMetricData() {
		// Stays empty until the first fix arrives; after that it is "latitude, longitude".
		String locString = "";
		
		if(lastLocation != null) {
			String latitude = String.valueOf(lastLocation.getLatitude());
			String longitude = String.valueOf(lastLocation.getLongitude());
			locString = latitude + ", " + longitude; 
		}

		return locString;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Cache the location
		lastLocation = location;
		
		// The -1 sample rate marks a one-time reading, so updates stop once a fix is cached.
		if(sampleRate == -1) {
			locationManager.removeUpdates(this);
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
