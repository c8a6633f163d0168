/*
 * Reports bytes the device sent between pushes, minus the bytes reported through
 * updateDataSentByTTD. Each getMetricData call takes the TrafficStats total-transmitted delta
 * since the previous call, or since construction, and offsets it against a static tally shared by
 * all instances and guarded by one lock.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.net.TrafficStats;

import com.dalnonex.android.touchtest.TTLog;

public class TTNetworkBytesSentMonitor extends TTMetricMonitorBase {
	
	// Total bytes sent by the TTDevice since the last push.
	private static long bytesSentByTtd = 0;
	private static Object lock = new Object();
	
	private long lastTotalTxBytes = 0;
	private boolean initialized = false;
	
	public TTNetworkBytesSentMonitor(double sampleRate) {
		super(sampleRate);
		lastTotalTxBytes = TrafficStats.getTotalTxBytes();
	}

	@Override
	public String getMetricData() {
		long osBytesSinceLastPush = 0;
		long dataToSend = 0;
		
		long currentTotalTxBytes = TrafficStats.getTotalTxBytes();
		osBytesSinceLastPush = currentTotalTxBytes - lastTotalTxBytes;
		
		TTLog.log("Bytes Sent by OS since last push: " + osBytesSinceLastPush);
		
		lastTotalTxBytes = currentTotalTxBytes;

		synchronized(lock) {
			// The first call only establishes the baseline: it reports 0 and discards any tally
			// gathered before it.
			if(!initialized) {
				initialized = true;
				bytesSentByTtd = 0;
				return "0";
			}
			
			// For example, an OS delta of 9000 with a tally of 2000 reports 7000 and clears the
			// tally. An OS delta of 500 with a tally of 2000 reports 0 and leaves 1500 for the
			// next push.
			if(osBytesSinceLastPush > bytesSentByTtd) {
				TTLog.log("Bytes Sent by TTD since last push: " + bytesSentByTtd);
				
				dataToSend = osBytesSinceLastPush - bytesSentByTtd;
				bytesSentByTtd = 0;
			}
			else {
				bytesSentByTtd = bytesSentByTtd - osBytesSinceLastPush;
			}
		}

		TTLog.log("Bytes Received ReturnData: " + dataToSend);
		return String.valueOf(dataToSend);
	}

	/**
	 * Adds to the shared tally that the next getMetricData call subtracts from the OS count.
	 */
	public static void updateDataSentByTTD(Integer bytesSent) {
		synchronized(lock) {
			TTLog.log("Will subtract data sent by TTD: " + bytesSent);
			bytesSentByTtd += bytesSent;
		}		
	}
}
