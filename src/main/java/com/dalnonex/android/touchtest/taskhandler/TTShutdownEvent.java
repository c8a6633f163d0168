package com.dalnonex.android.touchtest.taskhandler;

/**
 * Shared flag that tells the session threads the system is shutting down.
 */
public class TTShutdownEvent {
	private static final TTShutdownEvent sharedManager = new TTShutdownEvent();

	private volatile boolean systemShuttingDown = false;

	public static TTShutdownEvent getSharedManager() {
		return sharedManager;
	}

	public boolean isSystemShuttingDown() {
		return systemShuttingDown;
	}

	public void setSystemShuttingDown(boolean systemShuttingDown) {
		this.systemShuttingDown = systemShuttingDown;
	}
}
