package com.dalnonex.android.touchtest.monitoring;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;

/**
 * Reports the battery level as a percentage string, e.g. level 50 of scale 100 becomes "50.0",
 * read from the sticky ACTION_BATTERY_CHANGED intent.
 */
public class TTBatteryMonitor extends TTMetricMonitorBase {

	public TTBatteryMonitor(double sampleRate) {
		super(sampleRate);
	}

	@Override
	public String getMetricData() {
		float batteryPercentage = 0;

		try {
			// A null receiver only returns the last sticky intent; nothing gets registered.
			Intent battery = TouchTestCache.getInstance().getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			batteryPercentage = level * 100f / scale;
		} catch (Exception ex) {
			TTLog.log("Exception in TTBatteryMonitor.getMetricData method: ", ex);
		}

		return String.valueOf(batteryPercentage);
	}
}
