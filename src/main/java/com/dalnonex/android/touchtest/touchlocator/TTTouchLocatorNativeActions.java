/*
 * Implements the touch locator actions for native apps: it gets the current activity and root view
 * from the activity manager, builds a JSON list of locators for a touched view, and decides what
 * to send when a locator is chosen.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecorder;

/**
 * Touch locator actions dedicated to native apps.
 */
public class TTTouchLocatorNativeActions implements TTTouchLocatorActions
{
  //
  // TOUCH LOCATOR ACTIONS
  //

  public TTCurrentActivity getCurrentActivity()
  {
    return TTActivityManager.getInstance().getCurrentActivity();
  }

  public View getRootView()
  {
    // The root is the current activity's decor view; when these actions are in use, the frame
    // control measures its clamping and reported frame from this view's screen position.
    return TTActivityManager.getInstance().getCurrentActivity().getDecorView();
  }

  public String getLocators(View touchedView)
  {
    // Gathers every locator the recorder can build for the touched view within the root view and
    // returns them as JSON.
    return TTRecorder.getAllLocator(getRootView(), touchedView, false, "LOCATOR", false).toJson();
  }

  public void onUse(View touchedView, Locator locator)
  {
    // The uid and name are read before setEnabled is called with null arguments, so the calls
    // below use the values held when onUse started.
    final String uid = TTTouchLocator.getUid();
    final String name = TTTouchLocator.getName();

    switch (TTTouchLocator.getMode())
    {
      case TouchTestLocatorValidationScreenshotMode:

        final String captureMode = TTTouchLocator.getCaptureMode();
        // In both screenshot modes the touch locator is switched off before the capture is made.
        TTTouchLocator.setEnabled(false, null, null, null, null, null, null);

        try
        {
          // A frame selector, or the frameViews capture mode, is captured from bounds; any other
          // locator captures only the touched view.
          if (locator.getSelectorValue().startsWith("frame") || captureMode.equals("frameViews"))
          {
            TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(
              TTAutomationTaskHandler.getScreenshotWithBounds(locator.getSelectorValue(), captureMode),
              locator, uid, name);
          }
          else
          {
            TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(TTScreenShot.screenshot(touchedView), locator, uid,
              name);
          }
        }
        catch (Exception e)
        {
          // Any failure, including a bad frame string, is logged and nothing is sent.
          TTLog.logInfo("Cannot capture screenshot", e);
        }

        break;

      case TouchTestLocatorValidationWebScreenshotMode:

        TTTouchLocator.setEnabled(false, null, null, null, null, null, null);

        try
        {
          if (locator.getSelectorValue().startsWith("frame"))
          {
            // Strips the frame= prefix and braces and splits on commas; for example
            // frame={{10,20},{300,40}} becomes 10, 20, 300 and 40, read as x, y, width and height.
            String frameBounds[] = locator.getSelectorValue().replaceAll("frame=", "").replace("{", "").replace
              ("}", "").split(",");
            TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(TTScreenShot.screenshotWebView((WebView)
              touchedView, Integer.parseInt(frameBounds[0]), Integer.parseInt(frameBounds[1]), Integer.parseInt(frameBounds[2]), Integer
              .parseInt(frameBounds[3])), locator, uid, name);
          }
          else
          {
            // Other selectors go to the web view screenshot along with the selector value, and the
            // touched view must be a WebView for this cast.
            TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(TTScreenShot.screenshotWebView((WebView)
              touchedView, locator.getSelectorValue()), locator, uid, name);
          }
        }
        catch (Exception e)
        {
          TTLog.logInfo("Cannot capture screenshot", e);
        }

        break;

      default:
        // Every other mode sends the chosen locator without a screenshot.
        TTRecorder.sendLocatorsAndDeactivateTouchTestLocator(locator, uid, name);
        break;
    }
  }
}
