package com.dalnonex.android.touchtest.recording;

import android.app.Activity;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

import java.util.Map;

/**
 * This handler is used to handle the recording related tasks, such as
 * {@link TTRecordingTaskHandler#CAPTURE_SCREENSHOT}, {@link TTRecordingTaskHandler#START_RECORDING} and
 * {@link TTRecordingTaskHandler#STOP_RECORDING}.
 */
public class TTRecordingTaskHandler implements TTTaskHandler
{
   /**
    * Command requesting that the app should start recording
    */
   public static final String START_RECORDING = "startRecording";

   /**
    * Command requesting that the app should stop recording
    */
   public static final String STOP_RECORDING = "stopRecording";

   /**
    * Command requesting that the app should capture a screenshot
    */
   public static final String CAPTURE_SCREENSHOT = "captureScreenshot";

   /**
    * Command used instead of CAPTURE_SCREENSHOT for capturing the Screenshots from TouchTestWeb
    * */
   public static final String WEB_CAPTURE_SCREENSHOT = "webCaptureScreenshot";

   /**
    * Command requesting that the app should update a recording setting
    */
   public static final String UPDATE_SETTING = "updateSetting";

   /**
    * The TouchTest Locator.
    */
   public static final String TOUCHTEST_LOCATOR = "touchTestLocator";


   /**
    * Kept by reference and handed on both to startRecording and to the device agent launch on
    * terminate.
    */
   private Map<String, String> settings;


   /**
    * Instantiates an object for handling the recording related tasks
    */
   public TTRecordingTaskHandler(Map<String, String> settings)
   {
      this.settings = settings;
   }

   /**
    * Handles the recording related commands
    */
   @Override
   public Map<String, Object> handleTask(String command, Task task)
   {
      // In web mode a capture command is renamed before dispatch, so it reaches the web branch
      // below.
      if (TouchTestDriver.getInstance().isTouchTestWeb() && CAPTURE_SCREENSHOT.equals(command))
         command = WEB_CAPTURE_SCREENSHOT;

      if (START_RECORDING.equals(command))
      {
         TTLog.log("Starting a recording.");
         TTRecorder.startRecording(settings, task);
      }
      else if (STOP_RECORDING.equals(command))
      {
         TTLog.log("Stopping the recording.");
         TTRecorder.stopRecording();
      }
      else if (CAPTURE_SCREENSHOT.equals(command))
      {
         TTLog.log("Capture screenshot");
         TTRecorder.captureScreenshot(task);
      }
      else if (WEB_CAPTURE_SCREENSHOT.equals(command))
      {
         TTLog.log("Capture webscreenshot");
         TTRecorder.webCaptureScreenshot(task);
      }
      else if (TOUCHTEST_LOCATOR.equals(command))
      {
         TTLog.log("Enabling the TouchTest Locator.");
         TTRecorder.activateTouchTestLocator(task);
      }
      else if (UPDATE_SETTING.equals(command))
      {
         TTLog.log("Updating settings.");
         TTRecorder.updateRecordingSetting(task);
      }

      // Unknown commands are ignored, and the result is always null.
      return null;
   }
   
   /**
    * Session attributes are not used by this handler.
    */
   @Override
   public void initWithSessionAttributes(String attributes)
   {
	   
   }

   /**
    * Removes the session and launches the device agent.
    */
   @Override
   public void handleTerminate()
   {
      // If the "SessionID" setting is absent, the key is null.
      String sessionKey = settings.get("SessionID");
      // The session is removed before the device agent is launched.
      TTSessionDictionary.getSharedManager().removeObjectForKey(sessionKey);

      TTLog.log("Terminating the recording session. This may cause the app to exit.");
      // bring up the appropriate agent

      Activity startingActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();

      // The driver's activity is used as a fallback only in web mode. Otherwise a null activity is
      // passed on.
      if (TouchTestDriver.getInstance().isTouchTestWeb() && startingActivity == null)
         startingActivity = TouchTestDriver.getInstance().getActivity();

      TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings, startingActivity);

   }
}
