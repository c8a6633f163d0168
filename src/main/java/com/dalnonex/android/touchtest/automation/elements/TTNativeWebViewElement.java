/*
 * Wraps an Android WebView so test automation can drive and inspect the page it shows. Actions
 * take one of three routes: touches located through TTWebToucher and played as motion events, key
 * presses through TTAutomation, or JSON action maps handed to the JavaScript evaluator. Queries
 * are JSON command maps whose evaluator reply is decoded into a string and then, for checks, into
 * a boolean. Select boxes are handled natively: a tap opens a popup dialog, which is then searched
 * and tapped like any native view. Many steps sleep for the task handler's wait interval
 * afterwards so the page can catch up.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalnonex.lib.json.JsonMapper;
import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.motionjson.MotionEventJson;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.TTWebToucher;
import com.dalnonex.android.touchtest.locator.ParsedLocator;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.io.EOFException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unchecked suppression covers the raw Map types used in webClick and the Map.class decode in
 * performOutput.
 */
@SuppressWarnings("unchecked")
public class TTNativeWebViewElement extends TTNativeElement
{
	
	/**
	 * Accepts only a WebView, which getView relies on when it narrows the stored view back to
	 * WebView.
	 */
	protected TTNativeWebViewElement(WebView view, boolean floating)
	{
		super(view, floating);
	}
	
	public boolean isReady()
	{
		// Both values come back from JavaScript as strings; ready means the recording script set
		// ttr_initialized to true and readyState reads "complete".
		String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String documentReadyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("TouchTest recording initialized? " +initialized+ "; document ready state? " +documentReadyState);
		
		// Boolean.valueOf ignores case and yields false for null or any text but "true", so an
		// unset flag counts as not initialized.
		boolean bInitialized = Boolean.valueOf(initialized);
		boolean bCompleted = ("complete".equalsIgnoreCase(documentReadyState)) ? true : false;
		boolean webViewReady = (bInitialized && bCompleted) ? true : false;
		TTLog.debug("WebView is ready? " +webViewReady);
		
		return webViewReady;
	}
	
	public boolean isInteractive()
	{
		// Same probe as isReady, but only readyState "interactive" passes, so isReady and
		// isInteractive can never both be true for the same pair of readings.
		String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String documentReadyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("TouchTest recording initialized? " +initialized+ "; document ready state? " +documentReadyState);
		
		boolean bInitialized = Boolean.valueOf(initialized);
		boolean bInteractive = ("interactive".equalsIgnoreCase(documentReadyState)) ? true : false;
		boolean webViewInteractive = (bInitialized && bInteractive) ? true : false;
		TTLog.debug("WebView is interactive? " +webViewInteractive);
		
		return webViewInteractive;
	}
	
	public boolean needsJSReload()
	{
		String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String documentReadyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("TouchTest recording initialized? " +initialized+ "; document ready state? " +documentReadyState);
		
		// True only when the flag variable reads "undefined" while the document is "complete",
		// that is, a fully loaded page without the recording script's variable.
		boolean bInitialized = ("undefined".equalsIgnoreCase(initialized)) ? true : false;
		boolean bCompleted = ("complete".equalsIgnoreCase(documentReadyState)) ? true : false;
		boolean needsJSReload = (bInitialized && bCompleted) ? true : false;
		TTLog.debug("WebView needs to realod its scripts? " +needsJSReload);
		
		return needsJSReload;
	}

	@Override
	public WebView getView()
	{
		// The cast holds because the constructor only takes a WebView.
		return (WebView) super.getView();
	}

	// WebTest actions

	public void webOpen(final String url) throws Exception
	{
		// WebView methods belong on the UI thread, so the load is posted there instead of running
		// on the calling thread.
		TouchTestHelper.runOnUiThread(new Runnable() {
			public void run()
			{
				getView().loadUrl(url);
			}
		});
	}

