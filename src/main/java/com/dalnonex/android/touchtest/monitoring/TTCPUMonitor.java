/*
 * Samples whole-device CPU load by reading the first line of /proc/stat twice, 360 ms apart. It
 * reports the busy share of the ticks that elapsed between the two reads as a percentage string.
 */
package com.dalnonex.android.touchtest.monitoring;

import com.dalnonex.android.touchtest.TTLog;

import java.io.RandomAccessFile;

public class TTCPUMonitor extends TTMetricMonitorBase {

	public TTCPUMonitor(double sampleRate) {
		super(sampleRate);
	}
	
	@Override
	public String getMetricData() {
		return String.valueOf(readCpuUsage()*100);
	}
	
	/**
	 * Returns busy-tick delta over total-tick delta. For example, busy rising by 90 and idle by
	 * 270 gives 90/360 = 0.25, and getMetricData then reports "25.0". Any exception leaves the
	 * result at 0.
	 */
	private float readCpuUsage() {
		float cpuPercentage = 0;

		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();
			String[] toks = load.split(" ");
	
			// Splitting the aggregate cpu line on single spaces leaves an empty token after the
			// label. That makes index 5 the idle column, while indexes 2-4 and 6-8 are summed as
			// busy time.
			long idle0 = Long.parseLong(toks[5]);
			long cpu0 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
				  + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			Thread.sleep(360);
			reader.seek(0);
			load = reader.readLine();
			
			reader.close();
			
			toks = load.split(" ");
			long idle1 = Long.parseLong(toks[5]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
			+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			cpuPercentage =  (float)(cpu1 - cpu0) / ((cpu1 + idle1) - (cpu0 + idle0));
		
			} catch (Exception ex) {
				TTLog.log("Exception in readCPUUsage method: ", ex);
			}

		return cpuPercentage;  
	}
}
