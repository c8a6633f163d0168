/*
 * Runs automation tasks inside an Android app under test and answers each one with a single
 * response map. handleTask takes a task's data map and runs its phases in order: pre-action waits,
 * the driver action, post-action waits, then outputs, validations and propSets. It also records
 * per-phase timings and two error counters that every phase shares through IntHolder. Native
 * gestures and outputs find their target through the static lookup helpers, which match a locator
 * against the view tree either by its parsed queries or by XPath over an XML export of the
 * hierarchy. Web actions first pick a web view and wait until it is ready, or has been interactive
 * long enough. Element lookups and waits poll at the configured wait interval until the configured
 * wait timeout. A web click on a date or time input leaves state that changes how later clicks and
 * a later SELECT_DATE behave.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Checkable;

import com.dalnonex.lib.json.JsonMapper;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TouchTestApi;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.automation.hud.TTAutomationHud;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.ParsedLocator;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.utils.BeanUtils;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Handles one automation session; besides the session settings it keeps the last chosen web view
 * and the date-input state that one task hands to the next.
 */
public class TTAutomationTaskHandler extends TTAbstractAutomationTaskHandler implements TTTaskHandler {
  /**
   * When non-null, getSelectedWebView returns this instead of searching the view tree.
   */
  private TTNativeWebViewElement cachedWebView;
  /**
   * The web view most recently returned by getSelectedWebView; the select actions reuse it without
   * any readiness wait while the current activity shows a popup.
   */
  private TTNativeWebViewElement selectedWebView;

  // Session settings supplied when this task handler is created.
  private Map<String, String> sessionSettings;

  // Start time of the current value wait.
  public static long lastAliveTimeForGesture = 0L;

  /**
   * Registered only for the driver action and the post-action waits in handleTask; each view
   * change raises the flag that view-change waits poll through TTAutomation.didViewChange.
   */
  private TTViewChangeListener viewChangeListener = new TTViewChangeListener() {
    @Override
    public void onViewChange() {
      TTAutomation.setViewChange(true);
    }
  };

  /**
   * Set by a web click on KitKat or later when the clicked input is a date or time type. While it
   * is true in web mode, the next web click is run as a native TAP, and SELECT_DATE clears it
   * after tapping the finish button.
   */
  private boolean dateInputActive = false;
  /**
   * The remembered input type, for example "week". SELECT_DATE uses it to choose the output
   * format, and it is empty whenever no date input is active.
   */
  private String dateInputType = "";

  /**
   * One output format per HTML date or time input type that SELECT_DATE handles. Date gives
   * year-month-day and time gives 24-hour hours and minutes. Week gives the year, a literal W and
   * the week number, month gives year and month, and datetime-local joins day and time with a
   * literal T.
   */
  private static final DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
  private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
  private static final DateFormat weekFormat = new SimpleDateFormat("yyyy-'W'ww");
  private static final DateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
  private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

  // ---------------------------------------------------------------------------
  // TASK HANDLE METHODS
  // ---------------------------------------------------------------------------

  public TTAutomationTaskHandler(Map<String, String> sessionSettings) {
    this.sessionSettings = sessionSettings;

    // A missing or empty setting keeps the inherited default. A non-numeric value makes
    // Integer.parseInt throw NumberFormatException out of the constructor, so no handler is
    // created.
    String sessionWaitTimeout = sessionSettings.get("WaitTimeout");
    if (sessionWaitTimeout != null && !sessionWaitTimeout.isEmpty()) {
      setWaitTimeout(Integer.parseInt(sessionWaitTimeout));
    }

    String sessionWaitInterval = sessionSettings.get("WaitInterval");
    if (sessionWaitInterval != null && !sessionWaitInterval.isEmpty()) {
      setWaitInterval(Integer.parseInt(sessionWaitInterval));
    }
  }

  /**
   * Session attributes are ignored; all configuration comes from the settings map given to the
   * constructor.
   */
  @Override
  public void initWithSessionAttributes(String sessionAttributes) { }

  /**
   * The starting point for our task execution.
   *
   * @param taskType the value of the <tt>TaskType</tt> field in the task request
   * @param taskRequest the <tt>TaskDetails</tt> object contained in the task request
   *
   * @return a map containing the task response generated by the handler
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> handleTask(String taskType, Task taskRequest) {
    TTLog.log("handleTask name=" + taskType + ", task=" + taskRequest);

    // The task data is also the driver action request: the phase lists sit beside its params and
    // failureAction. Any list may be absent, which skips that phase and leaves its response entry
    // null.
    Map<String, Object> taskRequestData = (Map<String, Object>)taskRequest.getData();
    Collection<Map<String, Object>> preActionWaitRequests = (Collection<Map<String, Object>>)taskRequestData.get("preActionWaits");
    Collection<Map<String, Object>> postActionWaitRequests = (Collection<Map<String, Object>>)taskRequestData.get("postActionWaits");
    Collection<Map<String, Object>> validationRequests = (Collection<Map<String, Object>>)taskRequestData.get("validations");
    Collection<Map<String, Object>> outputRequests = (Collection<Map<String, Object>>)taskRequestData.get("outputs");
    Collection<Map<String, Object>> propSetRequests = (Collection<Map<String, Object>>)taskRequestData.get("propSets");

    Map<String, Object> driverActionRequest = taskRequestData;

    TTLog.log("driverAction=" + driverActionRequest);
    TTLog.log("preWaits=" + preActionWaitRequests);
    TTLog.log("postWaits=" + postActionWaitRequests);
    TTLog.log("validations=" + validationRequests);
    TTLog.log("outputs=" + outputRequests);
    TTLog.log("propSets=" + propSetRequests);

    Collection<Map<String, Object>> preActionWaitResponse = null;
    Map<String, Object> driverActionResponse = null;
    Collection<Map<String, Object>> postActionWaitResponse = null;
    Collection<Map<String, Object>> outputResponse = null;
    Collection<Map<String, Object>> validationResponse = null;
    Collection<Map<String, Object>> propSetResponse = null;

    // Keep track of errors that occur.
    IntHolder totalErrorCount = new IntHolder();
    // Both counters are shared by every phase. Each recorded error raises the total, and only
    // errors whose failureAction is not "record-only" raise the fatal count.
    IntHolder fatalErrorCount = new IntHolder();

    // Keep track of timing statistics for this gesture.
    long throughputStartTime = System.currentTimeMillis();
    // A phase that does not run keeps a duration of 0, so the statistics map always carries all
    // five keys.
    long actionStartTime = 0;
    long outputsStartTime = 0;
    long validationsStartTime = 0;
    long propSetsStartTime = 0;
    long actionDuration = 0;
    long outputsDuration = 0;
    long validationsDuration = 0;
    long propSetsDuration = 0;
    long throughputDuration = 0;

    // Perform preActionWaits so it will check status.
    if (preActionWaitRequests != null) {
      preActionWaitResponse = performWaits(preActionWaitRequests, totalErrorCount, fatalErrorCount);
    }

    // A fatal error in the pre-action waits skips the action and the post-action waits. Outputs,
    // validations and propSets below still run, and the response then starts as an empty map.
    if (fatalErrorCount.value == 0) {

      // Enable the ViewChangeListener
      TTAutomation.setViewChange(false);
      // The flag is cleared just before registering, so a view-change post-action wait reacts only
      // to changes that happen from the action onward.
      TTViewChange.getInstance().addListener(viewChangeListener);

      // Start the action duration timer.
      actionStartTime = System.currentTimeMillis();
      // Exceptions raised inside the action's try block are recorded in the returned map and in
      // the counters rather than thrown.
      driverActionResponse = performDriverAction(taskType, driverActionRequest, totalErrorCount, fatalErrorCount);
      actionDuration = System.currentTimeMillis() - actionStartTime;

      // Post-action waits are skipped when the action or a pre-action wait has already counted a
      // fatal error.
      if (postActionWaitRequests != null && fatalErrorCount.value == 0) {
        TTLog.logInfo("ALEX postWaits " + postActionWaitRequests);
        postActionWaitResponse = performWaits(postActionWaitRequests, totalErrorCount, fatalErrorCount);
        TTLog.logInfo("ALEX postWaits passed");
      }

      // Disable the ViewChangeListener
      TTViewChange.getInstance().removeListener(viewChangeListener);

    } else {
      // No action ran, so the response carries only the phase results, counters and statistics
      // added below.
      driverActionResponse = new HashMap<String, Object>();
    }

    // Peform outputs.
    if (outputRequests != null) {
      outputsStartTime = System.currentTimeMillis();
      // Validations and propSets go through the same performOutputs path, so each entry is a
      // command whose value is read and reported. An errorOnly entry runs only if some error has
      // already been counted in any earlier phase of this task.
      outputResponse = performOutputs(outputRequests, totalErrorCount, fatalErrorCount);
      outputsDuration = System.currentTimeMillis() - outputsStartTime;
    }

    // Perform validations
    if (validationRequests != null) {
      validationsStartTime = System.currentTimeMillis();
      validationResponse = performOutputs(validationRequests, totalErrorCount, fatalErrorCount);
      validationsDuration = System.currentTimeMillis() - validationsStartTime;
    }

    // Perform propSets
    if (propSetRequests != null) {
      propSetsStartTime = System.currentTimeMillis();
      propSetResponse = performOutputs(propSetRequests, totalErrorCount, fatalErrorCount);
      propSetsDuration = System.currentTimeMillis() - propSetsStartTime;
    }

    // Compute statistics.
    throughputDuration = System.currentTimeMillis() - throughputStartTime;
    // Times are milliseconds written as decimal strings. totalTime also includes both wait phases,
    // so it can exceed the sum of the other four.
    Map<String, String> statistics = new HashMap<String, String>();
    statistics.put("actionTime", Long.toString(actionDuration));
    statistics.put("validationsTime", Long.toString(validationsDuration));
    statistics.put("outputsTime", Long.toString(outputsDuration));
    statistics.put("propSetsTime", Long.toString(propSetsDuration));
    statistics.put("totalTime", Long.toString(throughputDuration));

    // Construct and send the response.
    driverActionResponse.put("preActionWaits", preActionWaitResponse);
    driverActionResponse.put("postActionWaits", postActionWaitResponse);
    driverActionResponse.put("validations", validationResponse);
    driverActionResponse.put("outputs", outputResponse);
    driverActionResponse.put("propSets", propSetResponse);

    // The counts are sent as strings, like every other value in the statistics.
    driverActionResponse.put("totalErrors", Integer.toString(totalErrorCount.value));
    driverActionResponse.put("fatalErrors", Integer.toString(fatalErrorCount.value));
    driverActionResponse.put("statistics", statistics);

    // The HUD is hidden once per task, after all phases and whatever their outcome.
    TTAutomationHud.hide();

    // The "@class" entry depends only on the mode: the browser response name in web mode, the app
    // response name otherwise.
    if (TouchTestDriver.getInstance().isTouchTestWeb()) {
      driverActionResponse.put("@class", "com.dalnonex.common.conductor.driveractions.BrowserActionResponse");
    } else {
      driverActionResponse.put("@class", "com.dalnonex.common.conductor.driveractions.AppActionResponse");
    }

    return driverActionResponse;
  }

  @Override
  public void handleTerminate() {
    // Removes this session's entry from the shared session dictionary, using the SessionID setting
    // as the key. It then hands the settings and the current activity to TTLaunchDeviceAgent.
    String sessionID = sessionSettings.get("SessionID");
    TTSessionDictionary.getSharedManager().removeObjectForKey(sessionID);
    TTLog.log("Terminating the automation session. This may cause the app to exit.");
    TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(sessionSettings, TTActivityManager.getInstance().getCurrentActivity().getActivity());
  }

  /**
   * Also stores the result in selectedWebView. The search matches any view of kind
   * android.webkit.WebView, with a 5000 ms pause between attempts and the configured wait timeout
   * as the limit, and it throws when no web view qualifies in time.
   */
  public TTNativeWebViewElement getSelectedWebView(boolean checkVisible) throws Exception {
    // Prefer the cached web view; otherwise look one up.
    if (cachedWebView != null) {
      selectedWebView = cachedWebView;
    } else {
      // findWebViewWithWait returns only TTNativeWebViewElement instances, so this cast holds for
      // every returned value.
      selectedWebView = (TTNativeWebViewElement) findWebViewWithWait(
          "kindof=android.webkit.WebView", 5 * 1000, checkVisible);
    }
    return selectedWebView;
  }

