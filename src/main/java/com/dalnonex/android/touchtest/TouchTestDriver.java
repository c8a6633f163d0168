/*
 * Keeps one process-wide driver that watches activity launches for URIs carrying the TouchTest
 * marker, parses the driver parameters after it and starts a test session from them.
 * beforeActivityCreate() and startSession() share the current activity, the parsed params, the
 * pending new intent and the sessionReused flag that isStaleSession() sets, so isStaleSession()
 * has to run before startSession() for a repeated session ID to skip rewriting preferences. A
 * started session binds TouchTestService, hands it a TTGetTasks built from the params, pushes the
 * activity on a stack and attaches the static orientation listener the first time. Weak-keyed maps
 * let the recorder tag views and windows with IDs, visits and flags without keeping them alive.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.decorview.HitTest;
import com.dalnonex.android.touchtest.recording.listener.TTOnOrientationChangedListener;
import com.dalnonex.android.touchtest.taskhandler.TTGetTasks;
import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorNativeActions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

public class TouchTestDriver extends TouchTestWebDriver
{
	/**
	 * Preference file and keys that keep the last session ID and an activity class name to
	 * relaunch, surviving beyond this process.
	 */
	public static final String TTD_SHARED_PREFERENCES = "TouchTestDriver_Preferences";
	public static final String TTD_SHARED_PREFERENCE_SESSION_ID = "_TTD_SessionID_";
	public static final String TTD_SHARED_PREFERENCE_LAST_ACTIVITY = "_TTD_LastActivity_";
	
	/**
	 * Must equal the Version launch parameter; any other value, or none, fails the check in
	 * startSession().
	 */
	private static final String driverVersion = "51";
	// Marker that precedes the driver parameters in a TouchTest aware URI
	private static final String uriMarker = "??TTD?";

	/**
	 * Static, so only the first session in the process creates it and every later session keeps
	 * it.
	 */
	private static TTOnOrientationChangedListener orientationListener;
	
	private TouchTestApi touchTestApi;
	private boolean initialized;
	private final Object initLock = new Object();
	/**
	 * Uptime in milliseconds at the first initDriver() call; it stays 0 before that.
	 */
	private long initTimestamp;
	
	// Set when isStaleSession() finds that the stored session ID matches the new one;
	// the stored session ID is then not written again in startSession().
	private boolean sessionReused = false;
	/**
	 * Set once startSession() gets past the version check; only setSessionStarted() clears it
	 * again.
	 */
	private boolean sessionStarted = false;

	/**
	 * Null unless the latest marked launch failed the version check for a non-recording task; each
	 * such launch clears it first.
	 */
	private Map<String,Object> openAppResponseData = null;

	// stores the information about objects on current screen and their relationship to activities
	private Map<Activity,Uri> activityUris = new WeakHashMap<Activity,Uri>();
	/**
	 * Weak keys let activities and views be collected; values are the string true or an ID, and a
	 * missing key reads back as false or null.
	 */
	private Map<Activity,String> visitedActivities = new WeakHashMap<Activity,String>();
	private Map<View,String> visitedViews = new WeakHashMap<View,String>();
	private Map<View,String> suspendedViews = new WeakHashMap<View,String>();
	private Map<View,String> touchTestIds = new WeakHashMap<View,String>();
	private Map<View, String> xPathIds = new WeakHashMap<View, String>();
	private Map<Window,Integer> windowFlags = new WeakHashMap<Window, Integer>();
	
	/**
	 * Next number handed out by getNextXPathId(); resetXPathIds() sets it back to 1.
	 */
	private int xPathCounter = 1;
	private Object mapLock = new Object();

	/**
	 * Stays -1 until setLastActionDownTime() is called.
	 */
	private long lastActionDownTime = -1;
	
	// Activities launched without a URI ("tagged"); an activity is removed once a session is started for it,
	// and forgotten once nothing else holds it.
	private Collection<Activity> taggedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
	/**
	 * Each started session pushes its activity here; popActivity() mirrors the new top into
	 * activity.
	 */
	private Stack<Activity> activityStack = new Stack<Activity>();
	/**
	 * Latest intent passed to setNewIntent(); its URI is used by beforeActivityCreate() when the
	 * activity's own intent has none, and by startSession() when it carries the marker.
	 */
	protected Intent newIntent;
	private View keyboardOwner;
	private boolean capsLockOn;
	
	
	/**
	 * Private, so getInstance() is the only way to obtain the driver.
	 */
	private TouchTestDriver()
	{
	}

	/**
	 * The instance is built when getInstance() first loads this class, which the JVM does once and
	 * thread-safely.
	 */
	private static class LazyHolder
	{
		private static final TouchTestDriver instance = new TouchTestDriver();
	}

	public static TouchTestDriver getInstance()
	{
		return LazyHolder.instance;
	}

	public void setTouchTestApi(TouchTestApi ttApi)
	{
		this.touchTestApi = ttApi;
	}

	public TouchTestApi getTouchTestApi()
	{
		return this.touchTestApi;
	}
	
		
	public Activity getActivity() {
		return activity;
	}
	
	public long getInitTimestamp() {
		return this.initTimestamp;
	}
	
	/**
	 * True when a particular search-bar view class can be loaded, or when the current activity's
	 * class is exactly the given layout class; any exception while reading the current activity
	 * leaves that second test false.
	 */
	public static boolean isTitaniumApp()
	{
		boolean complexLayoutActivity = false;
		
		Class<View> clazz = TTClassHelper
			.getViewClassOrNull("ti.modules.titanium.ui.widget.searchbar.TiUISearchBar");

		
		// also check for complex layout
		Class<View> complexLayout =TTClassHelper
			.getViewClassOrNull("com.example.android.apis.DalnonexComplexLayout");
		try {
		if (null!=complexLayout){
			complexLayoutActivity= ((Object) TTActivityManager.getInstance().getCurrentActivity().getActivity().getClass() == complexLayout); // current activity is complex layout
			}
		} catch (Exception e) {
			
		}		
		return (null != clazz || complexLayoutActivity); // Titanium checks
	}
	
	/**
	 * Removes the top activity and makes the one below it current, or null once the stack is
	 * empty; an already empty stack makes pop() throw EmptyStackException.
	 */
	public Activity popActivity() {
		Activity current = activityStack.pop();
		activity = activityStack.isEmpty() ? null : activityStack.peek();
		TTLog.log("====> stack.pop:"+current+", peek:"+activity);
		return current;
	}
	
	/**
	 * Throws EmptyStackException when nothing has been pushed or every activity was popped.
	 */
	public Activity peekActivity() {
		return activityStack.peek();
	}
	
	public Map<String, String> getSessionSettings()
	{
		return this.params;
	}

	/**
	 * Stores the string true so isActivityVisited() can parse it; an unvisited activity gives
	 * null, which parses to false.
	 */
	private void markActivityVisit(Activity activity) 
	{
		visitedActivities.put(activity, Boolean.TRUE.toString());
	}
	
	public boolean isActivityVisited(Activity activity) 
	{
		return Boolean.parseBoolean(visitedActivities.get(activity));
	}
	
	public void markViewVisit(View view) 
	{
		visitedViews.put(view, Boolean.TRUE.toString());
	}
	
	public boolean isViewVisited(View view) 
	{
		return Boolean.parseBoolean(visitedViews.get(view));
	}

	/**
	 * Takes the URI from the activity's intent, falling back to the pending new intent, then sorts
	 * the launch into three cases: no URI tags the activity, a URI without the marker is only
	 * logged, and a marked URI is stored and its parameters parsed into params and label.
	 */
	public void beforeActivityCreate(Activity activity){
		Uri uri = activity.getIntent().getData();
		TTLog.log("beforeActivityCreate() activity:'" + activity + ", intent.getData(): " + (uri != null?uri.toString():"NULL"));
		if(uri == null && this.getNewIntent()!=null){
			uri = this.getNewIntent().getData();
			TTLog.log("beforeActivityCreate() grabbing intent from onNewIntent:'" + activity + ", intent.getData(): " + (uri != null?uri.toString():"NULL"));
		}
		
		if (uri == null) {
			TouchTestDriver.getInstance().addTaggedActivity(activity);
			TTLog.log("Activity " + activity + " launched without a URI.");
		} else if (!uri.toString().contains(uriMarker)) {
			TTLog.log("Activity " + activity + " launched without a TouchTest aware URI: " + uri);
		} else {
			TTLog.log("Storing URI " + uri + " for activity " + activity);
			
			synchronized (mapLock) {
				activityUris.put(activity, uri);
			}
			String query = uri.getQuery();
			// Keeps everything after the marker: a query of x=1??TTD?SessionID=42&Version=51 gives
			// SessionID=42&Version=51.
			String driverParamString = query.substring(query.indexOf(uriMarker) + uriMarker.length());
			TTLog.log("Driver param string: " + driverParamString);
			label = driverParamString;
			this.params = TouchTestHelper.getLaunchParams(driverParamString);
			
			// A new marked launch begins, so cached activity data is dropped.
			TTActivityManager.getInstance().ClearCaches();//change of activity cache flush
		}
		
		TTUncaughtExceptionHandler ttUncaughtExceptionHandler = new TTUncaughtExceptionHandler();
		// Installs a new handler on the calling thread on every call, replacing any earlier one.
		Thread.currentThread().setUncaughtExceptionHandler(ttUncaughtExceptionHandler);
	}
	
	public void initDriver(Context context)
	{
		// The lock and flag make the timestamp and touch-locator actions get set once, even when
		// several threads arrive together.
		synchronized (this.initLock)
		{
			if (!this.initialized)
			{
				this.initTimestamp = SystemClock.uptimeMillis();
				TTTouchLocator.setTouchLocatorActions(new TTTouchLocatorNativeActions());
				this.initialized = true;
			}
		}
	}

	/**
	 * Starts a session only for a marked URI, and only when the activity is not already current or
	 * the URI came from a new intent; it returns without a session when SessionID is missing or a
	 * recording task fails the version check.
	 */
	public void startSession(final Activity activity){
		TTLog.log("startSession(" + activity + ") <start>");
		
		Uri uri = activity.getIntent().getData();
		
		TTLog.log("startSession, uri ="+uri);
		
		boolean isUriFromNewIntent =false;
		if(this.getNewIntent()!=null){
			// A new intent replaces the activity's URI only when it carries the marker; otherwise
			// the activity's own data is kept and a warning logged.
			if(this.doesContainTouchTestDetails(this.getNewIntent())){
				uri = this.getNewIntent().getData();
				TTLog.log("startSession, getNewIntent().getData() ="+uri);
				isUriFromNewIntent = true;
			}else{
				TTLog.log("==================================================================");
				TTLog.log("WARNING: newIntent() is called with out any data.                 ");
				TTLog.log("             This could be caused by Hierarchy of activites       ");
				TTLog.log("             launching another or itself w/ new Intent()          ");
				TTLog.log("==================================================================");
			}
		}
		
		if (uri == null) {
			TouchTestDriver.getInstance().addTaggedActivity(activity);
		}
		else
		{
			markActivityVisit(activity);
		
			// Skips a repeat call for the current activity unless a marked new intent arrived;
			// setNewIntent() also clears activity, so the next call passes.
			if (activity != this.activity || isUriFromNewIntent)
			{
				if (uri.toString().contains(uriMarker))
				{
					TTLog.log("TouchTestDriver.startSession(uri=" + uri + ", activity=" + activity + ")");
					String query = uri.getQuery();
					String driverParamString = query.substring(query.indexOf(uriMarker) + uriMarker.length());
					
	
					TTLog.log("Driver param string: " + driverParamString);
					
					label = driverParamString;
					
					this.params = TouchTestHelper.getLaunchParams(driverParamString);
					String webDriverVersion = this.params.get("Version");
					String sessionId = this.params.get("SessionID");
					String task = this.params.get("Task");
	
					if(sessionId == null || sessionId.isEmpty())
					{
						TTLog.log("Uri is missing Session ID. TouchTestDriver session ends now.");
						return;
					}
					
					// When isStaleSession() found the same ID already stored, writing it again is
					// skipped.
					if(!sessionReused)
					{
						SharedPreferences preferences = activity.getSharedPreferences(TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
						SharedPreferences.Editor preferencesEditor = preferences.edit();
	                    
						preferencesEditor.putString(TTD_SHARED_PREFERENCE_SESSION_ID, sessionId);
						preferencesEditor.commit();
					}
					
					// A version mismatch error belongs to the launch that caused it.
					this.openAppResponseData = null;
					// The server's driver version must match this driver's version.
					if (webDriverVersion == null || webDriverVersion.isEmpty() || !TouchTestDriver.driverVersion.equals(webDriverVersion))
					{
						// Recording stops here with a dialog and no session; any other task
						// records an error response, which getOpenAppResponseData() then returns,
						// and goes on starting the session.
						if (TTGetTasks.TASK_TYPE_RECORDING.equalsIgnoreCase(task))
						{
							TTLog.log("Version " + webDriverVersion + " does not match expected (" + driverVersion + ").  Exiting.");
							
							// A failure to show the dialog is only logged.
							try {new AlertDialog.Builder(activity)
							.setTitle("App Update Required")
							.setMessage("This app needs to be re-built using the latest version of TouchTest Driver.")
							.create().show();}
							catch(Exception ex){
								TTLog.log("Failed to show alert.", ex);
							}
							return;
						}
						else {
							generateErrorResponseForVersionMismatch(webDriverVersion);
						}

					}
					
					TouchTestCache.getInstance().setSessionSettings(this.params);
					this.sessionStarted = true;
					
					// The activity now has a session, so isTagged() reports false for it.
					removeTaggedActivity(activity);
					
					if(TTGetTasks.TASK_TYPE_RECORDING.equalsIgnoreCase(task))
					{
						TTRecorder.initializeRecording();
					}
					
					// The binder starts these tasks only once the service connects, which happens
					// after bindService() returns.
					final TTGetTasks getTasksThread = new TTGetTasks(params);
					// Resets the shared shutdown flag that an earlier session may have left set.
					TTShutdownEvent.getSharedManager().setSystemShuttingDown(false);
					activity.bindService(new Intent(activity, TouchTestService.class), new ServiceConnection() {
						public void onServiceConnected(ComponentName className, IBinder service) {
							TouchTestService.TouchTestServiceBinder serviceBinder = (TouchTestService.TouchTestServiceBinder)service;
							serviceBinder.startSession(getTasksThread);
						}
	
						public void onServiceDisconnected(ComponentName className) {
							TTLog.log("TouchTest service is no longer available.");
							}
						}, Context.BIND_AUTO_CREATE);
					// Set after binding, so a later call with this same activity counts as a
					// repeat in the check above.
					this.activity = activity;
					
					TTR.init(activity);
					TTLog.log("====> stack.push:"+activity);
					activityStack.push(activity);
					
					TouchTestCache.getInstance().setActivity(activity);
					TTActivityManager.getInstance().init(activity, TTRecorder.isRecording());
					// activity is non-null here, so this comes down to the package-name test.
					this.touchTestWeb = activity!=null && TouchTestHelper.isTouchTestWeb(activity);
					
					// Only the first session attaches the listener; later sessions keep it in
					// whatever enabled state it was given.
					if (orientationListener == null) {
						TTLog.log("Attaching orientation listener...");
						orientationListener = TTOnOrientationChangedListener.init(activity);
						// The listener follows the device only when the activity leaves its
						// orientation unspecified; a fixed orientation disables it.
						if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ) {							
							TTLog.log("Enabled orientation listener on activity '" + activity.getLocalClassName() + "'.");
							orientationListener.enable();
						}
						else {							
							TTLog.log("Disabled orientation listener on activity '" + activity.getLocalClassName() + "'.  The getRequestOrientation() call returned with " + activity.getRequestedOrientation()); 
							orientationListener.disable();
						}
					} else {
						TTLog.log("Not attaching orientation listener to activity '" + activity.getLocalClassName() + "' because the orientation changed listener is null.");
					}
					
					// Relaunch the last recorded activity if it differs from this one.
					SharedPreferences preferences = activity.getSharedPreferences(TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
					
					// A stored class name that differs from this activity is cleared before it is
					// launched, so a later session does not relaunch it again.
					String lastActivityName = preferences.getString(TTD_SHARED_PREFERENCE_LAST_ACTIVITY, "");
					if(lastActivityName!= null && !lastActivityName.isEmpty()){
						if(!lastActivityName.equals(activity.getClass().getName())){
							
							SharedPreferences.Editor preferencesEditor = preferences.edit();
							preferencesEditor.putString(TTD_SHARED_PREFERENCE_LAST_ACTIVITY, ""); // resetting it
			                preferencesEditor.commit();							
							Intent intent = new Intent();
							// setClassName needs the fully qualified class name of an activity
							// inside this app's package.
							intent.setClassName(activity.getPackageName(), lastActivityName);
							activity.startActivity(intent);
						}
					}
				}
			}
		}
	}
	
	public Map<String,Object> getOpenAppResponseData()
	{
		return this.openAppResponseData;
	}

	/**
	 * Builds the map returned by getOpenAppResponseData(): a fatal error whose message reads, for
	 * server version 50, App Update Required: Server Version 50 does not match driver version 51.,
	 * then the response class name and both error counts as the string 1.
	 */
	public void generateErrorResponseForVersionMismatch(String webDriverVersion)
	{
		this.openAppResponseData = new HashMap<String, Object>();
		Map<String,String> error = new HashMap<String, String>();
		error.put("fatal",String.valueOf(true));
		error.put("message", "App Update Required: Server Version " + webDriverVersion + " does not match driver version "+driverVersion+".");
		
		this.openAppResponseData.put("error", error);
		this.openAppResponseData.put("@class", "com.dalnonex.common.conductor.driveractions.AppActionResponse");
		this.openAppResponseData.put("totalErrors", "1");
		this.openAppResponseData.put("fatalErrors", "1");
	}

	/**
	 * Needs a current activity; after setNewIntent() or after popping the last activity it is
	 * null.
	 */
	public void startActivity(Intent intent)
	{
		activity.startActivity(intent);
	}

	public void suspendRecording(View view)
	{
		suspendedViews.put(view, String.valueOf(true));
	}
	
	public boolean isRecordingSuspended(View view)
	{
		// Boolean.valueOf(null) is false, so a view that was never suspended counts as not
		// suspended.
		return Boolean.valueOf(suspendedViews.get(view));
	}
	
	public void resumeRecording(View view)
	{
		suspendedViews.remove(view);
	}
	
	
	/**
	 * Replaces any earlier ID for the view and only logs the old one.
	 */
	public void setTouchTestId(View view, String touchTestId)
	{
		
		if (this.touchTestIds.containsKey(view))
		{
			TTLog.log("TouchTestDriver.setTouchTestId() - touchTestId:'" + this.touchTestIds.get(view) + "' already in the map. New touchTestId is " + touchTestId);
		}
		
		this.touchTestIds.put(view, touchTestId);
	}
	
	public String getTouchTestId(View view)
	{
		return this.touchTestIds.get(view);
	}
	
	public void setXPathId(View view,String id)
	{
		// Stored with an id= prefix, so id 7 becomes id=7.
		String xPathId = "id="+id;
		if (this.xPathIds.containsKey(view))
		{
			TTLog.log("TouchTestDriver.setXPathId() - xPathId:'" + this.xPathIds.get(view) + "' already in the map. New xPathId is " + xPathId);
		}
		
		this.xPathIds.put(view, xPathId);
	}

	public String getXPathId(View view)
	{
		String xPathId = this.xPathIds.get(view);
		if(null!=xPathId)TTLog.log("TouchTestDriver.getXPathId() - xPathId: " +xPathId);
		return xPathId;
	}
	
	/**
	 * Numbering starts again from 1 and every stored ID is forgotten.
	 */
	public void resetXPathIds()
	{
		this.xPathCounter = 1;
		this.xPathIds.clear();
	}
	
	public int getNextXPathId() {
		// Post-increment: after a reset the calls return 1, 2, 3 and so on.
		return this.xPathCounter++;
	}

	/**
	 * Weakly keyed, so a window that is collected drops its entry.
	 */
	public void setWindowFlags(Window win, Integer flags) {
			windowFlags.put(win, flags);
	}

	public Integer getWindowFlags(Window win) {
			return windowFlags.get(win);
	}
	
	public void clearWindowFlags(Window win) {
		windowFlags.remove(win);
	}

	public void setKeyboardOwner(android.view.View owner)
	{
		keyboardOwner = owner;
	}

	public android.view.View getKeyboardOwner()
	{
		return keyboardOwner;
	}

	/**
	 * Hides the soft keyboard shown for the view's window; must run on the UI thread.
	 */
	public void hideSoftKeyboard(View view)
	{
		android.view.inputmethod.InputMethodManager inputManager = (android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Cancels a pending long press on the view; must run on the UI thread.
	 */
	public void callCancelMethod(View view)
	{
		view.cancelLongPress();
	}


	public void setCapsLockOn(boolean onOrOff)
	{
		capsLockOn = onOrOff;
	}
	
	public boolean isCapsLockOn(){
		return capsLockOn;
	}
	
	public Intent getNewIntent()
	{
		return this.newIntent;
	}
	
	/**
	 * Records the intent for beforeActivityCreate() and startSession(), maps the receiving
	 * activity to its URI, drops the previous current activity's URI and clears activity so
	 * startSession() does not treat the next call as a repeat; the intent must not be null.
	 */
	public void setNewIntent(Activity activity, Intent intent)
	{
		newIntent = intent;
		TTLog.log("TouchTestDriver.setNewIntent() data: " + (intent.getData() != null?intent.getData().toString():"NULL"));
		activityUris.put(activity, intent.getData());
		synchronized (mapLock) {
			activityUris.remove(this.activity);
		}
		this.activity = null;
	}
	
	
	/**
	 * Tagged activities sit in a weak set, so a collected activity leaves it without
	 * removeTaggedActivity().
	 */
	protected void addTaggedActivity(Activity activity) {
		taggedActivities.add(activity);
	}
	protected void removeTaggedActivity(Activity activity) {
		taggedActivities.remove(activity);
	}

	public boolean isTagged(Activity activity) {
		return taggedActivities.contains(activity);
	}
	
	/**
	 * True for the singleTop, singleTask and singleInstance launch modes; standard mode, or an
	 * activity the package manager cannot find, gives false.
	 */
	public boolean isSingleInstance(Activity activity) {
		
		boolean retval = false;
		PackageManager pm = activity.getPackageManager();
		android.content.pm.ActivityInfo ai;
		
		try {
			ai = pm.getActivityInfo(activity.getComponentName(),PackageManager.GET_META_DATA);
			int launchMode = ai.launchMode;
			
			switch(launchMode)
			{
			case ActivityInfo.LAUNCH_SINGLE_TOP:
			case ActivityInfo.LAUNCH_SINGLE_TASK:
			case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
				retval = true;
				break;
			default:
				break;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			TTLog.log(e.getMessage(), e);
		}
		
		return retval;
	}
	/**
	 * A null intent reads as the empty URI and null data is skipped, so both give false; otherwise
	 * the result is true only when the URI text contains the marker.
	 */
	public boolean doesContainTouchTestDetails(Intent intent)
	{
		boolean retVal = false;
		Uri uri = intent != null?intent.getData():Uri.EMPTY;
		if(uri !=null){
			retVal = uri.toString().contains(uriMarker);
		}
		return retVal;
	}

	/**
	 * True when the intent carries the marker and its SessionID equals the one stored by an
	 * earlier startSession(); sessionReused gets the same result for startSession() to read, and
	 * an intent without the marker leaves that flag unchanged.
	 */
	public boolean isStaleSession(Activity activity, Intent intent){
		boolean retVal = false;
		
		// If the URI marker exists and the session ID matches the stored one, then retVal=true;
        
		if(doesContainTouchTestDetails(intent)){
			Uri newSessionUri = intent != null?intent.getData():Uri.EMPTY;
			// Parsed as in startSession(): the text after the marker in the query.
			String query = newSessionUri.getQuery();
			String driverParamString = query.substring(query.indexOf(uriMarker) + uriMarker.length());
			Map<String,String> params = TouchTestHelper.getLaunchParams(driverParamString);
			String sessionId = params.get("SessionID");
			
			SharedPreferences preferences = activity.getSharedPreferences(TTD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String previousSessionId = preferences.getString(TTD_SHARED_PREFERENCE_SESSION_ID, "");

			// the current session is reused, so startSession() does not store the session ID again;
			// a new session ID clears it, so startSession() stores that one
			sessionReused = previousSessionId.equals(sessionId);
	        retVal = previousSessionId.equals(sessionId);
		}
		return retVal;
	}
	
	public boolean isSessionStarted()
	{
		return sessionStarted;
	}
	
	/**
	 * The only way to clear sessionStarted after startSession() has set it.
	 */
	public void setSessionStarted(boolean sessionStarted)
	{
		this.sessionStarted = sessionStarted;
	}

	// Initializes the activity manager for the given activity.
	static void am(Object activity, Object view) {
		// Any other argument type is ignored; init is always passed true here, while
		// startSession() passes TTRecorder.isRecording().
		if (activity instanceof Activity) {
			TTActivityManager.getInstance().init((Activity)activity, true);
		}
	}
			
	/**
	 * Hit-tests the given decor view at the position of the given touch event.
	 * 
	 * @param decorView
	 * @param event
	 * @return the hit result, or null if the arguments are not a View and a MotionEvent
	 */
	static Object ht(Object decorView, Object event) {
				
		if (!(decorView instanceof View) || !(event instanceof MotionEvent))
			return null;
		return HitTest.getInstance().hitTestAt((View)decorView, (MotionEvent)event);
	}
	

	/**
	 * Returns null unless both arguments are views; otherwise collects the locators for view under
	 * rootView for a tap and returns them as JSON.
	 */
	static Object gl(Object rootView, Object view) {
		if (!(rootView instanceof View) || !(view instanceof View))
			return null;
		return TTRecorder.getAllLocator((View)rootView, (View)view, true, TTAction.TAP, true).toJson();
	}

	public long getLastActionDownTime() {
		return lastActionDownTime;
	}

	public void setLastActionDownTime(long actionDownTime) {
		this.lastActionDownTime = actionDownTime;		
	}

	
}
