/*
 * Reports facts about the running device: the API level from Build, plus the CPU model, CPU count,
 * total memory and top CPU frequency parsed from Linux proc and sys text files. Each file reader
 * scans lines in order, logs an IOException through TTLog and falls back to a default of an empty
 * string, 0 or -1.
 */
package com.dalnonex.android.touchtest;

import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Information about the client device.
 */
public final class TTDevice {
	private TTDevice() {

	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String deviceCPUModel() {
		try {
			RandomAccessFile cpuInfo = new RandomAccessFile("/proc/cpuinfo", "r");
			String line;
			while ((line = cpuInfo.readLine()) != null) {
				// Matching is case-sensitive, so the first line containing "Processor" wins; for
				// "Processor : ARMv7 rev 10" the text after the colon, "ARMv7 rev 10", is
				// returned.
				if (line.contains("Processor")) {
					return line.split(":")[1].trim();
				}
			}
		} catch (IOException e) {
			TTLog.log("Exception in deviceCPUModel method", e);
		}
		return "";
	}
	
	public static int deviceCPUCount() {
		int cpuCount = 0;
		try {
			RandomAccessFile cpuInfo = new RandomAccessFile("/proc/cpuinfo", "r");
			String line;
			while ((line = cpuInfo.readLine()) != null) {
				// Counts every line containing lowercase "processor", one per core entry, so
				// "processor : 0" and "processor : 1" give 2.
				if (line.contains("processor")) {
					cpuCount++;
				}
			}
		} catch (IOException e) {
			TTLog.log("Exception in deviceCPUCount method", e);
		}
		return cpuCount;
	}

	public static int deviceMemorySize() {
		int deviceMemorySize = 0;
		try {
			RandomAccessFile memInfo = new RandomAccessFile("/proc/meminfo", "r");
			String line;
			while ((line = memInfo.readLine()) != null) {
				// The value is in kB, so the example line yields 1746040; 0 is returned if no
				// MemTotal line is found.
				if (line.contains("MemTotal")) {
					// Example formatting: MemTotal: 1746040 kB
					deviceMemorySize = Integer.parseInt(line.split(":")[1].trim().split(" ")[0]);
					break;
				}
			}
		} catch (IOException e) {
			TTLog.log("Exception in deviceMemorySize method", e);
		}
		return deviceMemorySize;
	}
	
	public static int deviceCPUSpeed() {
		int deviceCPUSpeed = -1;
		try {
			RandomAccessFile timeInState = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
			String line;
			while ((line = timeInState.readLine()) != null) {
				String[] freq = line.split("\\s+");
				assert(freq.length == 2);
				// Each line pairs a frequency with the time spent at it, and only frequencies with
				// nonzero time count; "1512000 3400" yields 1512, and the largest such value is
				// kept.
				if (Integer.parseInt(freq[1]) > 0) {
					int cpuSpeed = Integer.parseInt(freq[0]) / 1000; // in MHz
					if (cpuSpeed > deviceCPUSpeed) {
						deviceCPUSpeed = cpuSpeed;
					}
				}
			}
		} catch (IOException e) {
			TTLog.log("Exception in deviceCPUSpeed method", e);
		}
		return deviceCPUSpeed;
	}
}