  /**
   * Maps the action name to a TTAppAction and resolves its target in a first switch: a native
   * element, a web view, or a TTAutomation helper. A second switch then performs the action. arg1
   * is parsed as a locator, while arg2 to arg4 are passed on raw, and the response gets an "error"
   * entry only when something fails.
   */
  private Map<String, Object> performDriverAction(
      String actionName, Map<String, Object> request,
      IntHolder totalErrorCount, IntHolder fatalErrorCount)
  {
    TTLog.log("performDriverAction [actionName=" + actionName + "]");
    Map<String, Object> response = new HashMap<String, Object>();
    TTNativeElement nativeElement = null;
    TTNativeWebViewElement webElement = null;
    TTAutomation automation = null;

    TTAppAction appAction = TTAppAction.getAppActionFromString(actionName);

    // Change to web action if Touch Test Web is enabled.
    if (TouchTestDriver.getInstance().isTouchTestWeb()) {
      switch (appAction) {
        case TYPE:
          appAction = TTAppAction.TTW_WEB_TYPE;
          break;

        case SCROLL:
          appAction = TTAppAction.TTW_WEB_SCROLL;
          break;

        case HYBRID_WEB_RUN_SCRIPT:
          appAction = TTAppAction.TTW_WEB_RUN_SCRIPT;
          break;

        case HYBRID_WEB_OPEN:
          appAction = TTAppAction.TTW_WEB_OPEN;
          break;

        default:
          break;
      }

      // On KitKat or later, a web click that follows a click on a date or time input becomes a
      // native TAP. Its locator is therefore searched in the native view tree rather than in the
      // page.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && dateInputActive &&
          (appAction == TTAppAction.TTW_WEB_CLICK || appAction == TTAppAction.HYBRID_WEB_CLICK)) {
        appAction = TTAppAction.TAP;
      }
    }

    // Decides whether a failure of this action is fatal; only the exact string "record-only" makes
    // it non-fatal (see recordError).
    String failureAction = (String)request.get("failureAction");

    // Parse the request.
    @SuppressWarnings("unchecked")
    Map<String, String> actionParams =
      (Map<String, String>)request.get("params");
    TTLog.log("params=" + actionParams);
    // The request must carry a params map, and an absent argument reads as null.
    String param1 = actionParams.get("arg1");
    String param2 = actionParams.get("arg2");
    String param3 = actionParams.get("arg3");
    String param4 = actionParams.get("arg4");

    // elementLocator is the selector value parsed from arg1. Most actions use it as an element
    // locator, but for others it carries a key, an orientation, an item name or a script.
    String elementLocator = Locator.parse(param1).getSelectorValue();

    TTAutomationHud.search(elementLocator);

