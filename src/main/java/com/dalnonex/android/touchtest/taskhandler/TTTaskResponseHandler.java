/*
 * Wraps a TTControllerClient built from the session's CloudTestURL and CoordinatorToken, so each
 * handler thread sends responses through its own client. Exceptions from putTaskResponses pass to
 * the caller.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;

import java.util.Collection;
import java.util.Map;

public class TTTaskResponseHandler {
	
	private TTControllerClient client;
	
	public TTTaskResponseHandler(Map<String,String> sessionDictionary) {
		String token = sessionDictionary.get("CoordinatorToken");
		String controllerBaseURL = sessionDictionary.get("CloudTestURL");
		TTLog.log("Token: ***");
		TTLog.log("URL: " + controllerBaseURL);
		client = new TTControllerClient(controllerBaseURL, token);
	}

	public void sendTaskResponse(Collection<Map<String, Object>> taskResponses, String sessionID) throws Exception {
		client.putTaskResponses(taskResponses, sessionID);
	}
}
