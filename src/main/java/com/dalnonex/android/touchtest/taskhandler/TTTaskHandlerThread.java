/*
 * Runs one session. TTGetTasks's poll loop feeds a queue through addTaskToQueue, and run() drains
 * it in batches, passing each task to the session's TTTaskHandler. run() then sends the batch's
 * responses to the controller under the session's SessionID. Producer and consumer meet on
 * queueLock with wait/notify, and the loop stops only when the shared shutdown flag is set.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class TTTaskHandlerThread implements Runnable {
	
	/**
	 * Guarded by queueLock. The LinkedList keeps arrival order.
	 */
	private Queue<Task> taskQueue;
	private TTTaskHandler taskHandler;
	private Map<String, String> sessionDict;
	private final Object queueLock = new Object();
	private TTTaskResponseHandler responseHandler;
	
	public TTTaskHandlerThread(TTTaskHandler taskHandler, Map<String,String> sessionDict) {
		taskQueue = new LinkedList<Task>();
		this.taskHandler = taskHandler;
		this.sessionDict = sessionDict;
		responseHandler = new TTTaskResponseHandler(sessionDict);
	}
	
	public TTTaskHandler getTaskHandler() {
		return this.taskHandler;
	}

	public void addTaskToQueue(Task task) {
		synchronized (queueLock) {
			// Adds a task object to the task list.
			taskQueue.add(task);
			TTLog.log("Adding a new task...");
			// Notify the getAllTasks Method that there is a new task on the queue.
			queueLock.notify();
		}
	}
	
	/**
	 * Blocks while the queue is empty, then takes everything queued at once and empties the queue,
	 * so tasks added during handling form the next batch. For example, three tasks added back to
	 * back come back as one array of three.
	 */
	public Task[] getAllTasks() throws InterruptedException {
		synchronized (queueLock) {
			if (taskQueue.isEmpty()) {
				TTLog.log("Waiting for a new task...");
				queueLock.wait();
			}
			TTLog.log("Getting new tasks to execute...");
			Task[] tasks = taskQueue.toArray(new Task[taskQueue.size()]);
			taskQueue.clear();
			return tasks;
		}
	}

	@Override
	public void run() {
        // Poll loop that processes the queued tasks of this session
		String sessionID = sessionDict.get("SessionID");
        TTLog.log("Starting poll loop for tasks in Queue.");
        Task[] receivedTaskArray;
        boolean terminated = false;
        
        TTShutdownEvent shutdownEvent = TTShutdownEvent.getSharedManager();
        while (!shutdownEvent.isSystemShuttingDown()) {
        	
            try {
            	receivedTaskArray = getAllTasks();

                // handle each task and collect its response
	            Collection<Map<String, Object>> taskResponses = new ArrayList<Map<String, Object>>();
	            for(Task currentTask : receivedTaskArray) {
		            String taskName = currentTask.getName();
		            TTLog.log("Got " + taskName + " task (ID: " + currentTask.getID()+ ")");
		            Map<String, Object> responseData = null;
		            // A "terminate" task is not passed to handleTask and gets a response with null
		            // data. handleTerminate runs only after the whole batch's responses are sent.
		            if ("terminate".equals(taskName)) {	
		                terminated = true;
		            } else {
		                // the whole task is passed to the handler
		                responseData = taskHandler.handleTask(taskName, currentTask);
		            }
		            // Every task in the batch, terminate included, adds one entry holding its ID
		            // and the handler's result.
		            Map<String, Object> map = new HashMap<String, Object>();
		    		map.put("data", responseData);
		    		map.put("taskID", currentTask.getID());
		    		taskResponses.add(map);
	            }
                responseHandler.sendTaskResponse(taskResponses, sessionID);
                if ( terminated ) {
                    TTLog.log("Session terminated.");
                    taskHandler.handleTerminate();
                }
            } catch (Exception e) {
                TTLog.log("Task processing error.",e);
                // An exception from a handler or from sending calls handleTerminate, and the loop
                // waits for the next batch. A batch whose handling failed sends no responses.
                taskHandler.handleTerminate();
            }
        
        }			
	
		
	}

}
