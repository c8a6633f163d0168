/*
 * Drives a device's sessions against the controller. run() starts the launch session described by
 * the settings map and acknowledges its initiate task, then starts a monitoring session when a
 * MonitorSessionID is given. It then polls the controller until the shared shutdown flag is set.
 * Each session gets its own TTTaskHandlerThread, registered in the shared TTSessionDictionary
 * under its session ID and run on a new thread. The poll loop routes fetched tasks into those
 * threads' queues by session ID, starts further sessions on "initiate" tasks, and relaunches the
 * flow through a URL intent on "openApp". Responses for initiate tasks are sent here, and the
 * handler threads send all others.
 */
package com.dalnonex.android.touchtest.taskhandler;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.monitoring.TTMonitoringTaskHandler;
import com.dalnonex.android.touchtest.recording.TTRecordingTaskHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TTGetTasks implements Runnable {
	/**
	 * Task types are compared case-insensitively in startSession, so "monitor" or "RECORDING" also
	 * match.
	 */
	public static final String TASK_TYPE_RECORDING = "Recording";
	public static final String TASK_TYPE_AUTOMATION = "Automation";
	public static final String TASK_TYPE_MONITORING = "Monitor";
	
	private Map<String, String> settings;
	private TTTaskHandler taskHandler;

	public TTGetTasks(Map<String,String> settings) {
		this.settings = settings;
	}
	
	/**
	 * Copies the shared settings with this session's SessionID, picks the handler class by task
	 * type, then registers a handler thread under sessionID and starts it. An unknown type returns
	 * false and registers nothing; for example, "Monitor" builds a TTMonitoringTaskHandler.
	 * Exceptions from handler constructors reach the caller.
	 */
	private boolean startSession(String sessionID, String taskType) throws Exception {
		// Copying leaves the shared settings untouched, so each later session starts from the
		// original values plus only its own SessionID.
		Map<String, String> sessionSettings = copySettings(settings);
		sessionSettings.put("SessionID", sessionID);
		
		TTTaskHandler taskHandler;
		boolean recording = TASK_TYPE_RECORDING.equalsIgnoreCase(taskType);
    	boolean automation = TASK_TYPE_AUTOMATION.equalsIgnoreCase(taskType);
	    boolean monitoring = TASK_TYPE_MONITORING.equalsIgnoreCase(taskType);
    	
		if (recording) {
			taskHandler = new TTRecordingTaskHandler(sessionSettings);
        } else if (automation) {
        	taskHandler = new TTAutomationTaskHandler(sessionSettings);
        } else if (monitoring) {
        	taskHandler = new TTMonitoringTaskHandler(sessionSettings);
        } else {
        	TTLog.log("Received sessionInitiation task for an invalid session: " + taskType);
        	return false;
		}

		// The field keeps the launch session's handler, the one the poll loop's error path terminates.
		if (this.taskHandler == null) this.taskHandler = taskHandler;
    	TTSessionDictionary dictionary = TTSessionDictionary.getSharedManager();
       	TTTaskHandlerThread handlerThread = new TTTaskHandlerThread(taskHandler, sessionSettings);
       	// The thread is registered before it starts, so run() can look up the session as soon as
       	// this returns true. Registering an existing ID replaces the earlier entry.
       	dictionary.setObjectForKey(handlerThread, sessionID);
        Thread newThread = new Thread(handlerThread);
        newThread.start();
        return true;
	}

	@Override
	public void run() {
		// A missing key yields null; for example, without MonitorSessionID no monitoring session
		// is started.
		String token = settings.get("CoordinatorToken");
		String sessionID = settings.get("SessionID");
		String taskID = settings.get("TaskID");
		String monitorSessionID = settings.get("MonitorSessionID");
		String cloudTestURL = settings.get("CloudTestURL");
		String taskType = settings.get("Task");
        
         
        boolean successful;
        TTShutdownEvent shutdownEvent = TTShutdownEvent.getSharedManager();
        TTControllerClient controllerClient = new TTControllerClient(cloudTestURL, token);
        TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
        
        // Start the initiation session.
        try {
        	// An exception here ends run() at once without setting the shutdown flag, unlike an
        	// unknown task type, which sets it.
        	successful = startSession(sessionID, taskType);
		} catch (Exception e) {
			TTLog.log("Error initiating session in TTGetTasks.", e);
			return;
		}
        if (!successful) {
        	TTLog.log("Unable to start the new session of type " + settings.get("Task"));
        	// The shared flag also stops every TTTaskHandlerThread loop. Because the poll loop
        	// sits in the else branch, run() then simply ends.
        	shutdownEvent.setSystemShuttingDown(true);
        } else {
            // Send an initiation task response.
        	TTLog.log("Sending response for session initiate task (ID: " + taskID + ")");
            // buildTaskResponses parses taskID with Long.valueOf, so TaskID must be a decimal
            // number; a null or non-numeric value throws here, outside any try.
            Collection<Map<String, Object>> taskResponses = buildTaskResponses(taskID);
            try {
            	// send the task response for the Initiate Session task.
				controllerClient.putTaskResponses(taskResponses, sessionID);
     		} catch (Exception e1) {
    			TTLog.log("Error while sending back response for Initiate Session Task.", e1);
    		}
    		if (monitorSessionID != null) { // if there's a monitor session ID start the monitoring session.
    			try {
    				successful = startSession(monitorSessionID, TTGetTasks.TASK_TYPE_MONITORING);
    			} catch (Exception e) {
    				TTLog.log("Error initiating monitoring session in TTGetTasks.", e);
    				return;
    			}
    			if (!successful) {
    				TTLog.log("Unable to start the new monitoring session.");
    				shutdownEvent.setSystemShuttingDown(true);
    				return;
    			} else {
    				// Initialize the Monitoring Task Handler with the Session Attributes.
    				try {
    					// Get the session attributes
						String sessionAttributes = controllerClient.getSessionAttributes(monitorSessionID);
						// Pass them to the monitoring session's task handler
        				TTTaskHandlerThread monitorSessionHandlerThread = sessionDictionary.getObjectForKey(monitorSessionID);
        				// The lookup finds the thread that startSession registered under
        				// monitorSessionID just before returning true. Any failure fetching or
        				// applying attributes is only logged, and polling still starts.
        				TTTaskHandler sessionHandler = monitorSessionHandlerThread.getTaskHandler();
        				sessionHandler.initWithSessionAttributes(sessionAttributes);
					} catch (Exception e) {
						TTLog.log("Unable to get Session Attributes for Monitoring Task Handler.", e);
					}
    			}
    		}
            
            // Start an infinite loop to receive tasks and then send response to it.
            TTLog.log("Starting poll loop (sessionID: " + sessionID + ", token=***) for URL " + cloudTestURL);
            // Each pass asks the controller for tasks of the current sessionID. In this loop, only
            // an openApp task sets the flag that ends it.
            while (!shutdownEvent.isSystemShuttingDown()) {
                        
                // If the current session is gone, continue with any remaining one.
                if (sessionDictionary.getObjectForKey(sessionID) == null) {
                    if (sessionDictionary.getCount() > 0) {
                        // Falls back to whichever key the HashMap lists first, so which remaining
                        // session gets polled is unspecified. For example, if only a monitor
                        // session is still registered, polling continues with its ID.
                        sessionID = sessionDictionary.getAllKeys()[0];
                    } else {
                        return;    // no sessions left
                    }
                }
               
	            try {
		            Collection<Task> receivedTasks;
		            // waiting for a new task from the controller.
	            	receivedTasks = controllerClient.getTasks(sessionID);
		            if (receivedTasks != null && receivedTasks.size()>0)
		                TTLog.log("Got " + receivedTasks.size() + " task(s).");
		            // A null or empty result just starts the next pass of the while loop.
		            if (receivedTasks != null && receivedTasks.size()>0) {
		            	for (Task currentTask : receivedTasks) {
				            String taskName = currentTask.getName();
				            long currentTaskID = 	currentTask.getID();
				            String currentTaskSessionID = currentTask.getSessionID();
				            TTLog.log("Got " + taskName + " task (ID: " + currentTaskID + ")");
				            // "initiate" matches in any case. An initiate for an already
				            // registered session is ignored, and continue skips the queueing step
				            // below either way.
				            if ("initiate".equalsIgnoreCase(taskName)) {
				                // This begins a session
				                if (sessionDictionary.getObjectForKey(currentTaskSessionID) == null) {
				                    // The task's data carries the session type string, for example
				                    // "Automation". Data of another type throws
				                    // ClassCastException, which the outer catch handles.
				                    String sessionTaskName = (String)currentTask.getData();
				                    TTLog.log("Received sessionInitiation task for session " + currentTaskSessionID + " of type: " + sessionTaskName);
				                    boolean sessionLaunched = startSession(currentTaskSessionID, sessionTaskName);
				                    if (sessionLaunched) {
				                    	
				                    	// send task reponse for launch session command.
				                         Collection<Map<String, Object>> initiateResponses = buildTaskResponses(String.valueOf(currentTaskID));
				         	            try {					         	            	
				         					controllerClient.putTaskResponses(initiateResponses, currentTaskSessionID);
				         		     	} catch (Exception e1) {
				         	                TTLog.log("Error in TTGetTasks.", e1);
				         		     	}
				         	            // Pass the session attributes to the new session's task handler.
				         	            try {
				         	            	// Attributes are fetched only after the response is
				         	            	// sent. A failure in either step is logged, and the
				         	            	// started session keeps running.
				         	            	sessionDictionary.getObjectForKey(currentTaskSessionID).getTaskHandler().initWithSessionAttributes(controllerClient.getSessionAttributes(currentTaskSessionID));
				         	            } catch (Exception e) {
				         	            	TTLog.log("Unable to get Session Attributes for session " + currentTaskSessionID, e);
				         	            }
				                    }
				                }
				                continue;
				            } else if ("openApp".equals(taskName)) {
				            	// Setting the flag first ends this loop and every handler thread
				            	// loop after their current pass, whether or not the launch below
				            	// succeeds.
				            	shutdownEvent.setSystemShuttingDown(true);
				            	Map<String, Object> data = (Map<String, Object>) currentTask.getData();
				            	Map<String, String> params = (Map<String, String>) data.get("params");
				            	String url = params.get("url");
				                // The current session's parameters are appended with '&', so the
				                // given url needs an existing query part. Task is forced to
				                // Automation and TaskID is the openApp task's ID; for example,
				                // "x?a=1" becomes
				                // "x?a=1&SessionID=...&Task=Automation&TaskID=...".
				                url += ("&SessionID=" + sessionID);
				                url += ("&Task=" + TTGetTasks.TASK_TYPE_AUTOMATION);
				                url += ("&TaskID=" + currentTask.getID());
				                url += ("&CoordinatorToken=" + token);
				                url += ("&CloudTestURL=" + cloudTestURL);
				                if (monitorSessionID != null) {
				                    url += ("&MonitorSessionID=" + monitorSessionID);
				                }
				                String exitBrowserStr = params.get("exit");
				                // parseBoolean is true only for "true" in any case, so a missing
				                // exit key gives false.
				                boolean exitBrowser = Boolean.parseBoolean(exitBrowserStr);
				                
				            	TTLog.log("Launching URL " + url.replace("&CoordinatorToken=" + token, "&CoordinatorToken=***"));
				        		Intent testIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
				        		String package_name = "com.android.browser";
				        		// Tags the intent with an application id, which lets the browser
				        		// reuse its window for that id.
				        		testIntent.putExtra(Browser.EXTRA_APPLICATION_ID, package_name);
				        	    	
				        	    	TouchTestCache.getInstance().getActivity().startActivity(testIntent);
				                if(exitBrowser)
				                	System.exit(0);
				                continue;
				            }
				            	
				            // Other tasks go to the queue of the session named in the task, not
				            // necessarily the polled one. Tasks for unregistered sessions are
				            // dropped without a log entry.
				            if (sessionDictionary.getObjectForKey(currentTaskSessionID) != null) {
				                TTLog.log("Putting task " + taskName + " for sessionID " + currentTaskSessionID + " in Queue.");
				                sessionDictionary.getObjectForKey(currentTaskSessionID).addTaskToQueue(currentTask);
				            }
		            	}
			    	}
	            } catch (Exception e) {
	                TTLog.log("Task processing error.", e);
	                // Termination goes to the launch session's handler even when the failing task
	                // belonged to another session, and polling continues afterwards.
	                taskHandler.handleTerminate();
	            }
            }
        }
	}

    /**
     * Builds a one-element response list holding the ID as a Long, plus the driver's openApp
     * response data under "data" when it is not null. For example, "42" yields [{taskID=42,
     * data={...}}] or [{taskID=42}].
     */
    private Collection<Map<String, Object>> buildTaskResponses(String taskID) {
        Map<String, Object> map = new HashMap<String, Object>();
				map.put("taskID", Long.valueOf(taskID));
        Map<String, Object> dataMap = TouchTestDriver.getInstance().getOpenAppResponseData();        
        
        if (dataMap != null) {
          map.put("data", dataMap);    
        } 
       
        map.put("taskID", Long.valueOf(taskID));
        Collection<Map<String, Object>> taskResponses = new ArrayList<Map<String, Object>>();
		taskResponses.add(map);
		
		return taskResponses;
	}

	/**
	 * Copies entry by entry into a new HashMap, so later puts on the copy leave oldDict unchanged.
	 */
	private Map<String, String> copySettings(Map<String, String> oldDict) {
		Map<String, String> newDict = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : oldDict.entrySet()) {
			newDict.put(entry.getKey(), entry.getValue());
		}
		return newDict;
	}

}