    try {
      // First pass: decide what the action needs. Device-level actions get a TTAutomation helper,
      // and gestures get a native element that was found and shown. Web actions wait for a
      // visible, ready web view and, when a locator is given, for that element in the page.
      switch (appAction) {
        case BACK:
        case FORWARD:
        case REFRESH:
        case KEY_PRESS:
        case CAPS_LOCK_ON:
        case SHAKE:
        case SET_ORIENTATION:
        case SET_PORTRAIT:
        case SET_PORTRAIT_UPSIDEDOWN:
        case SET_LANDSCAPE_LEFT:
        case SET_LANDSCAPE_RIGHT:
        case RESET_APP_STATE:
        case MENU:
        case DISMISS:
        case SELECT_DATE:
        case SELECT_ITEM:
        case HYBRID_WEB_KEYBOARD_TAB:
        case HYBRID_WEB_KEYBOARD_RETURN:
        case TTW_WEB_SET_ORIENTATION:
          automation = new TTAutomation();
          break;

        case SWIPE:
        case MULTI_TOUCH:
        case TAPPAN:
        case TTW_WEB_PAN:
        case SET_MAP_REGION:
        case TAP:
        case DOUBLE_TAP:
        case LONG_PRESS:
        case PINCH:
        case PRECISION_PINCH:
        case PAN:
        case ROTATE:
          // Without a locator the gesture is performed on the root element.
          if (actionName.equalsIgnoreCase("pan") && TouchTestDriver.getInstance().isTouchTestWeb()) {
            webElement = getSelectedWebView(true);
            waitForWebView(webElement, getWaitInterval());
            if (elementLocator != null && elementLocator.length() > 0) {
              waitForWebElement(elementLocator, webElement);
            }
          } else if (elementLocator != null && !elementLocator.equals("")) {
            // Polls at the wait interval until the element is found and passes the visibility
            // test, or throws once the wait timeout has passed.
            nativeElement = findElementWithWait(elementLocator, getWaitInterval(), true);
          } else {
            nativeElement = TTNativeElement.rootElement();
          }
          break;

        case HYBRID_WEB_TOUCH_UP:
        case HYBRID_WEB_CLICK:
        case HYBRID_WEB_DOUBLE_CLICK:
        case HYBRID_WEB_DRAG_AND_DROP:
        case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
        case HYBRID_WEB_SCROLL:
        case HYBRID_WEB_TYPE:
        case HYBRID_WEB_PAN:
        case HYBRID_WEB_TYPE_PASSWORD:
        case HYBRID_WEB_SELECT_FRAME:
        case TTW_WEB_SELECT_FRAME:
        case TTW_WEB_TYPE_PASSWORD:
        case TTW_WEB_DOUBLE_CLICK:
        case TTW_WEB_DRAG_AND_DROP:
        case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
        case TTW_WEB_SCROLL:
        case TTW_WEB_TYPE:
        case TTW_WEB_TOUCH_UP:
        case TTW_WEB_CLICK:
          // Only a shown web view is accepted. waitForWebView then blocks until the page is ready
          // or has been interactive long enough, and the element wait follows only when a locator
          // is present.
          webElement = getSelectedWebView(true);
          waitForWebView(webElement, getWaitInterval());
          if (elementLocator != null && elementLocator.length() > 0) {
            waitForWebElement(elementLocator, webElement);
          }
          break;

        case HYBRID_WEB_SELECT:
        case TTW_WEB_SELECT:

          //if selectedWebView is not null then webSelect action may be called after 'Done' button press.
          Thread.sleep(500);
          // The previous web view is reused only while the current activity reports a popup. In
          // that case neither the page nor the element is waited on again.
          if (selectedWebView != null && TTActivityManager.getInstance().getCurrentActivity().getPopup() != null) {
            webElement = selectedWebView;
          } else {
            webElement = getSelectedWebView(true);
            waitForWebView(webElement, getWaitInterval());
            if (elementLocator != null && elementLocator.length() > 0) {
              waitForWebElement(elementLocator, webElement);
            }
          }

          break;

        case HYBRID_WEB_RUN_SCRIPT:
        case TTW_WEB_RUN_SCRIPT:
          // elementLocator holds the script here, so only the web view is waited on, not an
          // element.
          webElement = getSelectedWebView(true);
          waitForWebView(webElement, getWaitInterval());
          break;


        case HUD_ON:
        case HUD_OFF:
          break;

        case PINCH_OPEN:
        case PINCH_CLOSED:
        case TYPE:
        case SCROLL:
        case SCROLL_TO_VISIBLE:
        case PRECISION_ROTATE:
        case ROTATE_LEFT:
        case ROTATE_RIGHT:
        case SELECT_SEGMENT:
        case SELECT_PAGE:
        case SET_SWITCH:
        case SET_SLIDER:
        case SET_STEPPER:
          // Unlike the gesture group, an empty locator is not replaced by the root element; it
          // goes to the lookup as it is.
          nativeElement = findElementWithWait(elementLocator, getWaitInterval(), true);

          // Hide the soft keyboard when it belongs to another view.
          TouchTestDriver instance = TouchTestDriver.getInstance();
          if (nativeElement != null && instance.getKeyboardOwner() != null && nativeElement.getView() != instance.getKeyboardOwner()) {
            // The call passes the keyboard owner's window token with SHOW_FORCED. The owner is
            // then cleared, so the next action does not toggle the keyboard again.
            InputMethodManager inputManager = (InputMethodManager) TTActivityManager.getInstance().getCurrentActivity().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInputFromWindow(instance.getKeyboardOwner().getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            instance.setKeyboardOwner(null);
          }
          break;

        case KEYBOARD_RETURN:
          // The element is optional here; without a locator nativeElement stays null and
          // keyboardReturn receives null.
          if (elementLocator != null && !elementLocator.equals("")) {
            nativeElement = findElementWithWait(elementLocator, getWaitInterval(), true);
          }
          automation = new TTAutomation();
          break;

        default:
          // Actions such as NO_OP, HUD changes and web open need nothing resolved. Any action that
          // the second switch does not handle throws CommandNotRecognized there.
          automation = null;
          break;
      }

      // The action name reaches the HUD only after its target was resolved; a failed lookup jumps
      // straight to the catch block.
      TTAutomationHud.action(actionName);

      TTLog.log("Action: " + appAction + "[locator=" + elementLocator +
        ", param2=" + param2 + ", param3=" + param3 + ", param4=" + param4 + "]");

      // Second pass: perform the action on what the first pass resolved. A case that finds its
      // target missing fails with an exception, and the catch below records it.
      switch (appAction) {
        // Segment and page selection succeed as soon as the first pass finds the element; no
        // further step is taken.
        case SELECT_SEGMENT:
          break;

        case SELECT_PAGE:
          break;

        case BACK:
          // In web mode, history navigation goes through runOnUiThread, because WebView methods
          // have to be called on the UI thread.
          if (TouchTestDriver.getInstance().isTouchTestWeb()) {
            final TTNativeWebViewElement webView = getSelectedWebView(true);
            TouchTestHelper.runOnUiThread(new Runnable() {
              public void run() {
                ((WebView) webView.getView()).goBack();
              }
            });
          } else {
            automation.back();
          }
          break;

        // Outside web mode FORWARD does nothing and succeeds, and so does REFRESH below.
        case FORWARD:
          if (TouchTestDriver.getInstance().isTouchTestWeb()) {
            final TTNativeWebViewElement webView = getSelectedWebView(true);
            TouchTestHelper.runOnUiThread(new Runnable() {
              public void run() {
                ((WebView) webView.getView()).goForward();
              }
            });
          }
          break;

        case REFRESH:
          if (TouchTestDriver.getInstance().isTouchTestWeb()) {
            refreshWebView(getSelectedWebView(true));
          }
          break;

        case DOUBLE_TAP:
          // An arg2 starting with "[2,[[" is a recorded multitouch sequence and is replayed as it
          // is. Otherwise the element gets a plain tap with tapCount "2".
          if (param2 != null && param2.startsWith("[2,[[")) {
            nativeElement.multitouch(param2);
          } else {
            Map<String, String> options = new HashMap<String, String>();
            options.put("tapCount", String.valueOf(2));
            nativeElement.tapWithOptions(options);
          }
          break;

        case TAP:
          Map<String, String> options;
          // arg3, when present, is a JSON object of tap options passed unchanged to
          // tapWithOptions; a missing or empty arg3 gives an empty map.
          if (param3 == null || param3.isEmpty()) {
            options = new HashMap<String, String>();
          } else {
            options = new JsonMapper().fromJson(param3, Map.class);
          }

          nativeElement.tapWithOptions(options);
          break;

        case SET_MAP_REGION:
          // arg2 and arg3 go unparsed to the element, which interprets the region.
          nativeElement.setMapRegion(param2, param3);
          break;

        case PINCH:
        case PRECISION_PINCH:
          // A non-empty arg3 selects the two-argument pinch; the open and closed variants below
          // always use only arg2.
          if (param3 == null || param3.isEmpty()) {
            nativeElement.pinch(param2);
          } else {
            nativeElement.pinch(param2, param3);
          }
          break;
        case PINCH_CLOSED:
        case PINCH_OPEN:
          nativeElement.pinch(param2);  // openClosedString
          break;

        case LONG_PRESS:
          Map<String, String> longPressOptions  = new HashMap<String, String>();
          // The press lasts 10% longer than the system long-press timeout, so it counts as a long
          // press. The duration is in seconds: a 500 ms timeout gives "0.55".
          longPressOptions.put("duration", String.valueOf(1.1f * ViewConfiguration.getLongPressTimeout() / 1000f));
          nativeElement.tapWithOptions(longPressOptions);
          break;

        case CAPS_LOCK_ON:
          automation.capsLockOn();
          break;

        case KEY_PRESS:
          // With a locator, arg1 names the key. A value containing both a comma and "PreIme"
          // carries a numeric key code before the first comma: "4, PreIme" gives key code 4, and a
          // non-numeric code falls back to KEYCODE_BACK. Any other value is passed to
          // TTAutomation.keyPress unchanged.
          if (elementLocator != null && !elementLocator.isEmpty()) {
            if (elementLocator.contains(",") && elementLocator.contains("PreIme")) {
              String keyCodeInfo = elementLocator.substring(0, elementLocator.indexOf(",")).trim();
              int keyCode = KeyEvent.KEYCODE_BACK;
              try {
                keyCode = Integer.parseInt(keyCodeInfo);
              } catch (NumberFormatException e) {
                // Keep the default key code.
              }
              automation.keyPressPreIme(keyCode);
            } else {
              TTAutomation.keyPress(elementLocator);
            }
          } else if (param2.equals("Return-Key")) {
            automation.keyboardReturn(nativeElement, param2);
          } else if (param2.equals("Tab-Key")) {
            automation.keyboardTab(nativeElement, param2);
          }
          break;

        case KEYBOARD_RETURN:
        case HYBRID_WEB_KEYBOARD_RETURN:
          // For the hybrid variant the first pass resolves no element, so keyboardReturn receives
          // null.
          automation.keyboardReturn(nativeElement, param2);
          break;

        case HYBRID_WEB_KEYBOARD_TAB:
          automation.keyboardTab(nativeElement, param2);
          break;

        case SET_ORIENTATION:
        case TTW_WEB_SET_ORIENTATION:
          // param1 would be either landscape or portrait
          automation.setOrientation(elementLocator);
          break;

        case SET_PORTRAIT:
          automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;

        case SET_PORTRAIT_UPSIDEDOWN:
          automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          break;

        // LEFT maps to reverse landscape and RIGHT to plain landscape.
        case SET_LANDSCAPE_LEFT:
          automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          break;

        case SET_LANDSCAPE_RIGHT:
          automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          break;

        case SHAKE:
          automation.shake();
          break;

        case TYPE:
          // Outside web mode arg2 is typed into the native element; in web mode TYPE has already
          // been turned into TTW_WEB_TYPE.
          nativeElement.type(param2);
          break;

        case SWIPE:
          // A non-empty arg3 selects the two-argument swipe. With neither arg2 nor arg3 set,
          // nothing is swiped and the action still succeeds.
          if (param3 != null && !param3.isEmpty()) {
            nativeElement.swipe(param2, param3);
          } else if (param2 != null && !param2.isEmpty()) {
            nativeElement.swipe(param2);
          }
          break;

        case MULTI_TOUCH:
        case TAPPAN:
          // Multitouch works the same for a pan and a swipe.
          nativeElement.multitouch(param2);
          break;

        case PAN:
        case TTW_WEB_PAN:

          // In web mode a request named "pan" is dispatched by the prefix of arg3: "[2,[" is
          // replayed as multitouch on the web view, and a value without any of the three prefixes
          // becomes a web pan from the locator using arg2 and arg3.
          if (actionName.equalsIgnoreCase("pan") && TouchTestDriver.getInstance().isTouchTestWeb()) {
            // Multitouch works different for web
            if (param3.startsWith("[0,[")) {
              int delimiter = param3.indexOf("],");
              String part1 = param3.substring("[0,[".length(), delimiter);
              String part2 = param3.substring(delimiter + 2, param3.length());
              String param = "[" + part2;
            } else if (param3.startsWith("[1,[")) {

            } else if (param3.startsWith("[2,[")) {
              // param3 uses the multitouch format.
              webElement.multitouch(param3);
            } else {
              webElement.webPan(elementLocator, param2, param3);
            }
          } else {

            // Multitouch works different for native
            if (param3 != null && param3.startsWith("[2,[[")) {
              // param3 uses the multitouch format.
              nativeElement.multitouch(param3);
              // Leaves the switch at once, skipping the options and delta handling below.
              break;
            }

            // optionsMap specifies if ABSOLUTE or RELATIVE location offsets should be used.
            Map<String, Object> optionsMap = null;
            // arg4 is a JSON map of pan options. Only its offsetMode key is read, and only when
            // arg3 is empty.
            if (param4 == null || param4.isEmpty()) {
              optionsMap = new HashMap<String, Object>();
            } else {
              optionsMap = new JsonMapper().fromJson(param4, Map.class);
            }
            // Is a pan request specifying a delta param.
            if (param3 != null && !param3.trim().isEmpty()) {
              // param3 uses the multitouch format.
              if (param3.startsWith("[0,[")) {
                int delimiter = param3.indexOf("],");
                String part1 = param3.substring("[0,[".length(), delimiter);
                String part2 = param3.substring(delimiter + 2, param3.length());
                String param = "[" + part2;
              } else if (param3.startsWith("[1,[")) {

              } else if (param3.startsWith("[2,[")) {
                // Reached only for a "[2,[" prefix that is not followed by a second bracket,
                // because "[2,[[" was replayed above.
                nativeElement.multitouch(param3);
              } else {
                // This pan is based on the parameters.
                nativeElement.pan(param2, param3);
              }
            } else {
              // If the 'offsetMode' is 'ABSOLUTE' then use the parameters to calculate a delta. Use the current
              // absolute location of the element to calculate the delta.
              String offsetMode = (String)optionsMap.get("offsetMode");
              // The mode defaults to relative and is compared ignoring case, so "absolute" also
              // selects the absolute branch.
              if (offsetMode == null || offsetMode.isEmpty()) {
                offsetMode = "relative";
              }
              if (offsetMode.equalsIgnoreCase("ABSOLUTE")) {
                // Calculate the delta using param2 and the drawing rectangle of the element.
                Rect rect = new Rect();
                // getDrawingRect gives the view's visible area in its own coordinates, shifted by
                // its scroll position.
                nativeElement.getView().getDrawingRect(rect);
                String[] strings = param2.split(",");
                Point coordinate = new Point((int)(Float.parseFloat(strings[0])), (int)(Float.parseFloat(strings[1])));
                // Turns the target point in arg2 into an offset from the view's centre. For a
                // 200x100 view with no scroll the centre is 100,50, so "150.7,80" truncates to
                // 150,80 and becomes "50,30".
                param2 = "" + (coordinate.x - rect.centerX()) + "," + (coordinate.y - rect.centerY());
              }
              nativeElement.pan(param2);
            }
          }

          break;

        case ROTATE:
        case PRECISION_ROTATE:
          // arg2 is the rotation amount as a float, and a non-numeric value throws an exception
          // that is recorded as an error. A non-empty arg3 selects the two-argument overload.
          if (param3 != null && !param3.isEmpty()) {
            nativeElement.rotate(Float.parseFloat(param2), param3);
          } else {
            nativeElement.rotate(Float.parseFloat(param2));
          }
          break;

        case ROTATE_LEFT:
          // The sign comes from the action, not from arg2: "-30" gives 30 for ROTATE_LEFT and -30
          // for ROTATE_RIGHT.
          nativeElement.rotate(Math.abs(Float.parseFloat(param2)));
          break;

        case ROTATE_RIGHT:
          nativeElement.rotate(-1 * Math.abs(Float.parseFloat(param2)));
          break;

        case SCROLL:
          // Outside web mode arg2 is handed to the native scroll; in web mode SCROLL has already
          // become TTW_WEB_SCROLL.
          nativeElement.scroll(param2);
          break;

        case SCROLL_TO_VISIBLE:
          nativeElement.scrollToVisible(param2, param3);
          break;

        case SELECT_ITEM:
          // The selector text of arg1 names the item to select.
          automation.selectItem(elementLocator);
          break;

        case NO_OP:
          break;

        case HUD_ON:
          TTAutomationHud.setEnabled(true);
          break;

        case HUD_OFF:
          TTAutomationHud.setEnabled(false);
          break;

        case SET_SLIDER:
          nativeElement.setSlider(param2);
          break;

        case SET_STEPPER:
          // A stepper value is set through the element's picker setter.
          nativeElement.setPicker(param2);
          break;

        case SET_SWITCH:
          nativeElement.setSwitch(param2);
          break;

        case DISMISS:
          automation.dismiss();
          break;

        case MENU:
          automation.menu();
          break;

        case RESET_APP_STATE:
          TTAutomation.resetAppState();
          break;

        case SELECT_DATE:
          // param2 contains the dateString in format "yyyy-MM-dd hh:mm:ss a"
          // param3 contains the json dictionary to be passed to tapWithOptions on the finish button
          if (!TouchTestDriver.getInstance().isTouchTestWeb()) {
            throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", actionName);
          }

          // On KitKat or later, a native element with text "Set" is found and tapped, or "Clear"
          // when arg2 is empty. Before that, arg2 is reformatted for the remembered input type. On
          // older releases arg2 is written to the input unchanged.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String finishLocator = "text=Set";
            if (param2 == null || param2.isEmpty()) {
              finishLocator = "text=Clear";
            } else {
              DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
              // A string that does not fit the pattern makes parse throw ParseException, which is
              // recorded. If no date input type is remembered, arg2 keeps its original form. With
              // type "time", a value ending in "02:30:00 PM" becomes "14:30".
              Date setDate = dateFormat.parse(param2);

              if (dateInputType.equals("date")) {
                param2 = dayFormat.format(setDate);
              } else if (dateInputType.equals("time")) {
                param2 = timeFormat.format(setDate);
              } else if (dateInputType.equals("week")) {
                param2 = weekFormat.format(setDate);
              } else if (dateInputType.equals("month")) {
                param2 = monthFormat.format(setDate);
              } else if (dateInputType.equals("datetime-local")) {
                param2 = dateTimeFormat.format(setDate);
              }
            }

            // If the button never appears, findElementWithWait throws, so the value below is not
            // written and the error is recorded. A found button is tapped with the options from
            // arg3.
            TTNativeElement finishElement = findElementWithWait(finishLocator, getWaitInterval(), true);
            if (finishElement != null) {
              if (param3 == null || param3.isEmpty()) {
                options = new HashMap<String, String>();
              } else {
                options = new JsonMapper().fromJson(param3, Map.class);
              }

              finishElement.tapWithOptions(options);
            }

            // Clearing the flag makes the next web click run as a web click again.
            dateInputActive = false;
          }

          // The value is written to the page input named by arg1 through a freshly selected web
          // view.
          getSelectedWebView(true).setInputValue(elementLocator, param2);
          break;

        case HYBRID_WEB_CLICK:
          // arg3, when present, is a JSON map of click options; a missing or empty arg3 gives an
          // empty map.
          String webInputType = webElement.webClick(elementLocator,
              param3 == null || param3.isEmpty() ? new HashMap<String, Object>() : new JsonMapper().fromJson(param3, Map.class));

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // webClick returns the clicked input's type. A date-like type is remembered, which
            // turns the next web click into a native tap and lets SELECT_DATE pick the format,
            // while any other type clears both fields.
            dateInputActive = isDateTimeInputType(webInputType);
            dateInputType = dateInputActive ? webInputType : "";
          }
          // Give time for the keyboard to open.
          Thread.sleep(500);
          break;

        case TTW_WEB_CLICK:
          // Same remembering of the input type as the hybrid click above.
          webInputType = webElement.webClick(elementLocator,
              param3 == null || param3.isEmpty() ? new HashMap<String, Object>() : new JsonMapper().fromJson(param3, Map.class));
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dateInputActive = isDateTimeInputType(webInputType);
            dateInputType = dateInputActive ? webInputType : "";
          }
          // Give time for the keyboard to open.
          Thread.sleep(500);
          break;

        case HYBRID_WEB_OPEN:
        case TTW_WEB_OPEN:
          TTNativeWebViewElement targetWebView = getSelectedWebView(true);
          // Nothing is opened when the locator is empty, and the web view is not waited on for
          // readiness first.
          if (targetWebView != null && elementLocator != null && elementLocator.length() > 0) {
            targetWebView.webOpen(elementLocator);
          }
          break;

        case HYBRID_WEB_TYPE:
        case TTW_WEB_TYPE:
          // arg2 is the text typed into the page element named by the locator.
          webElement.webType(elementLocator, param2);
          break;

        case HYBRID_WEB_TOUCH_UP:
        case TTW_WEB_TOUCH_UP:
          webElement.webTouchUp(elementLocator);
          break;

        case HYBRID_WEB_SELECT_FRAME:
        case TTW_WEB_SELECT_FRAME:
          webElement.webSelectFrame(elementLocator);
          break;

        case HYBRID_WEB_TYPE_PASSWORD:
        case TTW_WEB_TYPE_PASSWORD:
          webElement.webTypePassword(elementLocator, param2);
          break;

        case HYBRID_WEB_DOUBLE_CLICK:
        case TTW_WEB_DOUBLE_CLICK:
          webElement.webDoubleClick(elementLocator);
          break;

