package com.dalnonex.android.touchtest.taskhandler;

import java.util.Map;

/**
 * Handles the tasks of one session (automation, recording or monitoring).
 */
public interface TTTaskHandler {
	void initWithSessionAttributes(String sessionAttributes);

	Map<String, Object> handleTask(String taskName, Task task);

	void handleTerminate();
}
