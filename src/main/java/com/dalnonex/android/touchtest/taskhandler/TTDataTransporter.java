package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.monitoring.TTMonitoringTaskHandler;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 *  Stand-alone worker class that runs in a separate thread, running in the background
 *  and sending recorded/monitoring data to the Controller.
 */
public class TTDataTransporter implements Runnable {

    private Map<String, String> settings;
    private String sessionType;


    /**
     * Creates a new TTDataTransporter object.
     *
     * @param sessionSettings Info for connecting to the Controller, and to know whom to send responses to.
     * @param sessionType The type of the session ("Recording" or "Monitor").
     */
    public TTDataTransporter(Map<String, String> sessionSettings, String sessionType) {
        settings = sessionSettings;
        this.sessionType = sessionType;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void run() {
        String coordinatorToken = settings.get("CoordinatorToken");
        String sessionID = settings.get("SessionID");

        String controllerURLString = settings.get("CloudTestURL");
        TTLog.log("Starting push loop for URL " + controllerURLString);
        TTLog.log("                       Type" + sessionType);
        TTLog.log("                 SessionID " + sessionID);
        TTLog.log("                     Token <redacted>");

        TTControllerClient controllerClient = new TTControllerClient(controllerURLString, coordinatorToken);
        TTShutdownEvent quitting = TTShutdownEvent.getSharedManager();
        TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();

        while (!quitting.isSystemShuttingDown()) {
            // Check if this session has ended
            Object theSession = sessionDictionary.getObjectForKey(sessionID);
            if (theSession == null) {
                // Session completed, shut-down thread
                TTLog.log("Terminating Data Transporter Thread for session " + sessionID);
                break;
            }

            // If the session hasn't completed yet; grab any data needing to be sent
            Collection dataCollection = null;
            Boolean handledType = false;

            if (sessionType.equalsIgnoreCase(TTGetTasks.TASK_TYPE_RECORDING)) {
                handledType = true;

                try {
                    dataCollection = TTRecorder.getRecordedActions();

                    if (dataCollection.size() > 0) {
                        TTLog.log("Found " + dataCollection.size() + " recorded actions to be sent to server.");
                    }
                } catch (Exception e) {
                    TTLog.log("Exception trying to get Recorded actions.", e);
                }
            } else if (sessionType.equalsIgnoreCase(TTGetTasks.TASK_TYPE_MONITORING)) {
                handledType = true;

                try {
                    dataCollection = TTMonitoringTaskHandler.getMonitoringData();
                } catch (Exception e) {
                    TTLog.log("Exception trying to get Monitoring data.", e);
                }
            }

            // Unknown session type; stop the thread
            if (!handledType) {
                return;
            }

            // Only send data if we found some to send...
            if (dataCollection != null && dataCollection.size() > 0) {
                try {
                    Collection<Map<String, Object>> dataUploadCollection = buildUploadPayload(dataCollection);

                    TTLog.log("Pushing " + dataUploadCollection.size() + " through TTControllerClient.");

                    controllerClient.pushTaskData(dataUploadCollection, sessionID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Sleep a little before next loop iteration to minimize resource usage
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } // End of main while loop
    }

    private Collection<Map<String, Object>> buildUploadPayload(Collection<Object> dataCollection) {
        Collection<Map<String, Object>> uploadCollection = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();

        if (sessionType.equalsIgnoreCase(TTGetTasks.TASK_TYPE_RECORDING)) {
            for (Object recordedAction : dataCollection) {
                map = new HashMap<String, Object>();
                map.put("pushActionContent", "[" + (((TTRecordedAction) recordedAction).getStringValue()) + "]");
                map.put("pushActionName", "appActionRecording");
                uploadCollection.add(map);
            }
        } else if (sessionType.equalsIgnoreCase(TTGetTasks.TASK_TYPE_MONITORING)) {
            map.put("pushActionContent", dataCollection + "");
            map.put("pushActionName", "appActionMonitoring");
            uploadCollection.add(map);
        }

        return uploadCollection;
    }

}