	public String webClick(String locator, Map options) throws Exception
	{
		// -1 marks "no offset" and is passed on unchanged to TTWebToucher when tapOffset is
		// missing or invalid.
		int xOffset = -1;
		int yOffset = -1;
		int clickCount = 1;
		
		if (options != null) {
			String optionOffset = (String)options.get("tapOffset");
			if (optionOffset != null && optionOffset.contains(",")) {
				try {
					// For "10,20" the offsets become 10 and 20; for "10," the split yields one
					// element, so xOffset becomes 10, the index fails, and yOffset stays -1.
					String xAndY[] = optionOffset.split(",");
					xOffset = Integer.valueOf(xAndY[0]);
					yOffset = Integer.valueOf(xAndY[1]);
				} catch (Exception e) {
					TTLog.log("Invalid offset, must be x,y : " + optionOffset);
				}
			}
			// tapCount arrives as a string; a value that does not parse keeps the default single
			// tap.
			String count = (String)options.get("tapCount");
			if (count != null) {
				try {
					clickCount = Integer.parseInt(count);
				} catch (Exception e) {
					TTLog.log("tapCount parsing error (" + count + "), taking 1");
				}
			}
		}
		
		return TTWebToucher.webTap(getView(), locator, xOffset, yOffset, clickCount);
	}
	
	public void webPan(String xPath, String options, String xmlVelocity) throws Exception
	{
		// Here options is a bare "x,y" string, not a map; a parse failure leaves -1 in whichever
		// value was not reached.
		float xOffset = -1;
		float yOffset = -1;
		if (options != null) {
			try {
				String xAndY[] = options.split(",");
				xOffset = Float.parseFloat(xAndY[0]);
				yOffset = Float.parseFloat(xAndY[1]);
			} catch (Exception e) {
				TTLog.log("Invalid offset, must be x,y : " + options);
			}
		}

		// check if a velocity is provided:
		if (xmlVelocity != null && xmlVelocity.startsWith("[[[")) { // that's a clear indication that it's not just a string option like 'scrollFromTop'.
			// A velocity string starting with "[[[" sends the raw offsets and velocity to
			// TTWebToucher; otherwise control falls through to panWithScale, which treats the
			// offsets as factors.
			TTWebToucher.webPan(getView(), xPath, xOffset, yOffset, xmlVelocity);
			return;
		}
		
		// no velocity, so interpret the offsets as a scroll, with a specific velocity
		this.panWithScale(xPath, xOffset, yOffset);
	}
	