        case HYBRID_WEB_DRAG_AND_DROP:
        case TTW_WEB_DRAG_AND_DROP:
          // arg2 gives the drop target, as passed by the request.
          webElement.webDragAndDrop(elementLocator, param2);
          break;

        case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
        case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
          webElement.webDragAndDropToObject(elementLocator, param2);
          break;

        case HYBRID_WEB_RUN_SCRIPT:
        case TTW_WEB_RUN_SCRIPT:
          // The selector text of arg1 is run as the script.
          webElement.webRunScript(elementLocator);
          break;

        case HYBRID_WEB_SCROLL:
        case TTW_WEB_SCROLL:
          webElement.webScroll(elementLocator, param2, param3);
          break;

        case HYBRID_WEB_SELECT:
        case TTW_WEB_SELECT:
          webElement.webSelect(elementLocator, param2);
          break;

        case HYBRID_WEB_PAN:
          webElement.webPan(elementLocator, param2, param3);
          break;

        default:
          // Reached for every action the second switch does not list, including any that the first
          // pass resolved.
          TTLog.log("Unsupported action " + actionName);
          throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", actionName);
      }
    } catch (Exception e) {
      // Every exception thrown inside the try ends here: it is shown on the HUD and stored under
      // "error" in the response. It counts as fatal unless failureAction is "record-only".
      TTLog.logInfo("Failed to perform driver action.", e);
      TTAutomationHud.error(e.getMessage());
      recordError(response, e.getMessage(), failureAction, totalErrorCount, fatalErrorCount);
    }

    return response;
  }

  /**
   * True for the five HTML date and time input types, ignoring case; null gives false.
   */
  private boolean isDateTimeInputType(String inputType) {
    return (inputType != null && (inputType.equalsIgnoreCase("date") || inputType.equalsIgnoreCase("week")
            || inputType.equalsIgnoreCase("month") || inputType.equalsIgnoreCase("time")
            || inputType.equalsIgnoreCase("datetime-local")));
  }

  /**
   * Polls the page every wait interval until the locator is both present and ready for action,
   * measuring all time from the start. On expiry it throws AutomationWebElementNotReady if the
   * element was present but not ready, and ElementNotFound otherwise. It returns true or throws,
   * never false, and an interrupted sleep only starts the next poll.
   */
  private boolean waitForWebElement(String locator, TTNativeWebViewElement webElement) throws Exception {
    TTLog.log("implicitWaitForWebElement <start>");

    long startTime = System.currentTimeMillis();

    while (true) {
      if (webElement.isElementPresent(locator)) {
        if (webElement.isElementReadyForAction(locator)) {
          TTLog.log("implicitWaitForWebElement READY! (" + locator + ")");
          return true;
        }

        if (System.currentTimeMillis() - startTime < getWaitTimeout() ) {

          TTLog.log("implicitWaitForWebElement not ready (" + locator + "), waiting........");
          try {
            Thread.sleep(getWaitInterval());
            continue;
          } catch (InterruptedException exception) {
            TTLog.logInfo("Interrupted while implicitWaitForWebElement (" + locator + ")");
            continue;
          }
        }
        throw new TouchTestDriverException("TouchTestDriverException.AutomationWebElementNotReady", locator);
      }

      if ((System.currentTimeMillis() - startTime) < getWaitTimeout() ) {

        TTLog.log("implicitWaitForWebElement not present (" + locator + "), waiting........");
        try {
          Thread.sleep(getWaitInterval());
          continue;
        } catch (InterruptedException exception) {
          TTLog.logInfo("Interrupted while implicitWaitForWebElement (" + locator + ")");
          continue;
        }
      }

      throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
    }
  }

  /**
   * Execute a series of waits, reporting the results.
   *
   * @param waits the list of wait requests
   * @param totalErrorCount the total error count
   * @param fatalErrorCount the fatal error count
   *
   * @return a list of wait response entries (<tt>Map</tt> objects)
   */
  private Collection<Map<String, Object>> performWaits(
      Collection<Map<String, Object>> waits,
      IntHolder totalErrorCount, IntHolder fatalErrorCount)
  {
    Collection<Map<String, Object>> waitResponse = new ArrayList<Map<String, Object>>();

    // A result map is added for every wait, in request order; for a disabled wait it stays empty.
    for (Map<String, Object> wait : waits) {
      Map<String, Object> waitResult = new HashMap<String, Object>();

      // Extract the information necessary to execute this wait.
      String name = (String)wait.get("name");
      // disabled and negate must be present as Booleans, since a missing key throws
      // NullPointerException on unboxing.
      boolean disabled = ((Boolean)wait.get("disabled")).booleanValue();
      String failureAction = (String)wait.get("failureAction");
      boolean negate = ((Boolean)wait.get("negate")).booleanValue();
      @SuppressWarnings("unchecked")
      Map<String, String> params = (Map<String, String>)wait.get("params");

      if (disabled) {
        TTLog.log("Wait \"" + name + "\" is disabled; ignoring.");
      }
      else {
        TTLog.log( " ALEX Performing Wait [name=" + name +
          ", failureAction=" + failureAction +
          ", negate=" + negate + "]...");
        TTAutomationHud.wait(name);

        waitResult.put("name", name);

        if (isWaitForTimeDelay(wait)) {

          // The wait is based on a supplied delay value.
          String delay = params.get("arg1");
          try {
            // arg1 is the delay in milliseconds; it is slept in full unless interrupted and echoed
            // as the result time. A non-numeric arg1 throws NumberFormatException out of this
            // method.
            Thread.sleep(Long.parseLong(delay));
          } catch (InterruptedException exception) {
            TTLog.logInfo("Interrupted while performing time delay \"" + name + "\".", exception);
          }

          waitResult.put("time", delay);

        } else if (isWaitForViewChange(wait)) {
          // The wait is based on a view change.
          long startTime = System.currentTimeMillis();
          long waitDuration = 0L;

          // Polls the viewChangeListener flag every wait interval. handleTask clears the flag only
          // just before the action, so a pre-action wait sees whatever was set earlier. A change
          // seen on the first check ends the wait with no time entry. With a 10000 ms timeout and
          // a 500 ms interval and no change, the loop ends once the elapsed time first passes
          // 10000 ms, near 10500 ms, and a timeout error is recorded.
          do {
            if (TTAutomation.didViewChange()) {
              break;
            }

            try {
              Thread.sleep(getWaitInterval());
            } catch (InterruptedException exception) {
              TTLog.logInfo("Interrupted while performing wait \"" + name + "\".", exception);
            }

            waitDuration = System.currentTimeMillis() - startTime;
            waitResult.put("time", String.valueOf(waitDuration));
          } while (waitDuration <= getWaitTimeout());

          if (waitDuration > getWaitTimeout()) {
            TTLog.log("An activity onCreate was not received; timeout exceeded.");
            recordError(waitResult, new TouchTestDriverException("TouchTestDriverException.AutomationWaitTimeExceeded", getWaitTimeout()).getMessage(),
                failureAction, totalErrorCount, fatalErrorCount);
          }

        } else if(isWaitForPageToLoad(wait)) {

          // The wait is based on a web page load.
          long startTime = System.currentTimeMillis();
          long waitDuration = 0L;

          // Same polling and timeout handling as the view-change wait, driven by the page-load
          // flag instead.
          do {
            if (TTAutomation.didWebPageLoad()) {
              break;
            }

            try {
              Thread.sleep(getWaitInterval());
            } catch (InterruptedException exception) {
              TTLog.logInfo("Interrupted while performing wait \"" + name + "\".", exception);
            }

            waitDuration = System.currentTimeMillis() - startTime;
            waitResult.put("time", String.valueOf(waitDuration));
          } while (waitDuration <= getWaitTimeout());

          if (waitDuration > getWaitTimeout()) {
            TTLog.log("An activity onCreate was not received; timeout exceeded.");
            recordError(waitResult, new TouchTestDriverException("TouchTestDriverException.AutomationWaitTimeExceeded", getWaitTimeout()).getMessage(),
                failureAction, totalErrorCount, fatalErrorCount);
          }

        } else if (isWaitForAlertDismissed(wait)) {

          // Nothing is done for this kind of wait.

        } else {
          // The wait is based on a locator, action, value tuple.
          TTWaitComparison waitComparison = null;

          // Known boolean commands are compared with "true", and the negate rule below then turns
          // the wait into waiting for anything but a match.
          if (isStateCheckCommand(wait)) {

            TTLog.log( "Wait \"" + name + "\" is a known boolean operation.");

            waitComparison = TTWaitComparison.comparisonWithExactValue("true");
          } else {
            // The expected value is the last argument: with arg1 and arg2 present, params.size()
            // is 2 and arg2 is read. This relies on the args being numbered from 1 without gaps.
            String value = params.get("arg" + params.size());
            if (value != null && !value.isEmpty()) {

              // A non-empty wait value was supplied.
              TTLog.log("Wait \"" + name + "\" comparing to \"" + value + "\"");
              waitComparison = TTWaitComparison.comparisonWithSpecification(value);

            } else {

              // With negate set, the expected value becomes "false", and the negate rule below
              // waits until the output is anything other than "false".
              TTLog.log("Wait \"" + name + "\" has no comparison value; treating as a boolean operation.");

              // An empty wait value was supplied. Replace it with a true/false, depending on the
              // value of the negate flag.
              waitComparison = TTWaitComparison.comparisonWithExactValue(negate ? "false" : "true");
            }
          }

          // The field is static, so every handler instance shares it. Each value wait restarts it,
          // and the elapsed time since then is what is compared with the timeout.
          lastAliveTimeForGesture = System.currentTimeMillis();
          String actualValue = null;
          // Loops until the comparison settles the wait or the timeout passes, reading the value
          // again on every pass.
          while (true) {
            // Retrieve the output data, handling the case where the element might not exist.
            try {
              // The value is read exactly as an output would read it, so any output command can be
              // waited on.
              actualValue = getOutputValue(wait);
            } catch (Exception error) {
              // Will allow the output to keep cycling, since an exception is thrown when the element is
              // not found.
              if (error instanceof TouchTestDriverException &&
                  ((TouchTestDriverException) error).getMessageID().equals("TouchTestDriverException.ElementNotFound")) {
                actualValue = null;
              } else {
                TTLog.logInfo("Unexpected exception during wait.", error);
                recordError(waitResult, error.getMessage(), failureAction, totalErrorCount, fatalErrorCount);
                break;
              }
            }
            // Record the current duration.
            long waitDuration = System.currentTimeMillis() - lastAliveTimeForGesture;
            // Overwritten on every pass, so it ends up as the elapsed time at the final check.
            waitResult.put("time", Long.toString(waitDuration));

            // Determine whether or not the actual value matches the expected value.
            String matchedValue = waitComparison.matchesValue(actualValue);
            boolean matches = (matchedValue != null);

            if (!matches) {
              TTLog.debug("The expected value " + waitComparison.getExpectedValue() + " was not found.");
              matchedValue = "";
            }

            // If the negate flag is not set, require the value to match.  If the negate flag IS
            // set, then we require the value NOT to match the expected value.
            if ((!negate && matches) || (negate && !matches)) {
              TTLog.log("Wait \"" + name + "\" has been satisfied; value '" + matchedValue + "' " + (!negate?"found.":"not found."));
              recordWaitResult(waitResult, waitComparison.getExpectedValue(), matchedValue);
              break;
            } else {

              // Check to see if the wait duration has expired.
              if (waitDuration > getWaitTimeout()) {
                // On timeout both the error and the expected and observed pair are recorded; the
                // observed value is empty whenever the last check found no match.
                TTLog.log("Actual value \"" + actualValue +
                    "\" does not match expected value \"" +
                    waitComparison.getExpectedValue() +
                    "\" for wait \"" + name + "\"; timeout exceeded.");
                recordError(waitResult, new TouchTestDriverException("TouchTestDriverException.AutomationWaitTimeExceeded", getWaitTimeout()).getMessage(),
                    failureAction, totalErrorCount, fatalErrorCount);
                recordWaitResult(waitResult, waitComparison.getExpectedValue(), matchedValue);
                break;
              } else {
                TTLog.log("Actual value \"" + actualValue + "\" does not match expected value \"" +
                    waitComparison.getExpectedValue() + "\"  for wait \"" + name +
                    "\"; will re-try.");
              }

              // The actual value does not match the expected value.
              // Pause and then try again.
              try {
                // An interrupted sleep is only logged, and the next pass starts at once.
                Thread.sleep(getWaitInterval());
              } catch (InterruptedException exception) {
                TTLog.logInfo("Interrupted while performing wait \"" + name + "\".", exception);
              }
            }
          }
        }
      }

      waitResponse.add(waitResult);
    }

    return waitResponse;
  }

  /**
   * Stores the expected and observed values under fixed keys through the inherited
   * putCommandValue.
   */
  private void recordWaitResult(
      Map<String, Object> waitResult,
      String expectedValue,
      String actualValue)
  {
    // Record the expected and observed values of the wait.
    putCommandValue(waitResult, "expectedValue", expectedValue);
    putCommandValue(waitResult, "observedValue", actualValue);
  }

  /**
   * Execute a series of outputs, reporting the results.
   *
   * @param outputs the list of output requests
   * @param totalErrorCount the total error count
   * @param fatalErrorCount the fatal error count
   *
   * @return a list of output response entries (<tt>Map</tt> objects)
   */
  private Collection<Map<String, Object>> performOutputs(
      Collection<Map<String, Object>> outputs,
      IntHolder totalErrorCount, IntHolder fatalErrorCount)
  {
    Collection<Map<String, Object>> outputResponses = new ArrayList<Map<String, Object>>();

    for (Map<String, Object> output : outputs) {
      String name = (String)output.get("name");
      Boolean errorOnly = (Boolean)output.get("errorOnly");
      String commandName = (String)output.get("command");

      // errorOnly must be present, because a missing Boolean throws on unboxing. Error-only
      // outputs run only once some error, fatal or not, has been counted in this task, and a
      // skipped output adds no entry to the response list.
      if (errorOnly && totalErrorCount.value <= 0) {
        TTLog.log("Skipping error-only output \"" + name + "\" since no errors have occurred.");
      } else {
        TTAutomationHud.output(name);

        Map<String, Object> outputResponse = new HashMap<String, Object>();

        try {
          String outputValue = getOutputValue(output);

          // A null value leaves the "value" key out instead of storing null.
          if (outputValue == null) {
            // Do not return anything.
          } else {
            outputResponse.put("value", outputValue);
          }
        } catch (Exception e) {
          TTLog.logInfo("Output failed.", e);
          // Output errors are always recorded as "record-only": they raise the total count but
          // never the fatal count. An exception without a message is reported by its class name.
          recordError(outputResponse, e.getMessage()==null?e.getClass().getName():e.getMessage(),
              "record-only", totalErrorCount, fatalErrorCount);
        }

        // Name and command are added even when reading the value failed.
        outputResponse.put("name", name);
        outputResponse.put("command", commandName);

        outputResponses.add(outputResponse);
      }
    }

    return (outputResponses);
  }

  /**
   * Resolves a command name to an output type and, in web mode, swaps the generic text, checked,
   * present, visible and screenshot outputs for their web variants. A first switch finds what the
   * output reads and a second switch builds the string. The result is null when the value read is
   * null, and failures are thrown.
   */
  private String getOutputValue(Map<String, Object> output) throws Exception {
    String outputValue = null;

    String commandName = (String) output.get("command");

    @SuppressWarnings("unchecked")
    Map<String, String> param = (Map<String, String>) output.get("params");

    TTAppActionOutput appActionOutput =
        TTAppActionOutput.getAppActionOutputFromString(commandName);

    if (appActionOutput == null) {
      TTLog.log("Unsupported output " + commandName);
      // An unknown command fails here; inside a value wait this ends the wait with a recorded
      // error.
      throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", commandName);
    }

    if (TouchTestDriver.getInstance().isTouchTestWeb()) {
      switch (appActionOutput) {
        case ALL_ELEMENT_TEXT:
          appActionOutput = TTAbstractAutomationTaskHandler.TTAppActionOutput.TTW_ALL_ELEMENT_TEXT;
          break;

        case ELEMENT_TEXT:
          appActionOutput = TTAbstractAutomationTaskHandler.TTAppActionOutput.TTW_ELEMENT_TEXT;
          break;

        case CAPTURE_SCREENSHOT:
          appActionOutput = TTAbstractAutomationTaskHandler.TTAppActionOutput.HYBRID_WEB_CAPTURE_SCREENSHOT;
          break;

        case IS_ELEMENT_CHECKED:
          appActionOutput = TTAbstractAutomationTaskHandler.TTAppActionOutput.TTW_IS_ELEMENT_CHECKED;
          break;

        case IS_ELEMENT_PRESENT:
          appActionOutput = TTAbstractAutomationTaskHandler.TTAppActionOutput.TTW_IS_ELEMENT_PRESENT;
          break;

        case IS_ELEMENT_VISIBLE:
          appActionOutput = TTAbstractAutomationTaskHandler.TTAppActionOutput.TTW_IS_ELEMENT_VISIBLE;
          break;

        default:
          TTLog.log("Unexpected output action: " + appActionOutput);
          break;
      }
    }

    // Every output parses arg1 into a selector value, even outputs such as APP_INTERNAL_VALUE that
    // read arg1 raw below; a missing params map throws here.
    String locatorString = Locator.parse(param.get("arg1")).getSelectorValue();

    TTNativeElement nativeElement = null;
    TTNativeWebViewElement webViewElement = null;
    List<TTNativeElement> nativeElements = null;

    /**
     *  Determine mode for element fetching. For simple properties and object arrays
     *  the answer could well depend upon the output type.
     */

    switch (appActionOutput) {
      case IS_ELEMENT_CHECKED:
      case IS_ELEMENT_VISIBLE:
      case IS_ELEMENT_ENABLED:
      case ELEMENT_TEXT:
      case ELEMENT_INNERTEXT:
      case ELEMENT_TEXT_LENGTH:
      case ELEMENT_VALUE:
      case ELEMENT_NAME:
      case ELEMENT_LABEL:
      case ELEMENT_PROPERTY_VALUE:
      case ELEMENT_RECT:
      case ELEMENT_HITPOINT:
      case ELEMENT_ALPHA:
      case ELEMENT_BACKGROUND_COLOR:
      case ELEMENT_COLOR:
      case ELEMENT_CENTER:
      case ELEMENT_BOUNDS:
      case ELEMENT_CONTENT_MODE:
      case ELEMENT_CONTENT_SCALE_FACTOR:
      case ELEMENT_CONTENT_STRETCH:
      case ELEMENT_FRAME:
      case ELEMENT_TAG:
      case ELEMENT_CLASSNAME:
      case IS_ELEMENT_EXCLUSIVE_TOUCH:
      case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
      case IS_ELEMENT_OPAQUE:
      case IS_ELEMENT_USER_INTERACTION_ENABLED:
      case LOG_ELEMENT:
      case SELECTED_SEGMENT_LABEL:
      case SELECTED_SEGMENT_INDEX:
        // findElement does not wait and throws ElementNotFound when nothing matches; a value wait
        // turns that into a null value and keeps polling.
        nativeElement = findElement(locatorString);
        break;

      case VIEW_HIERARCHY:
        // Without a locator the hierarchy starts at the root element, as the second switch shows.
        if (locatorString != null && !locatorString.isEmpty()) {
          nativeElement = findElement(locatorString);
        }
        break;

      case ALL_ELEMENT_TEXT:
      case ALL_ELEMENT_PROPERTY_VALUE:
        nativeElements = findAllElements(locatorString);
        break;

      // Returns early: "false" for ElementNotFound, "true" when the lookup finishes without
      // throwing, and any other lookup error is rethrown. Visibility is not checked.
      case IS_ELEMENT_PRESENT:

        try {
          findElement(locatorString);
        } catch (TouchTestDriverException e) {
          if (e.getMessageID().equals("TouchTestDriverException.ElementNotFound")) {
            return "false";
          }

          throw e;
        }

        return "true";

      case TTW_ALERT:
      case TTW_IS_ELEMENT_CHECKED:
      case TTW_IS_ELEMENT_VISIBLE:
      case TTW_IS_TEXT_PRESENT:
      case TTW_IS_ELEMENT_PRESENT:
      case TTW_ALL_ELEMENT_TEXT:
      case TTW_ALL_ATTRIBUTE_VALUE:
      case TTW_ALL_SELECT_OPTION_LABELS:
      case TTW_ALL_SELECT_OPTION_VALUES:
      case TTW_ATTRIBUTE_VALUE:
      case TTW_BODY_TEXT:
      case TTW_CONFIRMATION:
      case TTW_ELEMENT_TEXT:
      case TTW_ELEMENT_INNERHTML:
      case TTW_EVAL:
      case TTW_INPUT_VALUE:
      case TTW_LOCATION:
      case TTW_PROMPT:
      case TTW_TITLE:
      case TTW_XPATH_COUNT:
      case TTW_HTML_SOURCE:
      case HYBRID_WEB_CAPTURE_SCREENSHOT:
      case HYBRID_WEB_ALERT:
      case HYBRID_WEB_IS_ELEMENT_CHECKED:
      case HYBRID_WEB_IS_ELEMENT_VISIBLE:
      case HYBRID_WEB_IS_TEXT_PRESENT:
      case HYBRID_WEB_IS_ELEMENT_PRESENT:
      case HYBRID_WEB_ALL_ELEMENT_TEXT:
      case HYBRID_WEB_ALL_ATTRIBUTE_VALUE:
      case HYBRID_WEB_ALL_SELECT_OPTION_LABELS:
      case HYBRID_WEB_ALL_SELECT_OPTION_VALUES:
      case HYBRID_WEB_ATTRIBUTE_VALUE:
      case HYBRID_WEB_BODY_TEXT:
      case HYBRID_WEB_CONFIRMATION:
      case HYBRID_WEB_ELEMENT_TEXT:
      case HYBRID_WEB_ELEMENT_INNERHTML:
      case HYBRID_WEB_EVAL:
      case HYBRID_WEB_INPUT_VALUE:
      case HYBRID_WEB_LOCATION:
      case HYBRID_WEB_PROMPT:
      case HYBRID_WEB_TITLE:
      case HYBRID_WEB_XPATH_COUNT:
      case HYBRID_WEB_HTML_SOURCE:
      case TTW_COOKIE_BY_NAME:
      case TTW_COOKIES:
        // Unlike web actions, web outputs accept a web view that is not shown; they still wait for
        // it to load before reading.
        webViewElement = getSelectedWebView(false);
        waitForWebView(webViewElement, getWaitInterval());
        break;
    }



    // Outputs that the first switch does not list, such as device details or ELEMENT_COUNT, need
    // no element and are computed here directly.
    switch (appActionOutput) {
      case ALL_ELEMENT_PROPERTY_VALUE:
        // Join the values into one string, comma separated.
        outputValue = joinElementValues(nativeElements, param.get("arg2"));
        break;

      case ALL_ELEMENT_TEXT:
        // Join the values into one string, comma separated.
        outputValue = joinElementValues(nativeElements, null);
        break;

      case APP_INTERNAL_VALUE: {
        // arg1 is read raw as the script given to the app's TouchTestApi, and arg2 is an optional
        // JSON map of its arguments. The fetch task writes its answer into scriptResultMap under
        // "result".
        String script  = param.get("arg1");
        String scriptArgsJson = param.get("arg2");
        final Map<String, Object> scriptArgs;
        if (scriptArgsJson == null || scriptArgsJson.isEmpty()) {
          scriptArgs = new HashMap<String, Object>();
        } else {
          scriptArgs = new JsonMapper().fromJson(scriptArgsJson, Map.class);
        }

        final TouchTestApi touchTestApi = TouchTestDriver.getInstance().getTouchTestApi();
        final Map<String, String> scriptResultMap = new HashMap<String, String>();
        // The result stays "" when there is no TouchTestApi or the hook throws; a null answer gives
        // no value.
        scriptResultMap.put("result", "");

        if (touchTestApi != null) {
          TouchTestHelper.runOnUiThread(new TTAppInternalValueFetch(this, touchTestApi, script, scriptArgs, scriptResultMap));
        }

        // The answer is read from the map as soon as runOnUiThread returns.
        outputValue = scriptResultMap.get("result");
        break;
      }

      case CAPTURE_SCREENSHOT: {
        final TouchTestApi touchTestApi = TouchTestDriver.getInstance().getTouchTestApi();
        if (locatorString != null && !locatorString.isEmpty()) {
          // arg4 wins over arg2 whenever its key is present, even with a null value, and a null
          // mode becomes "viewOnly".
          String frameMode = param.containsKey("arg4") ? param.get("arg4") : param.get("arg2");
          if (frameMode == null) {
            frameMode = "viewOnly";
          }
          // Check if a frame locator was passed in. If so, obtain bounds for the frame.
          if (locatorString.startsWith("frame=") || frameMode.equals("frameViews")) {
            int[] bounds = new int[4];
            // "frame={10,20,300,400}" gives bounds 10, 20, 300 and 400, passed to the screenshot
            // as x, y, width and height. Any count other than four throws InvalidFrameLocator.
            if (locatorString.startsWith("frame=")) {
              String temp = locatorString.replaceAll("frame=", "").replace("{", "").replace("}", "");
              String[] frameBounds = temp.split(",");
              if (frameBounds.length != bounds.length) {
                throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locatorString);
              }
              for (int i = 0; i < bounds.length; i++) {
                bounds[i] = Integer.parseInt(frameBounds[i]);
              }
            } else {
              // In frameViews mode the bounds are the located view's on-screen position and its
              // size.
              getViewBounds(locatorString, bounds);
            }

            try {
              if (touchTestApi != null) {
                // The hooks get a null view around the region shot.
                TouchTestHelper.runOnUiThread(new TTBeforeFrameScreenshotHook(this, touchTestApi));
              }
              outputValue = TTScreenShot.screenshot(bounds[0], bounds[1], bounds[2], bounds[3]);
              if (touchTestApi != null) {
                TouchTestHelper.runOnUiThread(new TTAfterFrameScreenshotHook(this, touchTestApi));
              }
            } catch (NumberFormatException ex) {
              throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locatorString);
            }
          } else {
            // A plain locator captures only that view, with the hooks given that view.
            final View targetView = findElement(locatorString).getView();
            if (touchTestApi != null) {
              TouchTestHelper.runOnUiThread(new TTBeforeViewScreenshotHook(this, touchTestApi, targetView));
            }
            outputValue = TTScreenShot.screenshot(targetView);
            if (touchTestApi != null) {
              TouchTestHelper.runOnUiThread(new TTAfterViewScreenshotHook(this, touchTestApi, targetView));
            }
          }
        } else {
          // Without a locator the whole screen is captured, and the TouchTestApi hooks are not
          // called.
          outputValue = TTScreenShot.screenshot();
        }
        break;
      }

      case ELEMENT_CENTER:
        outputValue = nativeElement.getCenter();
        break;

      case ELEMENT_CLASSNAME:
        // Reports the runtime class of the wrapped Android view, not of the element wrapper.
        outputValue = nativeElement.getView().getClass().getName();
        break;

      case ELEMENT_COUNT:
        // An empty locator gives "0" without searching; otherwise the root element counts the
        // matches, and a missing root also gives 0.
        outputValue = Integer.toString(
            (locatorString != null && !locatorString.isEmpty()) ? findElementCount(locatorString) : 0);
        break;

      case ELEMENT_FRAME:
        outputValue = nativeElement.getFrame();
        break;

      case ELEMENT_RECT:
        outputValue = nativeElement.getRect();
        break;

      case ELEMENT_HITPOINT:
        outputValue = nativeElement.getHitPoint();
        break;

      case ELEMENT_ALPHA:
        outputValue = Float.toString(nativeElement.getAlpha());
        break;

      case ELEMENT_BACKGROUND_COLOR:
        outputValue = nativeElement.getBackgroundColor();
        break;

      case ELEMENT_COLOR:
        outputValue = nativeElement.getColor();
        break;

      case ELEMENT_BOUNDS:
        outputValue = nativeElement.getBounds();
        break;

      case ELEMENT_CONTENT_MODE:
        // These three outputs still look up the element in the first switch, so a missing element
        // reports ElementNotFound before CommandNotSupported.
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", commandName);

      case ELEMENT_CONTENT_SCALE_FACTOR:
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", commandName);

      case ELEMENT_CONTENT_STRETCH:
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", commandName);

      case ELEMENT_LABEL:
        outputValue = getElementText(nativeElement);
        break;

      case ELEMENT_TAG:
        outputValue = nativeElement.getTag();
        break;

      case ELEMENT_NAME:
        // Turns the element's id into its resource name through the current activity's resources;
        // getResourceName throws Resources.NotFoundException for an id without a resource.
        int viewID = nativeElement.getID();
        Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
        outputValue = activity.getResources().getResourceName(viewID);
        break;

      case ELEMENT_PROPERTY_VALUE:
        // The property is read from the element wrapper through BeanUtils. A Boolean becomes
        // "true" or "false", and any other result must already be a String.
        Object objectValue = BeanUtils.getPropertyValue(nativeElement, param.get("arg2"));
        if (objectValue instanceof Boolean) {
          outputValue = String.valueOf(objectValue);
        } else {
          outputValue = (String) objectValue;
        }
        break;

      case ELEMENT_TEXT:
        outputValue = nativeElement.getText();
        break;

      case ELEMENT_INNERTEXT:
        outputValue = nativeElement.getInnerText();
        break;

      case ELEMENT_TEXT_LENGTH:
        String valString = nativeElement.getText();
        // A null text counts as length 0.
        int textLength = (valString != null) ? valString.length() : 0;
        outputValue = Integer.toString(textLength);
        break;

      case ELEMENT_VALUE:
        outputValue = nativeElement.getValue();
        if (TTLog.s_debug && outputValue == null) {
          TTLog.debug("Invalid TouchTest native element.  The following class for '" +
              locatorString + "' has not been implemented");
        }
        break;

      case HYBRID_WEB_IS_ELEMENT_CHECKED:
      case TTW_IS_ELEMENT_CHECKED:
        // The web checks pass the selector value unchanged and report "true" or "false".
        boolean isElementChecked = webViewElement.isElementChecked(locatorString);
        outputValue = String.valueOf(isElementChecked);
        break;

      case HYBRID_WEB_IS_ELEMENT_VISIBLE:
      case TTW_IS_ELEMENT_VISIBLE:
        boolean isElementVisible = webViewElement.isElementVisible(locatorString);
        outputValue = String.valueOf(isElementVisible);
        break;

      case HYBRID_WEB_IS_TEXT_PRESENT:
      case TTW_IS_TEXT_PRESENT:
        boolean isTextPresent = webViewElement.isTextPresent(locatorString);
        outputValue = String.valueOf(isTextPresent);
        break;

      case HYBRID_WEB_IS_ELEMENT_PRESENT:
      case TTW_IS_ELEMENT_PRESENT:
        boolean isElementPresent = webViewElement.isElementPresent(locatorString);
        outputValue = String.valueOf(isElementPresent);
        break;

      case IS_DEVICE_PORTRAIT:
        String orientation = new TTAutomation().getOrientation();
        // Uses a substring test on the name TTAutomation returns, so any orientation name
        // containing the portrait name counts, including longer names that start with it.
        boolean isPortrait = orientation.contains("UIDeviceOrientationPortrait");
        outputValue = Boolean.toString(isPortrait);
        break;

      case IS_DEVICE_LANDSCAPE:
        orientation = new TTAutomation().getOrientation();
        boolean isLandscape = orientation.contains("UIDeviceOrientationLandscape");
        outputValue = Boolean.toString(isLandscape);
        break;

      case IS_INTERFACE_PORTRAIT:
        orientation = new TTAutomation().getInterfaceOrientation();
        isPortrait = orientation.contains("UIInterfaceOrientationPortrait");
        outputValue = Boolean.toString(isPortrait);
        break;

      case IS_INTERFACE_LANDSCAPE:
        orientation = new TTAutomation().getInterfaceOrientation();
        isLandscape = orientation.contains("UIInterfaceOrientationLandscape");
        outputValue = Boolean.toString(isLandscape);
        break;

      case IS_RETINA_DISPLAY:
        // Always "false" on this platform.
        outputValue = Boolean.toString(false);
        break;

      case IS_ELEMENT_EXCLUSIVE_TOUCH:
        outputValue = Boolean.toString(nativeElement.isExclusiveTouch());
        break;

      case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
        outputValue = Boolean.toString(nativeElement.isMultipleTouchEnabled());
        break;

      case IS_ELEMENT_OPAQUE:
        outputValue = Boolean.toString(nativeElement.isOpaque());
        break;

      case IS_ELEMENT_VISIBLE:
        outputValue = Boolean.toString(nativeElement.isDisplayed());
        break;

      case IS_ELEMENT_ENABLED:
        outputValue = Boolean.toString(nativeElement.isEnabled());
        break;

      case IS_ELEMENT_CHECKED:
        // Only views that implement Checkable can report true; any other view reports "false"
        // rather than an error.
        outputValue = Boolean.toString(nativeElement.getView() instanceof Checkable && ((Checkable) nativeElement.getView()).isChecked());
        break;

      case IS_ELEMENT_USER_INTERACTION_ENABLED:
        outputValue = Boolean.toString(nativeElement.isUserInteractionEnabled());
        break;

      case IS_GESTURE_COMPLETE:
        // Reports the completion state kept by TTAppActionStatus.
        boolean isGestureComplete = TTAppActionStatus.isAppActionComplete();
        outputValue = Boolean.toString(isGestureComplete);
        break;

      case DEVICE_MODEL:
      case DEVICE_MODEL_SHORT:
        String manufacturer = Build.MANUFACTURER;
        // Both model outputs give the same string. The manufacturer is prefixed unless the model
        // already starts with it, case-sensitively: manufacturer "M" leaves model "M 5" as "M 5"
        // but turns model "Z 5" into "M Z 5".
        outputValue = Build.MODEL;

        if (!outputValue.startsWith(manufacturer))
          outputValue = manufacturer + " " + outputValue;
        break;

      case DEVICE_ORIENTATION:
        outputValue = new TTAutomation().getOrientation();
        break;

      case INTERFACE_ORIENTATION:
        outputValue = new TTAutomation().getInterfaceOrientation();
        break;

      case OS_NAME:
        outputValue = "Android";
        break;

      case OS_VERSION:
        // The user-visible release string of the OS, not the API level.
        outputValue = Build.VERSION.RELEASE;
        break;

      case HYBRID_WEB_ALERT:
      case TTW_ALERT:
        outputValue = webViewElement.getAlert();
        break;

      case HYBRID_WEB_ALL_ELEMENT_TEXT:
      case TTW_ALL_ELEMENT_TEXT:
        outputValue = webViewElement.getAllElementText(locatorString);
        break;

      case HYBRID_WEB_ALL_ATTRIBUTE_VALUE:
      case TTW_ALL_ATTRIBUTE_VALUE:
        outputValue = webViewElement.getAllAttributeValue(locatorString);
        break;

      case HYBRID_WEB_ATTRIBUTE_VALUE:
      case TTW_ATTRIBUTE_VALUE:
        outputValue = webViewElement.getAttributeValue(locatorString);
        break;

      case HYBRID_WEB_ALL_SELECT_OPTION_LABELS:
      case HYBRID_WEB_ALL_SELECT_OPTION_VALUES:
      case TTW_ALL_SELECT_OPTION_LABELS:
      case TTW_ALL_SELECT_OPTION_VALUES:
        String selectValue = commandName;

        // Command names containing "-webAll" are rewritten to "-all" before getAccessorOutput sees
        // them; other names pass unchanged.
        if (commandName.contains("-webAll")) {
          selectValue = commandName.replace("-webAll", "-all");
        }

        outputValue = webViewElement.getAccessorOutput(selectValue, locatorString);
        break;

      case HYBRID_WEB_BODY_TEXT:
      case TTW_BODY_TEXT:
        outputValue = webViewElement.getBodyText();
        break;

      case HYBRID_WEB_CONFIRMATION:
      case TTW_CONFIRMATION:
        outputValue = webViewElement.getConfirmation();
        break;

      case TTW_COOKIE_BY_NAME:
        // The selector value of arg1 is the cookie name.
        outputValue = webViewElement.getCookieByName(locatorString);
        break;

      case TTW_COOKIES:
        outputValue = webViewElement.getCookies();
        break;

      case HYBRID_WEB_ELEMENT_TEXT:
      case TTW_ELEMENT_TEXT:
        outputValue = webViewElement.getElementText(locatorString);
        break;

      case HYBRID_WEB_EVAL:
      case TTW_EVAL:

        Object value = webViewElement.getEval(locatorString);
        // A null eval result keeps outputValue null, so no value is reported.
        outputValue = (value != null) ? value.toString() : outputValue;
        break;

      case HYBRID_WEB_ELEMENT_INNERHTML:
      case TTW_ELEMENT_INNERHTML:
        outputValue = webViewElement.getInnerHTML(locatorString);
        break;

      case HYBRID_WEB_HTML_SOURCE:
      case TTW_HTML_SOURCE:
        outputValue = webViewElement.getHtmlSource();
        break;

      case HYBRID_WEB_INPUT_VALUE:
      case TTW_INPUT_VALUE:
        outputValue = webViewElement.getInputValue(locatorString);
        break;

      case HYBRID_WEB_LOCATION:
      case TTW_LOCATION:
        outputValue = webViewElement.getLocation();
        break;

      case HYBRID_WEB_PROMPT:
      case TTW_PROMPT:
        outputValue = webViewElement.getPrompt();
        break;

      case HYBRID_WEB_TITLE:
      case TTW_TITLE:
        outputValue = webViewElement.getTitle();
        break;

      case HYBRID_WEB_XPATH_COUNT:
      case TTW_XPATH_COUNT:
        outputValue = webViewElement.getXpathCount(locatorString);
        break;

      case HYBRID_WEB_CAPTURE_SCREENSHOT:
        // Three forms: a plain locator captures that element within the web view, and a frame
        // locator captures the given x, y, width and height of the web view. Without a locator the
        // whole web view is captured.
        if (locatorString != null && !locatorString.isEmpty() && !locatorString.startsWith("frame=")) {
          outputValue = TTScreenShot.screenshotWebView(webViewElement.getView(), locatorString);
        } else if (locatorString != null && locatorString.startsWith("frame=")) {
          // Check if a frame locator was passed in. If so, obtain bounds for the frame.
          String temp = locatorString.replaceAll("frame=", "").replace("{", "").replace("}", "");
          String[] bounds = temp.split(",");
          if (bounds.length != 4) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locatorString);
          }

          try {
            int x = Integer.parseInt(bounds[0]);
            int y = Integer.parseInt(bounds[1]);
            int width = Integer.parseInt(bounds[2]);
            int height = Integer.parseInt(bounds[3]);
            outputValue = TTScreenShot.screenshotWebView(webViewElement.getView(), x, y, width, height);
          } catch (NumberFormatException ex) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locatorString);
          }
        } else {
          outputValue = TTScreenShot.screenshot(webViewElement.getView());
        }
        break;

      case LOG_ELEMENT:
        outputValue = nativeElement.logElement();
        break;

      case VIEW_HIERARCHY:
        // Falls back to the root element, and to an empty string when there is no root.
        TTNativeElement element = nativeElement;
        if (element == null) {
          element = TTNativeElement.rootElement();
        }
        if (element != null) {
          outputValue = element.getViewHierarchy();
        } else {
          outputValue = "";
        }
        break;

      case XML_HIERARCHY:
        // arg2 is the optional comma list of properties to include for each node.
        outputValue = getHierarchyXml(param.get("arg2"), nativeElement);
        break;

      default:
        // Unsupported output.
        TTLog.log("Unsupported output " + appActionOutput);
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", commandName);
    }

    return (outputValue);
  }

  /**
   * Joins the text of each element, or the named property when propertyName is non-empty, with
   * commas. Commas inside a value become the literal CSV_COMMA so the separators stay unambiguous:
   * texts "a,b" and "c" give "aCSV_COMMAb,c". A null value appears as "null", and an empty list
   * gives an empty string.
   */
  private String joinElementValues(List<TTNativeElement> nativeElements, String propertyName) {

    StringBuilder sb = new StringBuilder();
    boolean first = true;

    // Check for empty.
    if (!nativeElements.isEmpty()) {
      String itemValue;
      for (TTNativeElement element : nativeElements) {
        if (propertyName != null && propertyName.length()>0) {

          // Get the named property value. Properties containing commas will need escaping.
          itemValue = escapeCsvComma( (String) BeanUtils.getPropertyValue(element, propertyName));

        } else {

          // Get the element text. Text containing commas will need escaping.
          itemValue = escapeCsvComma(element.getText());
        }

        if (first) {
          first = false;
        } else {
          sb.append(",");
        }
        sb.append(itemValue);
      }
    }

    return (sb.toString());
  }

  /**
   * null stays null; every comma, not only the first, is replaced.
   */
  private String escapeCsvComma(String input) {
    String escapedString = input != null ?
        input.replaceAll(",", "CSV_COMMA") : null;
    return escapedString;
  }

  // ---------------------------------------------------------------------------
  // TTNativeElement HELPER METHODS
  // ---------------------------------------------------------------------------
  public static TTNativeElement findWebViewWithWait(String locatorString,
      long pollInterval, boolean checkVisible) throws Exception {
    // The configured wait timeout is the overall limit.
    return findWebViewWithWait(locatorString, getWaitTimeout(), pollInterval, checkVisible);
  }
  /**
   * Find a web view corresponding to the locator string, waiting up to "waitTimeout" milliseconds
   * for it to become available.
   *
   * @param locatorString The element selector with extended XPath syntax
   * @param waitTimeout The timeout for this query to execute in milliseconds
   * @param pollInterval The delay between attempts in milliseconds
   * @param checkVisible Only return the results if visible
   *
   * @return the matching web view element
   *
   * @throws Exception if an error occurs or no web view is found in time
   */
  public static TTNativeElement findWebViewWithWait(String locatorString,
      long waitTimeout, long pollInterval, boolean checkVisible) throws Exception {
    long startTime = System.currentTimeMillis();

    // Each pass searches all matches without waiting. A pass that yields no acceptable web view
    // throws ElementNotVisible, or findElements throws ElementNotFound, and both are retried after
    // pollInterval until waitTimeout has passed. Any other exception is thrown at once.
    for (;;) {
      try {
        Iterator<TTNativeElement> iterator = findElements(locatorString, false).iterator();

        while (iterator.hasNext()) {
          TTNativeElement nativeElement = iterator.next();
          if (checkVisible) {
            boolean isElementVisible = nativeElement.getView().isShown();
            boolean isAccessible = nativeElement.isAccessible(locatorString, checkVisible);

            // With checkVisible, a match is skipped if it is not accessible, or if it is hidden
            // and a child of the main window; hidden views in other windows are kept.
            if (!isElementVisible && nativeElement.isMainWindowChild() || (!isAccessible)) {
              continue;
            }
          }

          // A Cordova web view is only taken when it is the last match.
          if (nativeElement instanceof TTNativeWebViewElement &&
              (!TTClassHelper.isCordovaWebView(nativeElement.getView()) || !iterator.hasNext())) {
            // Matches that are not web view elements are passed over. A non-Cordova web view is
            // returned at once, even when a Cordova view was listed before it.
            return nativeElement;
          }
        }

        // Reached when no match qualified, including when every match was filtered out.
        throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locatorString);
      } catch (TouchTestDriverException exception) {
        if (!("TouchTestDriverException.ElementNotFound".equals(
            exception.getMessageID())) &&
            !("TouchTestDriverException.ElementNotVisible".equals(
                exception.getMessageID()))
           ) {
          throw exception;
        } else {
          long now = System.currentTimeMillis();
          // Time counts from the first attempt. With a 10000 ms timeout and a 5000 ms poll
          // interval, attempts run near 0, 5000 and 10000 ms, and the third failure is rethrown.
          if (now - startTime >= waitTimeout) {
            TTLog.log("Locator \"" + locatorString + "\" did not match any " +
                (checkVisible?"visible":"") + " elements; no remaining wait time.");
            throw (exception);
          } else {
            TTLog.log("Locator \"" + locatorString + "\" did not match any " +
                (checkVisible?"visible":"") + " elements; re-trying.");
            Thread.sleep(pollInterval);
          }
        }
      }
    }
  }

  /**
   * Find an element corresponding to the locator string.
   *
   * @param locatorString The element selector with extended XPath syntax
   * @param checkVisible Only return the results if visible
   *
   * @return the matching TTNativeElement
   *
   * @throws Exception if an error occurs
   */
  public static TTNativeElement findElementWithoutWait(String locatorString, boolean checkVisible) throws Exception {
    // A zero timeout allows a single attempt: a not-found or not-visible result is rethrown at
    // once, without sleeping.
    return findElementWithWait(locatorString, 0, 0, checkVisible);
  }

  /**
   * Find an element corresponding to the locator string, waiting up to the configured wait timeout
   * for it to become available.
   *
   * @param locatorString The element selector with extended XPath syntax
   * @param pollInterval The delay between attempts in milliseconds
   * @param checkVisible Only return the results if visible
   *
   * @return the matching TTNativeElement
   *
   * @throws Exception if an error occurs
   */
  public static TTNativeElement findElementWithWait(String locatorString,
                                                     long pollInterval, boolean checkVisible) throws Exception {
    // The configured wait timeout is the overall limit.
    return findElementWithWait(locatorString, getWaitTimeout(), pollInterval, checkVisible);
  }

  /**
   * Returns the element matching the locator once it passes the visibility test, retrying
   * not-found and not-visible failures every pollInterval until waitTimeout has elapsed. When the
   * activity manager reports a window taken from the system, the view comes from its sub-window
   * map instead of a search of the hierarchy.
   */
  public static TTNativeElement findElementWithWait(String locatorString,
                                                     long waitTimeout, long pollInterval, boolean checkVisible) throws Exception {
    long startTime = System.currentTimeMillis();

    for (;;) {
      try {
        TTNativeElement element;
        if (TTActivityManager.getInstance().isWindowRetrievedFromSystem()) {
          TTLog.log("Performing an action on a special sub window view using locator "
                    + locatorString);
          View topMostVisibleView = TTActivityManager.getInstance()
            .getCurrentSubWindowViewVisible();
          // The key is the locator text followed by the unique key of the top visible sub-window
          // view, so one locator can map to different views under different top views.
          String sourceViewKey = locatorString +
            TTActivityManager.getUniqueViewKey(topMostVisibleView);
          View targetNativeView = TTActivityManager.getInstance()
            .getSubWindowViewMapLocatorAndTopViewToView(sourceViewKey);
          if (targetNativeView == null) {
            throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locatorString);
          }
          TTLog.log("Top most view found was: " + topMostVisibleView +
                    " with target view: " + targetNativeView);
          element = TTNativeElement.elementWithView(targetNativeView, false);
        } else {
          element = findElement(locatorString);
          // checkVisible only feeds isAccessible; the shown and main-window test applies even when
          // checkVisible is false.
          boolean isElementVisible = element.getView().isShown();
          boolean isAccessible = element.isAccessible(locatorString, checkVisible);
          if (!isElementVisible && element.isMainWindowChild() || !isAccessible) {
            throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locatorString);
          }
        }

        return element;
      } catch (TouchTestDriverException exception) {
        if (!("TouchTestDriverException.ElementNotFound".equals(
              exception.getMessageID())) &&
            !("TouchTestDriverException.ElementNotVisible".equals(
              exception.getMessageID()))
            ) {
          throw exception;
        } else {
          long now = System.currentTimeMillis();
          // Time counts from the first attempt, so the time spent in slow lookups also uses up the
          // timeout.
          if (now - startTime >= waitTimeout) {
            TTLog.log("Locator \"" + locatorString + "\" did not match any " +
                      (checkVisible?"visible":"") + " elements; no remaining wait time.");
            throw (exception);
          } else {
            TTLog.log("Locator \"" + locatorString + "\" did not match any " +
                      (checkVisible?"visible":"") + " elements; re-trying.");
            Thread.sleep(pollInterval);
          }
        }
      }
    }
  }
  /**
   * Wait for a webView to load, or to stay interactive for longer than the interactive timeout.
   *
   * @param webElement the TTNativeWebViewElement that is being waited on
   * @param countInterval the length to wait between readiness checks
   *
   * @throws Exception if an error occurs
   */
  public static void waitForWebView(TTNativeWebViewElement webElement, long countInterval) throws Exception {
    // endTime holds the time the wait began, and both limits below are measured from it. So the
    // interactive timeout counts from the first check, not from when the page became interactive:
    // with a 5000 ms interactive timeout, a page that turns interactive 8000 ms into the wait
    // passes at its next check.
    long endTime = System.currentTimeMillis();

    while (!webElement.isReady()) {

      // Proceed once the web view has been interactive for longer than the interactive timeout.
      if (webElement.isInteractive() && (System.currentTimeMillis()-endTime) > getWaitInteractiveTimeout()) {
        TTLog.log("WebView has been Interactive for " + (String.valueOf(getWaitInteractiveTimeout()/1000)) + " seconds, proceeding even though not completely loaded.");
        break;
      }

      // A page that is neither ready nor let through by the interactive rule within the wait
      // timeout ends the wait with WebViewNotFound.
      if (System.currentTimeMillis() - endTime >= getWaitTimeout()) {
        throw new TouchTestDriverException("TouchTestDriverException.WebViewNotFound");
      } else {
        TTLog.log("WebViewNotReady, waiting........");
      }

      Thread.sleep(countInterval);

      // After each pause, a web view whose scripts still need loading gets them injected again
      // before the next readiness check.
      if (webElement.needsJSReload()) {
        TTWebViewClientWrapper.reloadJS();
        TTLog.debug("Reloading scripts for the webview; scripts failed to load after wait interval.");
        TTWebViewClientWrapper.reloadJSScripts(webElement);
      }
    }
  }

  /**
   * Holds a pan's location, touch count and two touch locations as string bean properties.
   */
  static class PanParams {
    public String getPanLocation() {
      return panLocation;
    }

    public void setPanLocation(String panLocation) {
      this.panLocation = panLocation;
    }

    public String getTouchLocation1() {
      return touchLocation1;
    }

    public void setTouchLocation1(String touchLocation1) {
      this.touchLocation1 = touchLocation1;
    }

    public String getNumberOfTouches() {
      return numberOfTouches;
    }

    public void setNumberOfTouches(String numberOfTouches) {
      this.numberOfTouches = numberOfTouches;
    }

    public String getTouchLocation0() {
      return touchLocation0;
    }

    public void setTouchLocation0(String touchLocation0) {
      this.touchLocation0 = touchLocation0;
    }


    String panLocation;
    String touchLocation1;
    String numberOfTouches;
    String touchLocation0;
  }

  /**
   * Holds a swipe's location, touch count and two touch locations as string bean properties.
   */
  static class SwipeParams {
    public String getSwipeLocation() {
      return swipeLocation;
    }

    public void setSwipeLocation(String swipeLocation) {
      this.swipeLocation = swipeLocation;
    }

    public String getTouchLocation1() {
      return touchLocation1;
    }

    public void setTouchLocation1(String touchLocation1) {
      this.touchLocation1 = touchLocation1;
    }

    public String getNumberOfTouches() {
      return numberOfTouches;
    }

    public void setNumberOfTouches(String numberOfTouches) {
      this.numberOfTouches = numberOfTouches;
    }

    public String getTouchLocation0() {
      return touchLocation0;
    }

    public void setTouchLocation0(String touchLocation0) {
      this.touchLocation0 = touchLocation0;
    }


    String swipeLocation;
    String touchLocation1;
    String numberOfTouches;
    String touchLocation0;
  }

  /**
   * Fills bounds with the view's screen x, y, width and height, in that order, so the array needs
   * at least four slots. A null element or view leaves the array untouched.
   */
  public static void getViewBounds(String locatorString, int[] bounds) throws Exception {
    TTNativeElement element = findElement(locatorString);
    if (element != null && element.getView() != null) {
      View view = element.getView();

      int[] loc = new int[2];
      view.getLocationOnScreen(loc);

      bounds[0] = loc[0];
      bounds[1] = loc[1];
      bounds[2] = view.getWidth();
      bounds[3] = view.getHeight();
    }
  }

  /**
   * Static form of the frame screenshot without the TouchTestApi hooks. It returns null and logs,
   * instead of throwing, when a frame locator has other than four parts or when neither a frame
   * locator nor frameViews mode applies. "frame={5,5,100,50}" captures 100 by 50 at 5,5.
   */
  public static String getScreenshotWithBounds(String locatorString, String frameMode) throws Exception {
    int[] bounds = new int[4];
    boolean inputValid = false;

    // Check if a frame locator was passed in. If so, obtain bounds for the frame.
    if (locatorString.startsWith("frame=")) {
      String temp = locatorString.replaceAll("frame=", "").replace("{", "").replace("}", "");
      String[] frameBounds = temp.split(",");
      if (frameBounds.length == bounds.length) {
        for (int i = 0; i < bounds.length; i++) {
          bounds[i] = Integer.parseInt(frameBounds[i]);
        }
        inputValid = true;
      }
    } else if (frameMode.equals("frameViews")) {
      getViewBounds(locatorString, bounds);
      inputValid = true;
    }

    String result = null;

    if (inputValid) {
      result = TTScreenShot.screenshot(bounds[0], bounds[1], bounds[2], bounds[3]);
    } else {
      TTLog.log("Invalid frame detected for locator: " + locatorString);
    }

    return result;
  }



  // ---------------------------------------------------------------------------
  // TTNativeElement QUERY METHODS
  // ---------------------------------------------------------------------------

  public static List<TTNativeElement> findAllElements(String locatorString) throws Exception {
    // Returns every match without waiting, and throws ElementNotFound when none match.
    return findElements(locatorString, false);
  }

  /**
   * Find a single element corresponding to the locator string.
   *
   * @param locatorString The element selector with extended XPath syntax
   *
   * @return the matching <tt>TTNativeElement</tt>, if found, otherwise <tt>null</tt>
   *
   * @throws Exception if an error occurs
   */
  public static TTNativeElement findElement(String locatorString) throws Exception {
    // For a plain locator, or an XPath that selects no nodes, findElements throws ElementNotFound
    // instead of returning an empty list. The null branch is therefore reached only when an
    // XPath's nodes map back to no elements.
    List<TTNativeElement> nativeElements = findElements(locatorString, true);

    return (nativeElements.size() == 0) ? null : nativeElements.get(0);
  }

  /**
   * Find all elements corresponding to the locator string.
   *
   * @param locatorString The element selector with extended XPath syntax
   * @param single Only return the first match if true
   *
   * @return one or more matching <tt>TTNativeElement</tt> objects
   *
   * @throws Exception if an error occurs or no element matches
   */
  public static List<TTNativeElement> findElements(String locatorString, boolean single) throws Exception {
    // Every search from here starts at the root element of the display.
    return findElements(locatorString, single, TTNativeElement.rootElement());
  }

  /**
   * Find all elements corresponding to the locator string.
   *
   * @param locatorString The element selector with extended XPath syntax
   * @param single Only return the first match if true
   * @param startElement The element to begin performing the search
   *
   * @return one or more matching <tt>TTNativeElement</tt> objects
   *
   * @throws Exception if an error occurs or no element matches
   */
  public static List<TTNativeElement> findElements(String locatorString, boolean single,
      TTNativeElement startElement) throws Exception {
    // An absolute locator is evaluated as XPath over the start element's XML hierarchy. Each
    // matched node's __internal_xpath_id__ attribute is then turned back into an "xpath=" query on
    // the start element to get the real element. Other locators run their parsed queries on the
    // start element.
    List<TTNativeElement> elements = new ArrayList<TTNativeElement>();

    Collection<TTNativeElement> startElements = new ArrayList<TTNativeElement>();
    // With a null start element the start list is empty, so a relative search finds nothing and
    // throws ElementNotFound.
    if (startElement != null) {
      startElements.add(startElement);
    }

    ParsedLocator locator = ParsedLocator.parse(locatorString);
    if (locator.isAbsolute()) {
      try {
        // Get the XML hierarchy and evaluate the XPath against it.
        String xml = startElement.getInternalXmlHierarchy();

        // Evaluated with the standard javax.xml.xpath API against a fresh parse of the XML string
        // on every call.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
            .evaluate(locatorString, new InputSource(new StringReader(xml)), XPathConstants.NODESET);

        if (nodes == null || nodes.getLength() <= 0) {
          throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound",
                                             locatorString);
        }

        // Single mode maps only the first node of the list; otherwise every node is mapped, and
        // one node may add several elements.
        int listSize = (single) ? 1 : nodes.getLength();

        for (int ii = 0; ii < listSize; ++ii) {
          List<TTNativeElement> nativeElements = startElement.findAllElements(ParsedLocator
                                                       .parse("xpath=" +
                                                         nodes.item(ii).getAttributes()
                                                           .getNamedItem("__internal_xpath_id__").getNodeValue()));
          if (!nativeElements.isEmpty()) {
            elements.addAll(nativeElements);
          }
        }
      } finally {
        // The driver's XPath ids are reset after every absolute lookup, whether it succeeded or
        // threw.
        TouchTestDriver.getInstance().resetXPathIds();
      }
    } else {
      // Perform the search on the start elements.
      for (TTNativeElement startEl : startElements) {
        // A locator with no queries is reported as InvalidLocator, but only when there is a start
        // element to search.
        if (locator.getQueries().isEmpty()) {
          TTLog.log("Returning invalid locator error.");
          throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", locatorString);
        } else if (single) {
          // Find a single element.
          TTNativeElement matchElement = startEl.findElement(locator);
          // In single mode the search stops at the first start element that yields a match.
          if (matchElement != null) {
            elements.add(matchElement);
            break;
          }
        } else {
          Collection<TTNativeElement> matchElements = startEl.findAllElements(locator);
          elements.addAll(matchElements);
        }
      }

      // Check to see if any elements matched the selector string.
      if (elements.size() == 0) {
        throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locatorString);
      }
    }

    return elements;
  }

  /**
   * Find a count of all elements corresponding to the locator string.
   *
   * @param locatorString The element selector with extended XPath syntax
   *
   * @return a count of all matching <tt>TTNativeElement</tt> objects, if found, otherwise 0
   *
   * @throws Exception if an error occurs
   */
  public static int findElementCount(String locatorString) throws Exception {
    int count = 0;

    TTNativeElement rootElement = TTNativeElement.rootElement();
    if (rootElement != null) {
      // A missing root element gives a count of 0 instead of an error.
      count = rootElement.findElementCount(locatorString);
    }

    return count;
  }

  /**
   * Convenience method used to fetch the XML hierarchy.
   *
   * @param propsCsv A CSV list of property names
   * @param element often nil
   *
   *
   * @return the XML representation of the 'root' element
   *
   * @throws Exception if an error occurs
   */
  private static String getHierarchyXml(String propsCsv, TTNativeElement element) throws Exception {
    String hierarchyXml = null;

    List<String> properties = new ArrayList<String>();

    // arg2 is a comma list with optional spaces around the commas: "text, alpha ,tag" gives text,
    // alpha and tag. A null, empty or blank list gives no properties.
    if (propsCsv != null && propsCsv.trim().length()>0) {
      properties = Arrays.asList(propsCsv.split("\\s*,\\s*"));
    }

    if (element != null) {
      hierarchyXml = element.getXmlHierarchy(properties);
    } else {
      // Obtain an XML serializer to build a custom XML hierarchy.
      XmlSerializer serializer = Xml.newSerializer();
      StringWriter writer = new StringWriter();
      // The serializer writes into a StringWriter, and the document is declared as UTF-8 and
      // standalone.
      serializer.setOutput(writer);

      // Start building the document with the start document tag.
      serializer.startDocument("UTF-8", true);

      // Without an element, the root element's hierarchy is wrapped in a single XmlHierarchy tag.
      serializer.startTag("", "XmlHierarchy");

      // Get the root element of the display.
      TTNativeElement rootElement = TTNativeElement.rootElement();
      rootElement.writeXmlHierarchy(serializer, properties);

      serializer.endTag("", "XmlHierarchy");

      serializer.endDocument();
      hierarchyXml = writer.toString();
    }

    return hierarchyXml;
  }

  private static TTNativeWebViewElement refreshWebView(final TTNativeWebViewElement element) throws Exception {
    // Posts a reload of the element's web view to the UI thread and returns the same element.
    TouchTestHelper.runOnUiThread(new TTWebViewReload(element));

    return element;
  }

  /**
   * Record the existence of an error.
   *
   * @param target the target for the failure data
   * @param error the text describing the error
   * @param failureAction the action to be performed
   * @param totalErrorCount the total error count
   * @param fatalErrorCount the fatal error count (incremented if not record-only)
   */
  private void recordError(Map<String, Object> target, String error, String failureAction,
      IntHolder totalErrorCount, IntHolder fatalErrorCount) {
    // Only the exact string "record-only" is non-fatal; null or any other action counts as fatal.
    // A second error on the same target replaces the earlier "error" entry, but both are counted.
    boolean isFatalError = (failureAction == null ||
        !failureAction.equals("record-only"));

    // Build the failure data.
    Map<String, String> failure = new HashMap<String, String>();
    failure.put("fatal", Boolean.toString(isFatalError));
    failure.put("message", error);

    // Record the failure data.
    target.put("error", failure);

    // Update error counts.
    ++totalErrorCount.value;
    if (isFatalError) {
      ++fatalErrorCount.value;
    }
  }

  private String getElementText(TTNativeElement nativeElement) {
    return nativeElement.getText();
  }

  /**
   * Simple <tt>int</tt> holder.
   */
  static final class IntHolder {
    /**
     * Starts at 0 and is raised only by recordError; handleTask reports its final value as a
     * string.
     */
    public int value;

    private IntHolder() { }
  }
}
