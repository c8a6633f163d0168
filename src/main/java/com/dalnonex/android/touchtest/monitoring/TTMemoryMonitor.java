/*
 * Device memory metric for the monitoring base class; each call queries the activity manager
 * afresh and keeps no state between samples.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.app.ActivityManager;
import android.content.Context;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;

/**
 * Reports the device memory in use, in bytes, as the activity manager's total memory less its
 * available memory.
 */
public class TTMemoryMonitor extends TTMetricMonitorBase {

	public TTMemoryMonitor(double sampleRate) {
		super(sampleRate);
	}

	@Override
	public String getMetricData() {
		long memoryUsed = 0;

		// Any failure, such as there being no current activity, is logged and leaves memoryUsed at
		// 0, so the sample reads "0" instead of throwing.
		try {
			ActivityManager activityManager = (ActivityManager) TouchTestCache.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// Example: 4000000000 total and 1500000000 available bytes give "2500000000".
			memoryUsed = memoryInfo.totalMem - memoryInfo.availMem;
		} catch (Exception ex) {
			TTLog.log("Exception in TTMemoryMonitor.getMetricData method: ", ex);
		}

		return String.valueOf(memoryUsed);
	}
}