	// Pans from the element's location by the given offsets, scaled to the screenshot scaling
	private void panWithScale(String xPath, final float xScale, final float yScale) throws Exception {
		// The pan starts at the element's location as resolved by JavaScript, with -1,-1 meaning
		// no extra offset.
		PointF tappedPoint = TTWebToucher.getViewLocationFromJS(getView(), xPath, -1, -1).point;

		// The holder lets the UI-thread runnable hand the screenshot scaling back to this thread,
		// where it is read just below.
		final TTAbstractScreenShot.TTResultHolder outScaling = new TTAbstractScreenShot.TTResultHolder();
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run()
            {
				outScaling.floatValue = TTNativeElement.getScreenshotScaling();
            }
        });
		// With scaling 2.0, factors 100 and -50 become a 200 pixel by -100 pixel pan; the default
		// -1 becomes -2.
		float xOffset = xScale * outScaling.floatValue;
		float yOffset = yScale * outScaling.floatValue;

		// The pan events are built from the start point and scaled deltas and replayed through the
		// inherited playMotionEvents.
		MotionEvent[] events = MotionEventJson.createPan(tappedPoint.x, tappedPoint.y, xOffset, yOffset, 10, 20L);
		playMotionEvents(events);
		
	}
	
	public void webDoubleClick(String locator) throws Exception
	{
		int clickCount = 2;
		// A double click is the same tap path with a tap count of 2.
		TTWebToucher.webTap(getView(), locator, clickCount);
	}
	
	public void webType(String locator, String value) throws Exception
	{
		// Tapping first gives the field focus so the later key presses reach it.
		TTWebToucher.webTap(getView(), locator, 1);
		
		// Clear the field before typing
		setInputValue(locator, "");
		// The pause lets the cleared value settle before keys arrive.
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		
		TTAutomation.keyPress(value);

		// An empty value never triggers the fallback; otherwise, if the field still reads empty
		// after typing, the value is set by a JavaScript "type" action.
		if ((value.length() > 0) && getInputValue(locator).isEmpty()) {
			// The key presses did not set the input value, so set it through JavaScript
			performAction(buildActionMapWithArg("type", locator, value));
			Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		}
	}
	
	public void webTypePassword(String locator, String value) throws Exception
	{
		// Same sequence as webType: tap, clear, pause, key presses, then the JavaScript fallback
		// when the field stays empty.
		TTWebToucher.webTap(getView(), locator, 1);
		
		// Clear the field before typing
		setInputValue(locator, "");
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		
		TTAutomation.keyPress(value);

		if ((value.length() > 0) && getInputValue(locator).isEmpty()) {
			// The key presses did not set the input value, so set it through JavaScript
			performAction(buildActionMapWithArg("type", locator, value));
			Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		}
	}
	
	public void webSelectFrame(String locator) throws Exception
	{
		// Sent as a "selectFrame" action with the locator as arg1 and an empty arg2.
		performAction(buildActionMap("selectFrame", locator));
	}
	
	public void webDragAndDrop(String arg1, String arg2) throws Exception
	{
		// The two arguments become arg1 and arg2 of a "dragAndDrop" action.
		performAction(buildActionMapWithArg("dragAndDrop", arg1, arg2));
	}
	
	public void webDragAndDropToObject(String arg1, String arg2) throws Exception
	{
		// Builds the same "dragAndDrop" action map as webDragAndDrop.
		performAction(buildActionMapWithArg("dragAndDrop", arg1, arg2));
	}
	
	public void webRunScript(String arg1) throws Exception
	{
		// The script text travels as arg1; performAction returns nothing, so no script result
		// comes back.
		Map actionMap = buildActionMap("runScript", arg1);
		performAction(actionMap);
	}
	
	public void webScroll(String arg1, String arg2, String arg3) throws Exception
	{
		// The only action that carries three params, arg1 to arg3.
		performAction(buildActionMapWithArgs("scroll", arg1, arg2, arg3));
	}

	public void webSelect(String xpath, String option) throws Exception
	{
		TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
		// An already open popup is used as-is; only when none is shown is the select tapped and
		// the popup awaited.
		if (currentActivity.getPopup() == null) {
			TTWebToucher.webTap(getView(), xpath, 1.0F, 1.0F, 1);
			waitForPopup();
			// The current activity is read again after waiting, since the popup is looked up on
			// the state at that moment.
			currentActivity = TTActivityManager.getInstance().getCurrentActivity();
		}

		TTNativeElement element = TTNativeElement.elementWithView(currentActivity.getPopup(), false);

		// Locators written with "label=" are rewritten for native lookup, so "label=Red" becomes
		// "text=Red".
		TTNativeElement result = element.findElement(ParsedLocator.parse(option.replace("label=", "text=")));
		if (result == null) {
			// Covers options that exist in a list but are scrolled out of view.
			result = findElementInListView(option.replace("label=", "text="), element);
		}
		if (result == null) {
			// Raised only when neither the direct lookup nor the list scroll found the option.
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound",option);
		}
		result.tapWithOptions(new HashMap());

		// If the popup is still shown, dismiss it with its Done button
		if (TTActivityManager.getInstance().getCurrentActivity().getPopup() != null) {
			// The Done button is searched inside the same popup element that held the option.
			TTNativeElement done = element.findElement(ParsedLocator.parse("text=Done"));
			if (done != null) {
				done.tapWithOptions(new HashMap());
			}
		}
	}

	/** Scrolls the first list view found inside the dialog until the option
	 * is visible, then looks the option up again. */
	private TTNativeElement findElementInListView(String option, TTNativeElement dialog) throws Exception {
		TTNativeElement res = null;
		// A view that is not a ViewGroup has no children that could hold a list.
		if (!(dialog.getView() instanceof ViewGroup)) {
			return res;
		}
		ListView listView = findListView((ViewGroup) dialog.getView());
		if (listView != null) {
			TTNativeElement wrappedListView = TTNativeElement.elementWithView(listView, false);
			// Scrolls from the top of the list until the option is visible, then the dialog is
			// searched again.
			wrappedListView.scrollToVisible(option, "scrollFromTop");
			res = dialog.findElement(ParsedLocator.parse(option));
		}
		return res;
	}

	/**
	 * Depth-first search in child order: a child that is a ListView is returned at once, otherwise
	 * each ViewGroup child is searched fully before its later siblings.
	 */
	private ListView findListView(ViewGroup viewGroup) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (viewGroup.getChildAt(i) instanceof ListView) {
				return (ListView) viewGroup.getChildAt(i);
			} else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
				ListView listView = findListView((ViewGroup) viewGroup.getChildAt(i));
				if (listView != null) {
					return listView;
				}
			}
		}
		return null;
	}

	/**
	 * Polls every wait interval; returns true once a popup exists and false when the task
	 * handler's wait timeout elapses first.
	 */
	private boolean waitForPopup() throws InterruptedException {
		long start = System.currentTimeMillis();
		while (TTActivityManager.getInstance().getCurrentActivity().getPopup() == null) {

			// The timeout is checked before sleeping, so a popup that is already present returns
			// true with no delay.
			if (System.currentTimeMillis() - start >= TTAutomationTaskHandler.getWaitTimeout()) {
				return false;
			}
			TTLog.log("waiting for webSelect popup dialog...");
			Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		}
		return true;
	}
	
	public void webTouchUp(String arg1) throws Exception
	{
		performAction(buildActionMap("touchUp", arg1));
	}
	
	private void performAction(Map<String, Object> actionMap) throws Exception
	{
		// The action map is serialized to JSON once for the log and again for the evaluator.
		TTLog.log("JANE TTNativeWebViewElement.performAction: " +new JsonMapper().toJson(actionMap));
		
		// This method does not return a value
		TTAUTJavaScriptEvaluator.getInstance().performAction(getView(), new JsonMapper().toJson(actionMap));
		
		// Every action is followed by a fixed wait so the page can react before the next step.
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
	}
	
	private void performOutput(Map<String, Object> map) throws Exception
	{
		// Only the "output" entry is sent to the evaluator; the same map receives the decoded
		// answer under "return".
		TTLog.log("TTNativeWebViewElement.performOutput: " +new JsonMapper().toJson(map.get("output")));
		
		String result = TTAUTJavaScriptEvaluator.getInstance().getOutput(getView(), new JsonMapper().toJson(map.get("output")));
		TTLog.log("TTNativeWebViewElement.performOutput, result: " +result);
		
		try
		{
			// JSON parsing will throw a JSONException in case of non json response.
			new JSONObject(result);
			
			try
			{
				// An EOFException while decoding means the web view is not loaded yet
				Map<String, Object> resultMap =  new JsonMapper().fromJson(result, Map.class);
				// A missing or null "value" field is stored as an empty string.
				Object resultValue = resultMap != null && resultMap.get("value") != null ? resultMap.get("value") : null;
				String resultString = resultValue != null ? resultValue.toString() : null;
				
				if (TTLog.s_debug)
				{
					TTLog.debug("TTNativeWebViewElement.performOutput: output put into the dictionary: " + resultString);
				}
				
				map.put("return", resultString != null ? resultString : "" );
			}
			catch (EOFException ex)
			{
				TTLog.log("TTNativeWebViewElement.performOutput not ready (" +new JsonMapper().toJson(map.get("output")) + "), result: " + ex);
				// Turning the decode failure into WebViewNotLoaded lets runCheckCommand report
				// false instead of failing.
				throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
			}
		}
		catch (JSONException exception)
		{
			// It is not a JSON response, just an object, safely use this
			if (TTLog.s_debug)
			{
				TTLog.debug("TTNativeWebViewElement.performOutput: output put into the dictionary: " + result);
			}
			
			// A reply that is not JSON is stored unchanged.
			map.put("return", result);
		}
	}
	
	private Map<String, Object> buildActionMap(String name, String arg1)
	{
		// Single-argument actions send an empty arg2.
		return buildActionMapWithArg(name, arg1, "");
	}
	
	private Map<String, Object> buildActionMapWithArg(String name, String arg1, String arg2)
	{
		// Produces {"name": name, "data": {"params": {"arg1": ..., "arg2": ...}}}, the shape
		// performAction sends.
		Map <String, Object> params = new HashMap<String, Object>();
		params.put("arg1", arg1);
		params.put("arg2", arg2);
		
		Map <String, Object> data = new HashMap<String, Object>();
		data.put("params", params);
		
		Map <String, Object> actionMap = new HashMap<String, Object>();
		actionMap.put("name", name);
		actionMap.put("data", data);
		return actionMap;
	}
	
	private Map<String, Object> buildActionMapWithArgs(String name, String arg1, String arg2, String arg3)
	{
		Map <String, Object> params = new HashMap<String, Object>();
		params.put("arg1", arg1);
		params.put("arg2", arg2);
		params.put("arg3", arg3);
		
		
		Map <String, Object> data = new HashMap<String, Object>();
		data.put("params", params);
		
		Map <String, Object> actionMap = new HashMap<String, Object>();
		actionMap.put("name", name);
		actionMap.put("data", data);
		return actionMap;
	}

	private Map<String, Object> buildCommandMap(String command)
	{
		// Commands with no argument send empty strings for both arg1 and arg2.
		return buildCommandMapWithArg(command, "");
	}

	private Map<String, Object> buildCommandMapWithArg(String command, String arg1)
	{
		// Command maps have no "data" level: {"command": command, "params": {"arg1": ..., "arg2":
		// ""}}.
		Map <String, Object> params = new HashMap<String, Object>();
		params.put("arg1", arg1);
		params.put("arg2", "");

		Map <String, Object> actionMap = new HashMap<String, Object>();
		actionMap.put("command", command);
		actionMap.put("params", params);
		return actionMap;
	}

	// WebTest validations

	public boolean isElementChecked(String arg1) throws Exception
	{
		// Each check sends one "output-" command with a single argument and reads the reply as a
		// boolean.
		return runCheckCommand("output-elementChecked", new String[] {arg1});
	}

	public boolean isElementPresent(String arg1) throws Exception
	{
		return runCheckCommand("output-elementPresent", new String[] {arg1});
	}

	public boolean isElementVisible(String arg1) throws Exception
	{
		return runCheckCommand("output-elementVisible", new String[] {arg1});
	}

	public boolean isElementReadyForAction(String arg1) throws Exception
	{
		return runCheckCommand("output-elementReadyForAction", new String[] {arg1});
	}
	
	public boolean isTextPresent(String arg1) throws Exception
	{
		return runCheckCommand("output-textPresent", new String[] {arg1});
	}
	
	// WebTest accessors
	
	public String getHtmlSource() throws Exception
	{
		// Zero-argument commands go through buildCommandMap.
		return runOutputCommand("output-htmlSource");
	}
	
	public void setInputValue(String locator, String value) throws Exception
	{
		// The value is URL-encoded as UTF-8 before reaching the evaluator, so "a b" is sent as
		// "a+b"; clearing sends an empty string.
		String encodedValue = URLEncoder.encode(value, "UTF-8");
		TTAUTJavaScriptEvaluator.getInstance().setInputValue(getView(), locator, encodedValue);
	}
	
	public String getInputValue(String arg1) throws Exception
	{
		return runOutputCommand("output-inputValue", new String[] {arg1});
	}
	
	public String getElementText(String arg1) throws Exception
	{
		return runOutputCommand("output-elementText", new String[] {arg1});
	}
	
	public String getAlert() throws Exception
	{
		return runOutputCommand("output-alert");
	}
	
	public String getConfirmation() throws Exception
	{
		return runOutputCommand("output-confirmation");
	}
	
	public String getPrompt() throws Exception
	{
		return runOutputCommand("output-prompt");
	}
	
	public String getBodyText() throws Exception
	{
		return runOutputCommand("output-bodyText");
	}
	
	public String getCookies() throws Exception
	{
		return runOutputCommand("output-cookie");
	}
	
	public String getCookieByName(String arg1) throws Exception
	{
		return runOutputCommand("output-cookieByName", new String[] {arg1});
	}
	
	public Object getEval(String arg1) throws Exception
	{
		// Typed as Object, but the value is the same string every output command returns.
		return runOutputCommand("output-eval", new String[] {arg1});
	}
	
	public String getInnerHTML(String arg1) throws Exception
	{
		return runOutputCommand("output-innerHTML", new String[] {arg1});
	}
	
	public String getLocation() throws Exception
	{
		return runOutputCommand("output-location");
	}
	
	public String getTitle() throws Exception
	{
		return runOutputCommand("output-title");
	}
	
	public String getXpathCount(String arg1) throws Exception
	{
		return runOutputCommand("output-xpathCount", new String[] {arg1});
	}
	
	public String getAllElementText(String arg1) throws Exception
	{
		return runOutputCommand("output-allElementText", new String[] {arg1});
	}
	
	public String getAllAttributeValue(String arg1) throws Exception
	{
		return runOutputCommand("output-allAttributeValue", new String[] {arg1});
	}
	
	public String getAttributeValue(String arg1) throws Exception
	{
		return runOutputCommand("output-attributeValue", new String[] {arg1});
	}
	
	private boolean runCheckCommand(String command, String... args) throws Exception
	{
		boolean bReturn = false;
		try
		{
			// Any reply other than "true", ignoring case, counts as false.
			bReturn = runOutputCommand(command, args).equalsIgnoreCase("true");
		}
		catch (TouchTestDriverException ex)
		{
			// A page that has not loaded reads as false; every other driver exception is passed
			// up.
			if ("TouchTestDriverException.WebViewNotLoaded" == ex.getMessageID())
			{
				// Normal error meaning not ready / page not loaded
				bReturn = false;
			}
			else
			{
				throw ex;
			}
		}

		return bReturn;
	}

	//Generic accessors
	public String getAccessorOutput(String command, String arg1) throws Exception
	{
		// Pass-through for a caller-chosen command that takes one argument.
		return runOutputCommand(command, new String[] {arg1});
	}
	
	private String runOutputCommand(String command, String... args) throws Exception
	{
		Map <String, Object> result = new HashMap <String, Object>();
		Map<String, Object> commandMap = null;

		// Only zero or one argument is supported; any other count leaves commandMap null.
		if (args.length == 1) {
			commandMap = buildCommandMapWithArg(command, args[0]);
		} else if (args.length == 0) {
			commandMap = buildCommandMap(command);
		}
			
		// In case an unsupported number of parameters is provided then throw exception
		if (commandMap == null) {
			TTLog.log( "The number of arguments passed (" + args.length + ") is not supported." );
			throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported");
		}

		result.put("output", commandMap);
		// After performOutput returns normally it has always put "return" into the map, which the
		// next line reads.
		performOutput(result);
		
		return result.get("return").toString();
	}
}
