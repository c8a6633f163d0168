package com.dalnonex.android.touchtest.monitoring;

/**
 * Base of the metric monitors. TTMonitoringTaskHandler samples a monitor through getMetricData
 * once sampleRate milliseconds have passed since lastTimeMillis, and then updates lastTimeMillis.
 */
public abstract class TTMetricMonitorBase {

	protected double sampleRate;
	protected long lastTimeMillis = 0;

	public TTMetricMonitorBase(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * @return the current value of the metric as a plain string, e.g. "25.0".
	 */
	public abstract String getMetricData();
}
