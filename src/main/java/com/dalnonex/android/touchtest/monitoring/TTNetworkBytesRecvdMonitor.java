/*
 * Reports bytes the device received between pushes, minus the bytes reported through
 * updateDataRecvdByTTD. Each getMetricData call takes the TrafficStats total-received delta since
 * the previous call, or since construction, and offsets it against a static tally shared by all
 * instances under one lock.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.net.TrafficStats;

import com.dalnonex.android.touchtest.TTLog;

public class TTNetworkBytesRecvdMonitor extends TTMetricMonitorBase {
	
	// Total bytes received by the TTDevice since the last push.
	private static long bytesRecvdByTtd = 0;
	private static Object lock = new Object();

	private long lastTotalRxBytes = 0;
	private boolean initialized = false;
	
	public TTNetworkBytesRecvdMonitor (double sampleRate) {
		super(sampleRate);
		lastTotalRxBytes = TrafficStats.getTotalRxBytes();
	}
	
	@Override
	public String getMetricData() {
		long osBytesSinceLastPush = 0;
		long dataToSend = 0;
		
		long currentTotalRxBytes = TrafficStats.getTotalRxBytes();
		osBytesSinceLastPush = currentTotalRxBytes - lastTotalRxBytes;
		
		TTLog.log("Bytes Received by OS since last push: " + osBytesSinceLastPush);
		
		lastTotalRxBytes = currentTotalRxBytes;

		synchronized(lock) {
			// The first call only sets the baseline: it reports 0 and discards whatever tally has
			// built up.
			if(!initialized) {
				initialized = true;
				bytesRecvdByTtd = 0;
				return "0";
			}
			
			// For example, an OS delta of 5000 with a tally of 1200 reports 3800 and clears the
			// tally. An OS delta of 800 with a tally of 1200 reports 0 and carries 400 forward.
			if(osBytesSinceLastPush > bytesRecvdByTtd) {
				TTLog.log("Bytes Received by TTD since last push: " + bytesRecvdByTtd);
				
				dataToSend = osBytesSinceLastPush - bytesRecvdByTtd;
				bytesRecvdByTtd = 0;
			}
			else {
				bytesRecvdByTtd = bytesRecvdByTtd - osBytesSinceLastPush;
			}
		}

		TTLog.log("Bytes Received ReturnData: " + dataToSend);
		return String.valueOf(dataToSend);
	}

	public static void updateDataRecvdByTTD(Integer bytesReceived) {
		synchronized(lock) {
			bytesRecvdByTtd += bytesReceived;
		}
	}
}
