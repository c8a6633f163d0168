/*
 * Records user interactions in an Android app under test as a queue of actions that another thread
 * drains through getRecordedActions. Entry points such as recordTapWithOptions, recordScroll or
 * dispatchKeyEvent check that recording is on and locator mode is off. They then build a locator
 * for the touched view through getAllLocator and getLocatorForStrategy and pass the built action
 * to addRecordedAction. That method filters duplicates, holds successive type actions in
 * pendingTypeAction until another action or stopRecording flushes them, and appends through
 * addAction under recordingLock. startRecording must run first, since it creates the queue and
 * registers the view change listener; injectListeners and injectAppropriateListeners attach the
 * listeners that feed the entry points.
 */
package com.dalnonex.android.touchtest.recording;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.PointF;
import android.os.Build;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.dalnonex.lib.json.JsonMapper;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TTXmlResourceParser;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeFragmentElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.Locator.Strategy;
import com.dalnonex.android.touchtest.locator.LocatorSettings;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.recording.listener.widget.AbsListView.TTOnScrollListener;
import com.dalnonex.android.touchtest.taskhandler.TTDataTransporter;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.utils.RecursiveViewIterator;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Records user actions on the app's views. It adds listeners to the views for which actions can be
 * recorded and queues the recorded actions, holding pending type actions until they are complete.
 * 
 */
public final class TTRecorder {

	/**
	 * Class name, without package, of views whose CLASSNAME locator is replaced by a parent path
	 * when their index exceeds MAX_PARENT_DEPTH.
	 */
	private static final String buttonClassName = "Button";
	/**
	 * Prefix stripped from class names in CLASSNAME locators, so android.widget.Button becomes
	 * Button, while custom view classes keep their full name.
	 */
	private static final String WIDGET_PACKAGE_PREFIX = "android.widget.";
	/**
	 * Resource types tried by getResourceLocator, string first and id second, to name a view by
	 * its id.
	 */
	private static final String STRING_RES_TYPE = "string";
	private static final String ID_RES_TYPE = "id";
	/**
	 * These prefixes both build text locators and let getStrategyForText map a finished locator
	 * back to its strategy, e.g. textStartsWith=Total maps to TEXT_STARTS_WITH.
	 */
	private static final String TEXT_ENDS_WITH_PREFIX = "textEndsWith=";
	private static final String TEXT_PREFIX = "text=";
	private static final String TEXT_STARTS_WITH_PREFIX = "textStartsWith=";
	
	/**
	 * Action names of wait actions; addRecordedAction drops the view change wait while
	 * didRecordAction is false.
	 */
	private static final String WAIT_FOR_VIEW_CHANGE_ACTION = "waitForViewChange";
	private static final String WAIT_FOR_VERIFY_SCREENSHOT_DELAY_ACTION = "waitForVerifyScreenshotDelay";

	/**
	 * Text locators longer than this many characters are cut to this length, and a single-line
	 * text is then matched with starts-with.
	 */
	private static final int MAX_LOCATOR_LENGTH = 80;
	/**
	 * Window after a keyboardReturn in which a tap on the same locator, or a second
	 * keyboardReturn, is treated as a duplicate and dropped.
	 */
	private static final long KEY_RETURN_WINDOW_MS = 600;
	/**
	 * Bounds both the number of ancestors searched for a touchTestId in XPATH_ID and the CLASSNAME
	 * index above which a Button is located by parent path.
	 */
	private static final int MAX_PARENT_DEPTH = 5;
		
	/**
	 * Recorded action queue.
	 */
	private static Collection<TTRecordedAction> recordedActions;

	/**
	 * Last recorded action.
	 */
	private static TTRecordedAction lastRecordedAction;
	
	/**
	 * Multiple characters are usually entered within one text field before the user moves on
	 * to another action. We accumulate these TYPE actions in this variable and add this to the
	 * actual recorded action queue as needed
	 */
	private static TTPendingAction pendingTypeAction;

	/**
	 * Single instance.
	 */
	private static TTRecorder instance = new TTRecorder();

	/**
	 * Lock guarding the recording state and the recorded action queue.
	 */
	private static final Object recordingLock = new Object();

	/**
	 * Are the actions in the Java app currently being 'recorded'?
	 */
	private static boolean isRecordingFlag = false;
	
	/**
	 * Set true when addRecordedAction queues an action and false when it rejects a duplicate
	 * keyboard event; while false, waitForViewChange actions are dropped. It starts false, so a
	 * view change before any recorded action adds no wait.
	 */
	private static boolean didRecordAction = false;

    /**
     * It indicates to capture a screenshot automatically after each recorded action
     */
    private static boolean autoCaptureScreenshot = false;

    /**
     *
     * It is delay time in millisecond associated with auto capture screenshot
     * The default value is 300 ms, the value can be changed via updateRecordingSetting
     *
     */
    static long autoCaptureScreenshotDelay = 300;

    /**
     * Single thread that runs respondToViewChange after the double tap timeout, so view change
     * handling never runs on the thread that reported the change.
     */
    static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Single worker for auto capture, so screenshots and their wait actions are added in the order
     * submitAutoCapture was called.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Weak keys so that the tracked elements can be garbage collected.
     */
    private static Map<Editable, Object> editableElements = new WeakHashMap<Editable, Object>();
    /**
     * Both maps serve as weak sets: values are always null, only key presence is checked, and each
     * access synchronizes on the map itself.
     */
    private static Map<EditText, Object> editTextElements = new WeakHashMap<EditText, Object>();

    /**
     * Per view, the listeners the recorder has installed, at most one per class, as managed by
     * setInstalledListener.
     */
    private static Map<View, Set<Object>> installedListeners = new WeakHashMap<View, Set<Object>>();

    /**
     * Registered with TTViewChange by initializeRecording and removed by stopRecording; each
     * notification schedules respondToViewChange TTMotionEventGestureRecorder.doubleTapTimeout
     * milliseconds later instead of running it at once.
     */
    private static TTViewChangeListener viewChangeListener = new TTViewChangeListener() {
        @Override
        public void onViewChange() {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    getInstance().respondToViewChange();
                }
            }, TTMotionEventGestureRecorder.doubleTapTimeout, TimeUnit.MILLISECONDS);
        }
    };

	
	/**
	 * Parsers for the value formats recordSelectDate receives, picked by getDateFormat from the
	 * date type; an unknown type falls back to DATE_FORMAT.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");    
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");    
	private static final DateFormat WEEK_FORMAT = new SimpleDateFormat("yyyy-'W'ww");    
	private static final DateFormat MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");    
	private static final DateFormat DATETIME_LOCAL_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");    
	
	/**
	 * TabHosts are held weakly so registration doesn't keep them alive; addTabHostElement and
	 * removeTabHostElement change the list under s_tabHostElementLock.
	 */
	public static List<WeakReference<TabHost>> s_tabHostElements = new ArrayList<WeakReference<TabHost>>();
	public static final Object s_tabHostElementLock = new Object(); 

	/**
	 * Fragment elements keyed by view id, filled by addFragmentView and searched by
	 * findFragmentElement to give fragment views a stored index and text.
	 */
	public static Map<Integer, TTNativeFragmentElement> s_fragmentViews = new HashMap<Integer, TTNativeFragmentElement>();
	public static final Object s_fragmentViewLock = new Object(); 
	
    /**
     * Returns the first installed listener on the view that is an instance of the given class, or
     * null if there is none.
     */
    public Object getInstalledListenerOfType(View v, Class<?> listenerTypeclass) {
        Set<Object> listeners = getInstalledListeners(v);

        return findListenerOfType(listeners, listenerTypeclass);
    }

    /**
     * Returns the last user-interaction recorded action.
     */
    public static TTRecordedAction getLastRecordedAction(){
    	return lastRecordedAction;
    }
    
    /**
     * Lets other classes set the flag that gates waitForViewChange actions in addRecordedAction.
     */
    public static void setDidRecordAnAction(boolean status){
    	didRecordAction = status;
    }

    /**
     * Linear scan by isInstance, so a listener of a subclass also matches; a null set yields null.
     */
    private Object findListenerOfType(Set<Object> listeners, Class<?> listenerTypeclass) {
        Object result = null;

        if (listeners != null) {

            for (Object listener: listeners) {
                if (listenerTypeclass.isInstance(listener)) {
                    result = listener;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Null for a view on which nothing has been installed.
     */
    public Set<Object> getInstalledListeners(View v) {
        return installedListeners.get(v);
    }

    /**
     * Adds the listener to the view's set and returns true, or returns false for a null argument
     * or when an installed listener is already an instance of the new listener's class. The set is
     * backed by a WeakHashMap, so a listener referenced only here can be collected and its class
     * slot freed.
     */
    public boolean setInstalledListener(View v, Object newListener) {
        boolean result = true;

        if (v == null || newListener == null) {
            result = false;
        } else {
            if (installedListeners.containsKey(v)) {
                Set<Object> listeners = getInstalledListeners(v);
                Class<?> listenerClass = newListener.getClass();

                if (findListenerOfType(listeners, listenerClass) == null) {
                    listeners.add(newListener);
                } else {
                    result = false;
                }
            } else {
                // The first listener for a view creates its weak set.
                Set<Object> newListeners = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
                newListeners.add(newListener);
                installedListeners.put(v, newListeners);
            }
        }

        return result;
    }
    
	/**
	 * Registers a TabHost weakly; duplicates are not checked, so adding the same TabHost twice
	 * stores two references.
	 */
	public static void addTabHostElement(TabHost tabhost) {
		TTLog.log("Adding the weak reference of TabHost object on which addTab was called.");
		
		synchronized (s_tabHostElementLock) {
			WeakReference<TabHost> tabhostReference = new WeakReference<TabHost>(tabhost);
			s_tabHostElements.add(tabhostReference);
		}
	}

	public static void removeTabHostElement(TabHost tabhost) {
		TTLog.log("Removing the weak reference of TabHost object on which addTab was called.");
		
		synchronized (s_tabHostElementLock) {
			// Matches are collected first and removed afterwards, because removing from the list
			// while iterating it with for-each would throw ConcurrentModificationException.
			// Matching is by identity, so passing null removes references whose TabHost has been
			// collected.
			ArrayList<WeakReference<TabHost>> toRemove = new ArrayList<WeakReference<TabHost>>();
			for (WeakReference<TabHost> tabHostRef : TTRecorder.s_tabHostElements) {
				if (tabHostRef.get() == tabhost) {
					toRemove.add(tabHostRef);
				}
			}
			
			for (WeakReference<TabHost> tabHostRef : toRemove) {
				TTRecorder.s_tabHostElements.remove(tabHostRef);
			}
		}
	}

	/**
	 * Stores an element for the view under its id unless one is already stored, so a view id keeps
	 * the index it was first given.
	 */
	public static void addFragmentView(final View fragmentView, int fragmentViewIndex) {
		TTNativeFragmentElement tagView = s_fragmentViews.get(fragmentView.getId());

		if (tagView == null) {
			tagView = new TTNativeFragmentElement.TTFragmentElementBuilder(fragmentView, true).index(fragmentViewIndex).build();

			if (fragmentView instanceof ViewGroup) {
				// Called only for ViewGroups; its return value is not used.
				tagView.getChildren();
			}

			TTLog.debug("addFragmentView after ArrayAdapter_getView: the (index, id, text) is ("
					+ tagView.getIndex()
					+ ", "
					+ tagView.getViewId()
					+ ", "
					+ tagView.getText() + ") " + tagView.getClassName());

			synchronized (s_fragmentViewLock) {
				s_fragmentViews.put(tagView.getViewId(), tagView);
			}
		}
	}

	/**
	 * Clears the elements whose view id was generated, then empties the whole map, so fragments
	 * appear again only through later addFragmentView calls.
	 */
	public static void onDestroyClean(){
		TTLog.debug("Cleaning views started...");
		
		//Cleaning view with generated ids
		for(TTNativeFragmentElement localView : s_fragmentViews.values()){
			if(localView.hasGeneratedViewId()){
				localView.clear();
			}			
		}
		
		s_fragmentViews.clear();		
		
		TTLog.debug("Cleaning views finished...");
	}
	
	/**
	 * Returns the stored fragment index for the view or for the fragment element holding it, or -1
	 * when the view has a negative id or no element holds it; getLocatorWithIndex then falls back
	 * to a hierarchy index.
	 */
	private static int getFragmentViewIndex(final View v) {
  	  int index = -1;

  	  if(v.getId() >= 0) {
	  	   TTLog.debug("getFragmentViewIndex Looking for view tag = " 
	  			 + v.getTag(TTNativeFragmentElement.FRAGMENT_KEY) 
	  			 + ", view id = " 
	  			 + v.getId());

  		  TTNativeFragmentElement fragmentView = findFragmentElement(v);
  		  if(fragmentView != null) {
  			 index = fragmentView.getIndex();
  			  
  			 if (TTLog.s_debug) {
	  			 TTLog.debug("getFragmentViewIndex found: "
	  					 + "text = " + fragmentView.getText() 
	  					 + ", index = " + index + ", tag = " + fragmentView.getTag() + ", view id = " + fragmentView.getViewId());
  			 } 
  		  }
  	  }
  	  
  	  return index;
	}

	/**
	 * Same lookup as getFragmentViewIndex but returns the element's text, or null; the TEXT
	 * strategy uses a non-null result in place of the view's own text.
	 */
	private static String getFragmentText(final View v) {
  	  String text = null;

  	  if(v.getId() >= 0) {
  		  TTLog.debug("getFragmentText Looking for view = " 
  	  			 + v.getTag(TTNativeFragmentElement.FRAGMENT_KEY)
  	  			 + ", view id = " 
  	  			 + v.getId());
	  
  		  TTNativeFragmentElement fragmentView = findFragmentElement(v);
  		  if(fragmentView != null) {
  		      text = fragmentView.getText();
  			  
  			 if (TTLog.s_debug) {
	  			 TTLog.debug("getFragmentText found: "
	  					 + "tag = " + fragmentView.getTag() 
	  					 + ", text = " + text
	  					 + ", id = " + fragmentView.getViewId());
  			 } 
  		  }
  	  }
  	  
  	  return text;
	}
	
	/**
	 * Looks up the view's id directly first, then scans every element for one whose children
	 * include the view, returning the first found in HashMap iteration order.
	 */
	private static TTNativeFragmentElement findFragmentElement(final View v) {
		if (s_fragmentViews.isEmpty()) {
			return null;
		}
		
  	    TTLog.debug("getFragmentText Looking for view tag = " 
  	   			 + (String) v.getTag(TTNativeFragmentElement.FRAGMENT_KEY) +
  	   			 ", class name = " + v.getClass().getName() + 
  	   			 ", id = " + v.getId());

  	    // Negative ids, such as View.NO_ID, are never keys here.
  	    if(v.getId() < 0) {
  	    	return null;
  	    }

  	    Integer id = v.getId();  	  
  	    TTNativeFragmentElement element = s_fragmentViews.get(id); 

	    //search fragments first directly then go deep to child tree
	    if (element != null) {
	    	return element;
	    }
	    
  	    //search on its children
  	    for (Integer key : s_fragmentViews.keySet()) {
  	    	element = s_fragmentViews.get(key);
  	    	if (element.hasChild(v)) {
  	    		return element;
  	    	}
  	    }
  	  
  	  return null;
	}
	
	/**
	 * Attach the attach listener. Note that the listener depends on the Android version the app is running on.
	 */
	public void setTTAttachListener(TTAttachListener attachListener) {
		// This listener is used by injectAppropriateListeners for every view it visits.
		this.attachListener = attachListener;
	}
	
	/**
	 * Constructs a new TTRecorder (private) singleton.
	 */
	@SuppressLint("NewApi")
	private TTRecorder() {
		// Runs once, from the static instance field initializer.
		lastKeyEvents = new HashMap<Integer, KeyEvent>();
		includedLayouts = new ArrayList<String>();
		
		int apiLevel = TTDevice.getAPILevel();
		
		/**
		 * Choose the attach listener according to the API level.
		 */	
		if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {    	
			// On API level 11 and above the listener class is loaded by name and built through its
			// public no-argument constructor; it must be a subclass of TTRecorderAttachListener.
			// Any failure is logged and leaves attachListener unset.
			try {
			    Class<?> clazz = Class.forName("com.dalnonex.android.touchtest.recording.TTRecorderAttachListener11");
			    setTTAttachListener( clazz.asSubclass(TTRecorderAttachListener.class).getConstructor().newInstance() );
			} catch (Exception e) {
			    TTLog.logInfo("Unable to start the app using TTD", e);
			    e.printStackTrace();
			}	         		
		}
		else {
			// Below API level 11 the base listener is used directly.
			setTTAttachListener(new TTRecorderAttachListener());
		}
	}
	
	/**
	 * Returns the single TTRecorder instance.
	 */
	public static TTRecorder getInstance() {
		return instance;
	}

	/**
	 * Set the variable if we are recording of not.
	 */
	public static void setIsRecording(boolean isRecording){
		// Sets only the flag; it neither creates the action queue nor registers the view change
		// listener, which initializeRecording does.
		isRecordingFlag = isRecording;
	}

	/**
	 * Stays null until the first addListView call, so getListViews can return null.
	 */
	private Collection<ListView> listViews;

	public Collection<ListView> getListViews() {
		return listViews;
	}

	private TTAttachListener attachListener;

	/**
	 * Last KeyEvent object seen per key code, used by dispatchKeyEvent to ignore the same event
	 * object delivered twice.
	 */
	private HashMap<Integer, KeyEvent> lastKeyEvents;

	//used to keep track of included layout objects
	private Collection<String> includedLayouts;

	/**
	 * Add the listView to the list of listViews.
	 * 
	 * The same ListView object can be registered multiple times.
	 * 
	 * @param listView ListView object that need to be recorded.
	 */
	public void addListView(ListView listView) {
		if (listViews == null) {
			listViews = new ArrayList<ListView>();
		} 
		
		listViews.add(listView);
	}	

	/**
	 * Check if recording is in progress.
	 * 
	 * @return true recording is in progress.
	 * 		   false recording is not in progress.
	 */
	public static boolean isRecording() {
		synchronized (recordingLock) {
			return isRecordingFlag;
		}
	}

	/**
	 * Start recording app actions.
	 * @param data settings passed to the data transporter
	 * @param task task holding the recording settings
	 */
	public static void startRecording(Map<String,String> data, Task task) {
		TTLog.log("Start Recording, isRecording=" + isRecordingFlag);
		
		// State is initialized only on the first call; a call while already recording keeps the
		// queue, refreshes the auto capture settings from the task and starts one more transporter
		// thread for the given data.
		synchronized (recordingLock) {
			if (!isRecordingFlag) {
				initializeRecording();
			}

			updateRecordingSetting(task);
			
			TTDataTransporter dataTransporter = new TTDataTransporter(data, "Recording");
			
            //Start thread for sending data to server
			new Thread(dataTransporter).start();
		}
	}

	/**
     * Set up and start recording app actions.
     */
	public static void initializeRecording() {
		// Not synchronized itself; startRecording calls it while holding recordingLock. Replacing
		// the queue discards any actions not yet drained.
		isRecordingFlag = true;
		recordedActions = new ArrayList<TTRecordedAction>();

        TTViewChange.getInstance().addListener(viewChangeListener);
        
        // The returned instance is not kept.
        TTScrollableViewHelper.getInstance();
	}

	/**
	 * Stop recording app actions.
	 */
	public static void stopRecording() {		
		// Once the flag is cleared addRecordedAction ignores further actions, but addAction does
		// not check the flag, so the held type action and recordingStopped are still queued for
		// the next drain.
		synchronized (recordingLock) {
			if (isRecordingFlag) {
				TTLog.log("Stopping Recording.");
				isRecordingFlag = false;
                TTViewChange.getInstance().removeListener(viewChangeListener);
				// A held TYPE action is queued before the recording ends.
				if (pendingTypeAction != null) {
					addAction(pendingTypeAction.getAction());
					pendingTypeAction = null;
				}
				addAction(new TTRecordedActionBuilder().setAction("recordingStopped").build());
			}
		}
	}

    /**
     * Runs on the scheduler thread; the queued wait is dropped by addRecordedAction unless
     * didRecordAction is true.
     */
    public void respondToViewChange() {
        // Ensure we're recording
        if (isRecording() && !TTTouchLocator.isEnabled()) {
            TTLog.log("View changed during recording");

            TTRecordedAction action =
                    new TTRecordedActionBuilder()
                        .setAction(TTRecorder.WAIT_FOR_VIEW_CHANGE_ACTION)
                        .build();

            TTLog.log("Recorded action: " + action.toString());
            
            addRecordedAction(null, action);
		}
	}

	/**
	 * Adds a Recorded Action to the queue.
	 * @param recordedAction
	 */
	public static void addAction(TTRecordedAction recordedAction){
		// Wait actions never become lastRecordedAction, so the 600 ms windows always measure from
		// the last user action. The queue must already exist, which initializeRecording ensures.
		// The auto capture and gesture threads add here too, so the queue is only touched under
		// the lock that getRecordedActions drains it with.
		synchronized (recordingLock) {
			if(!recordedAction.isWaitAction()){
				lastRecordedAction = recordedAction;
				lastRecordedAction.setTimestamp(System.currentTimeMillis());
			}
			
			recordedActions.add(recordedAction);
		}
	}
	
	
	/**
	 * Adds a Recorded Action directly to the test.
	 * @param view 
	 * @param aRecordedAction
	 */
	public static void addRecordedAction(View view, TTRecordedAction aRecordedAction){
		// Actions are not recorded while the locator mode is enabled.
		if (!TTTouchLocator.isEnabled()) {
		// All filtering runs under recordingLock; addAction takes the same lock again, which Java
		// monitors allow from the thread that already owns it.
		synchronized (recordingLock) {
			if(isRecordingFlag) {
				// Avoiding double WAIT_FOR_VIEW_CHANGE actions. 
				if (aRecordedAction.getAction().equals(WAIT_FOR_VIEW_CHANGE_ACTION) 
						&& didRecordAction == false) {
					// Returning here also skips auto capture and listener injection.
					return;
				}
				
				// Only one type action is held at a time. A type action from the same source
				// replaces the held one, so when each call carries the field's full text the held
				// action ends with the latest value. One from another source first queues the held
				// action, e.g. typing abc in field A then x in field B queues A's abc when x
				// arrives and holds B's x.
				if (aRecordedAction.getAction() == "type") {
					// Multiple chars are usually typed in succession. Accumulate these
					// onto the pendingTypeAction until some other action needs to be recorded.
					if(pendingTypeAction == null){
						TTLog.log("Initiating a new TYPE action.");
						pendingTypeAction = new TTPendingAction(view,aRecordedAction);
					}
					else if(pendingTypeAction.getSource() == view){
						TTLog.log("Updating the current TYPE action.");
						pendingTypeAction = new TTPendingAction(view,aRecordedAction);
					}
					else{
						TTLog.log("Previous TYPE action has completed; starting a new one.");
						addAction(pendingTypeAction.getAction());
						pendingTypeAction = new TTPendingAction(view,aRecordedAction);
					}
					
				} else {
					// The held type action is queued before anything else, so it keeps its place
					// ahead of the action that ended it and becomes lastRecordedAction, which the
					// keyboardReturn checks below rely on.
					if(pendingTypeAction != null){
						TTLog.log("Moving pending action: " + pendingTypeAction + " to Recorded queue");
						addAction(pendingTypeAction.getAction());
						pendingTypeAction = null;

						didRecordAction = true;
					}
					
					String newActionStr = aRecordedAction.getAction();
					String locatorStr = null;
					    
					// A keyboardReturn right after a type action borrows the type action's locator
					// when it has none of its own; the rebuilt action keeps the action name and
					// keyAction but no other fields of the original.
					if (newActionStr == "keyboardReturn" && lastRecordedAction != null && lastRecordedAction.getAction() == "type") {
						locatorStr = (String)aRecordedAction.getMap().get("locator") ;
						
						if(locatorStr == null || locatorStr.isEmpty()){
							locatorStr = (String)lastRecordedAction.getMap().get("locator") ;
							
							if(locatorStr != null && !locatorStr.isEmpty()){
								TTRecordedActionBuilder recordedActionBuilder = new TTRecordedActionBuilder();
								recordedActionBuilder.setAction(newActionStr).setLocator(locatorStr);
									
								Integer keyAction = (Integer)aRecordedAction.getMap().get("keyAction");
								if(keyAction != null){
									recordedActionBuilder.setKeyAction(keyAction);
								}
									
								aRecordedAction = recordedActionBuilder.build();
							}
						}
					}
						
					// An editor action and a click listener can both report one return press. E.g.
					// keyboardReturn at time t on locator L, then a tap on L at t+250 ms: 250 is
					// below 600, so the tap is dropped and didRecordAction cleared; at t+700 ms it
					// would be recorded.
					if (lastRecordedAction != null && lastRecordedAction.getAction() == "keyboardReturn" && aRecordedAction.getAction() == "tap") {
						String lastlocatorStr = (String)lastRecordedAction.getMap().get("locator");
						locatorStr = (String)aRecordedAction.getMap().get("locator");
							
						// If either action has no locator, the tap is never treated as a
						// duplicate.
						if(locatorStr != null && lastlocatorStr != null) {
							long currentTimeInMillis = System.currentTimeMillis();
							long recordedTimeInMillis = lastRecordedAction.getTimestamp();				
							long diffinMillis = currentTimeInMillis - recordedTimeInMillis;
								
							if(locatorStr.equals(lastlocatorStr) && diffinMillis < KEY_RETURN_WINDOW_MS){
								didRecordAction = false;
								
								//Reject the duplicate events related to onEditorAction followed by onClickListener
								TTLog.log("Rejecting Tap event captured by onClickListener after the keyboard return event.");
								return;
							}
						}						
					}

					// A second keyboardReturn within 600 ms of the last one is dropped whatever
					// its locator.
					if (lastRecordedAction != null && lastRecordedAction.getAction() == "keyboardReturn" && aRecordedAction.getAction() == "keyboardReturn") {
						long currentTimeInMillis = System.currentTimeMillis();
						long recordedTimeInMillis = lastRecordedAction.getTimestamp();				
						long diffinMillis = currentTimeInMillis - recordedTimeInMillis;
							
						if(diffinMillis < KEY_RETURN_WINDOW_MS){
							didRecordAction = false;
							
							//Filter the duplicate events related to onEditorAction followed by onClickListener
							TTLog.log("Rejecting the duplicate keyboard return event captured by onClickListener after the keyboard return event.");
							return;
						}						
					}

					// lastRecordedAction and its timestamp are updated inside addAction, so the
					// next call measures its 600 ms windows from now.
					addAction(aRecordedAction);
					
					didRecordAction = true;
					TTLog.log("Recorded action: " + aRecordedAction);
				}			
				
				// Reached for every accepted action, type actions included; submitAutoCapture does
				// nothing unless auto capture is enabled.
				submitAutoCapture();
				
				//Inject listeners into views that were not visited yet
				if(TouchTestDriver.getInstance().isViewVisited(view) == false){
					// Views reached by a recorded action but not yet visited get the recorder's
					// listeners here, so listeners reach views not covered by earlier injection.
					TTRecorder.getInstance().injectAppropriateListeners(view);
				}
			} else {
				TTLog.log("addRecordedAction() called while recording is not enabled!");				
			}
		}
		}
	}

	/**
	 * Returns a copy of the recorded actions and clears the action list.
	 */
	public static Collection<Object> getRecordedActions() {
		// Drains under recordingLock: the returned list holds the actions queued since the last
		// call, and the queue is left empty. Before the first startRecording the queue is null and
		// an empty list is returned.
		synchronized (recordingLock) {
			Collection<Object> copy = new ArrayList<Object>();
			
			if(recordedActions != null){
				copy.addAll(recordedActions);
				recordedActions.clear();
			}
			
			return copy;
		}
	}

	/**
	 * Parses the layout resource, attaches listeners to the views named by its TextView, EditText,
	 * ScrollView and NumberPicker tags, then recurses into each included layout. Each pass gets a
	 * fresh parser from getLayout because an XML pull parser only moves forward.
	 */
	public void injectListeners(int layoutResourceID, Activity activity) {
		TTLog.log("injectListeners on layout: id=" + layoutResourceID);
		// Resources come from the current activity's application context, while views are looked
		// up in the activity passed in.
		Context context = TTActivityManager.getInstance().getCurrentActivity().getActivity().getApplicationContext();
		XmlResourceParser layoutFile = context.getResources().getLayout(layoutResourceID);
		String layoutFileName = TTR.getString("layout", layoutResourceID);
		TTLog.log("layoutFileName=" + layoutFileName);
	
		Collection<Integer> elements = TTXmlResourceParser.getElementsByTagName(layoutFile, "TextView", "EditText");

		Iterator<Integer> elementsIterator = elements.iterator();
		while (elementsIterator.hasNext()) { 
			Integer textViewObjectId = elementsIterator.next();

			// findViewById can return null for an id not in the activity's current hierarchy; the
			// result is passed on as is.
			TextView textView = (TextView)activity.findViewById(textViewObjectId);
			injectAppropriateListeners(textView);
		}
		
		//register the views inside scroll views
		layoutFile = context.getResources().getLayout(layoutResourceID);
		elements = TTXmlResourceParser.getElementsByTagName(layoutFile, "ScrollView");
		
		elementsIterator = elements.iterator();
		while (elementsIterator.hasNext()) { 
			Integer scrollViewObjectId = elementsIterator.next();
			
			ScrollView scrollView = (ScrollView)activity.findViewById(scrollViewObjectId);
			injectAppropriateListeners(scrollView);
		}
		
		layoutFile = context.getResources().getLayout(layoutResourceID);
		elements = TTXmlResourceParser.getElementsByTagName(layoutFile, "NumberPicker");
		
		elementsIterator = elements.iterator();
		while (elementsIterator.hasNext()) { 
			Integer layoutObjectId = elementsIterator.next();
			
			// NumberPicker extends LinearLayout, which is why this cast holds.
			LinearLayout linLayout = (LinearLayout)activity.findViewById(layoutObjectId);
			injectAppropriateListeners(linLayout);
		}		
		
		//find all included layout files
		layoutFile = context.getResources().getLayout(layoutResourceID);
		Collection<String> layouts = TTXmlResourceParser.getIncludedLayouts(layoutFile);
		Iterator<String> layoutsIterator = layouts.iterator(); 
		while (layoutsIterator.hasNext()) { 
			String includedLayoutName = layoutsIterator.next();

			try {
				// The included layout's id is found by reflecting over the app's R.layout class
				// and matching the field name, e.g. an include of layout/header matches the field
				// header.
				Class<?> layoutRClass = TTR.getRInnerClass(TTActivityManager.getInstance().getCurrentActivity().getActivity(), "layout");

				Field [] fields = layoutRClass.getDeclaredFields();
				for(Field field : fields){
					if(field.getName().equals(includedLayoutName)){
						// Names stay in includedLayouts for the recorder's lifetime, so each
						// included layout is processed at most once, even across activities; a
						// name is stored only after its recursive call returns.
						if(!includedLayouts.contains(includedLayoutName)){
							int layoutId = field.getInt(layoutRClass);
							if(layoutId != -1){
								injectListeners(layoutId, activity);
							}
							includedLayouts.add(includedLayoutName);
						}
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Installs a TTOnScrollListener only when the list has no scroll listener, read from the
	 * private AbsListView field mOnScrollListener by reflection. If the field can't be read,
	 * installedListener stays null and the recorder's listener is set.
	 */
	public void injectListeners(AbsListView absListView) {
		if (absListView == null){
			TTLog.log("Encountered null list view while trying to inject listeners.");
			return;
		}
		
		else{
			TTLog.log("injectListeners on listView: " + absListView);
		}
		
		AbsListView.OnScrollListener installedListener = null;
		
		try {
			Field onScrollListenerField = AbsListView.class.getDeclaredField("mOnScrollListener");
			onScrollListenerField.setAccessible(true);
			installedListener = (AbsListView.OnScrollListener)onScrollListenerField.get(absListView);
		} catch (Exception e){
			TTLog.log("TTOnScrollListener unable to detect installed listener : " + e);
		}
		
		if (installedListener == null) {
			absListView.setOnScrollListener(new TTOnScrollListener(absListView));
		}
	}

	/**
	 * While running the activity, this is the method used to learn what 
	 * view items can be recorded for scripting.
	 * 
	 * @param view root of the views to process.
	 */
	public void injectAppropriateListeners(View view) {
		// Visits the view and its descendants through RecursiveViewIterator; for each, the attach
		// listener attaches listeners, and isOverTraversingView's result is returned to the
		// iterator.
		final Map<Integer, String> onClickMethods = TTXmlResourceParser.getOnClickMethods();

		RecursiveViewIterator iterator = new RecursiveViewIterator(view, new RecursiveViewIterator.ViewProcessor() {
			@Override
			public boolean process(View aView) {
				attachListener.attachAppropriateListener(aView, onClickMethods);				  
				return attachListener.isOverTraversingView();
			}
			
		});
		
		// The processor does its work as the iterator advances, so the iterator is drained without
		// using the returned views.
		while (iterator.hasNext()) {
			iterator.next();
		}
	}

	
	/**
	 * Records presses of the physical BACK and MENU buttons.
	 * For long presses, the key code is added to the options.
	 */
	public void dispatchKeyEvent(KeyEvent event) {
		// Only BACK and MENU are recorded; other key codes are still stored in lastKeyEvents
		// before the method returns.
		if (isRecording() && !TTTouchLocator.isEnabled()) { 
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			int flags  = event.getFlags();	
	        
			KeyEvent lastKeyEvent = lastKeyEvents.get(keyCode);
			// The identity check skips the same KeyEvent object delivered a second time; an equal
			// but new event object is still recorded.
			if (lastKeyEvent == null || lastKeyEvent != event) {
				lastKeyEvents.put(keyCode, event);
				
				String keyName;
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						keyName = "back";
						break;
					case KeyEvent.KEYCODE_MENU:
						keyName = "menu";
						break;
					default:
						return;
				}
			
				Map<String, String> options = new HashMap<String, String>();
				switch (action) {
					case KeyEvent.ACTION_DOWN:
						TTLog.log(Integer.toString(keyCode) + " button down");
						// A long press is recorded on ACTION_DOWN once the long press flag is set,
						// as longPress with the key code in options, e.g. keyCode 4 for BACK.
						if((flags & KeyEvent.FLAG_LONG_PRESS) > 0){
							options.put("keyCode", Integer.toString(keyCode));
							TTLog.log(Integer.toString(keyCode)+ " button long pressed");

							TTRecordedAction recordedAction = new TTRecordedActionBuilder()
																								.setAction("longPress")
																								.setLocator("")
																								.setOptions(options)																
																								.build();
							TTLog.log("Recorded action: " + recordedAction.toString());
							addRecordedAction(null, recordedAction);
						}
						break;

					case KeyEvent.ACTION_MULTIPLE:
						TTLog.log(Integer.toString(keyCode)+ " button pressed multiple");
						break;

					case KeyEvent.ACTION_UP:
						// A canceled press records nothing.
						if((flags & KeyEvent.FLAG_CANCELED) > 0){
							break;
						}
						
						// An ACTION_UP that carries the long press flag is recorded as longPress
						// with the key code rather than as back or menu.
						if((flags & KeyEvent.FLAG_LONG_PRESS) > 0){
							keyName = "longPress";
							options.put("keyCode", Integer.toString(keyCode));
						}
						
						TTLog.log("keyCode=" + Integer.toString(keyCode)+ " key pressed");
						
						// A BACK press whose down time equals the driver's last action down time
						// is skipped; -1 from the driver means there is no such time and nothing
						// is skipped.
						if(keyCode == KeyEvent.KEYCODE_BACK && 
								TouchTestDriver.getInstance().getLastActionDownTime() != -1 &&
								event.getDownTime() == TouchTestDriver.getInstance().getLastActionDownTime()){
							//Skip when the press matches the driver's last action down time
							break;
						}
						
						TTRecordedAction recordedAction = new TTRecordedActionBuilder()
																							.setAction(keyName)
																							.setLocator("")
																							.setOptions(options)
																							.build();
						TTLog.log("Recorded action: " + recordedAction.toString());
						addRecordedAction(null, recordedAction);
						break;

					default:
						break;
				}
			}
		}			
	}

	/**
	 * Registers the EditText in the weak set; hasEditTextElement reports it until it is removed or
	 * collected.
	 */
	public static void addEditTextElement(EditText editText) {
		synchronized (editTextElements) {
			editTextElements.put(editText, null);
		}
	}

	public static boolean hasEditTextElement(EditText editText) {
		synchronized (editTextElements) {
			return editTextElements.containsKey(editText);
		}
	}

	public static void removeEditTextElement(EditText editText) {
		synchronized (editTextElements) {
			editTextElements.remove(editText);
		}
	}

	/**
	 * Registers the Editable in the weak set; hasEditableElement reports it until it is removed or
	 * collected.
	 */
	public static void addEditableElement(Editable editable) {
		synchronized (editableElements) {
			editableElements.put(editable, null);
		}
	}

	public static boolean hasEditableElement(Editable editable) {
		synchronized (editableElements) {
			return editableElements.containsKey(editable);
		}
	}

	public static void removeEditableElement(Editable editable) {
		synchronized (editableElements) {
			editableElements.remove(editable);
		}
	}
	
	/**
	 * Special case: dispatchKeyEventPreIme fires _before_ the underlying EditText changes.  We pass it in through to the TTRecordedAction
	 * so that the Recorded Action can get added after any pending TYPE action.
	 */
	public static void recordPreImeKey(EditText editText, int keyCode) { 
		// The action's locator field carries the key code and a PreIme marker, e.g. KEYCODE_DEL 67
		// gives 67,PreIme; the view locator is computed only for the log. Passing editText as
		// source lets addRecordedAction queue any held type action first.
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTLog.log("recordPreImeKey on editText:" + editText + ", keyCode:" + keyCode);
			
			Locator newLocator = getLocatorOrNull(editText, true, "keyPress");
			
			String value = Integer.toString(keyCode) + ",PreIme";
			String action = "keyPress";

			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction(action)
					.setLocator(value)
					.build();
			
			TTLog.log("Recorded action: [" + recordedAction.getAction() 
					+ ", locator: " + newLocator + ", value: " + value + "]");
			
			addRecordedAction(editText, recordedAction);			

			// Clear the pending type action
			TouchTestDriver.getInstance().clearPendingType();
		}
	}
	

	/**
	 * Records the return key pressed in a web view.
	 */
	
	public static void recordKeyboardReturn(WebView webView) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTLog.log("recordKeyboardReturn on webView:" + webView);
	
			// In TouchTest Web mode the return is recorded as a keyPress with value Return-Key,
			// otherwise as webKeyboardReturn; the driver's pending type is cleared after the
			// action is added.
			String action = TouchTestDriver.getInstance().isTouchTestWeb()?"keyPress":"webKeyboardReturn";
			String value = "Return-Key";

			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction(action)
					.setValue(value)
					.build();
			
			TTLog.log("Recorded action: [" + recordedAction.getAction() + "]");
			
			addRecordedAction(webView, recordedAction);

			// Clear the pending type action
			TouchTestDriver.getInstance().clearPendingType();
		}
	}
	
	public static void recordKeyboardTab(WebView webView) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTLog.log("recordKeyboardTab on webView:" + webView);
	
			// Same choice as for the return key: keyPress in TouchTest Web mode, webKeyboardTab
			// otherwise, with value Tab-Key.
			String action = TouchTestDriver.getInstance().isTouchTestWeb()?"keyPress":"webKeyboardTab";
			String value = "Tab-Key";

			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction(action)
					.setValue(value)
					.build();
			
			TTLog.log("Recorded action: [" + recordedAction.getAction() + "]");
			
			addRecordedAction(webView, recordedAction);

			// Clear the pending type action
			TouchTestDriver.getInstance().clearPendingType();
		}
	}

	/**
	 * Record the keyboard return on a view.
	 */
	public static void recordKeyboardReturn(View view, int keyAction) {
		// WebViews are excluded here and go through recordKeyboardReturn(WebView). The view must
		// be non-null, since the locator from getLocatorOrNull is serialized without a null check.
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			TTLog.log("recordKeyboardReturn on view:" + view);

			// The action type keyboardReturn reaches the TEXT strategy, which then builds a
			// line-based, indexed locator through getTextLocator.
			Locator locator = getLocatorOrNull(view, true, "keyboardReturn");
			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction("keyboardReturn")
					.setLocator(locator.toJson())
					.setKeyAction(keyAction)
					.build();
			
			TTLog.log("Recorded action: [keyboardReturn, locator: " + 
						locator + ", keyAction: " + keyAction + "]");
			
			addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Record the tap 
	 */
	public static void recordTapWithOptions(View view, Map<String, String> options) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			
			//cancel the gesture recording on the view
			TTMotionEventGestureRecorder.getInstance().cancelRecordingOnView(view);
			
			TTLog.log("recordTapWithOptions on view:" + view + ", with options:" + options);

			// With action type tap, fallback strategies pass over clickable children when
			// searching inside a ViewGroup.
			Locator locator = getLocatorOrNull(view, true, "tap");
			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction("tap")
					.setLocator(locator.toJson())
					.setOptions(options)
					.build();
			
			TTLog.log("Recorded action: [tap, locator: " + 
						locator.toJson() + ", options: " + options + "]");
			
			addRecordedAction(view, recordedAction);
		}
	}

	/**
     * Record the switch change in state
	 */
    public static void recordSetSwitch(View view, boolean isSelected) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
            TTMotionEventGestureRecorder.getInstance().cancelRecordingOnView(view);

			// The switch state is recorded as on or off.
			String currentSelected = isSelected? "on" : "off";
			TTLog.log("recordSetSwitch on view:" + view + ", with current selection: " + currentSelected);

			Locator locator = getLocatorOrNull(view, true, "setSwitch");
			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction("setSwitch")
					.setLocator(locator.toJson())
					.setValue(currentSelected)
					.build();
			
			TTLog.log("Recorded action: [setSwitch, locator: " + 
						locator.toJson() + ", selection: " + currentSelected + "]");
			
			addRecordedAction(view, recordedAction);
        }
    }

	/**
	 * Record the double tap.
	 */
	public static void recordDoubleTapWithOptions(View view, Map<String, String> options) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) { 
			//cancel the gesture recording on the view
			TTMotionEventGestureRecorder.getInstance().cancelRecordingOnView(view);
			
			TTLog.log("recordDoubleTapWithOptions on view:" + view + ", with options:" + options);

			Locator locator = getLocatorOrNull(view, true, "doubleTap");

			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction("doubleTap")
					.setLocator(locator.toJson())
					.setOptions(options)
					.build();
			
			TTLog.log("Recorded action: [doubleTap, locator: " + 
									locator.toJson() + ", options: " + options + "]");
			
			addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Record the swipe with precision.
	 */
	public static void recordSwipeWithPrecision(View view, Map<String, String> precision) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			// getDefaultLocator passes no action type, so a TEXT locator here is the view's full
			// text with no index.
			Locator locator = getDefaultLocator(view);
			TTLog.log("recordSwipeWithOptions on view:" + view + ", with precision:" + precision);
			
			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction("swipe")
					.setLocator(locator.toJson())
					.setDirection("")
					.setPrecision(precision)
					.build();
			
			addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Record the "Type" with options.
	 */
	public static void recordTypeWithOptions(Locator locator, EditText view,
			Map<String, String> options) {
		// The value is the field's whole current text, and options are only logged. With the view
		// as source, addRecordedAction holds this action and replaces it on the next type action
		// from the same field.
		if (isRecording() && !TTTouchLocator.isEnabled()) { 
			TTLog.log("recordTypeWithOptions on view:" + view + ", with options:" + options);
			
			TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction("type")
					.setLocator(locator.toJson())
					.setValue(view.getText().toString())
					.build();
			
			TTLog.log("Recorded action: [type, locator: " + locator + ", options: " + options + "]");
			addRecordedAction(view, recordedAction);
		}
	}

	public static void recordScrollToVisible(AbsListView view) {
		if (isRecording() && !TTTouchLocator.isEnabled()){
			// The list is set to select its first visible position before its first child is read.
			view.setSelection(view.getFirstVisiblePosition());
			
			String value = "";
			
			// The value names the first visible row by its text when the first child is a
			// TextView, e.g. text=Apples.
			if(view.getChildAt(0) instanceof TextView){
                value = TEXT_PREFIX + ((TextView)view.getChildAt(0)).getText();
						
				TTRecordedAction recordedAction = new TTRecordedActionBuilder()
														.setAction("scrollToVisible")
														.setLocator("//" + view.getClass().getName())
														.setValue(value)
														.build();

				TTLog.log("======> Recorded action: [scrollToVisible" 
                                    + "//" + view.getClass().getName()
                                    + ", " + value + "]");	
        		
        		addRecordedAction(view, recordedAction);
			}
			else{
				View itemView;
				
				itemView = view.getChildAt(0);
				
				// Otherwise first children are followed down until a view that isn't a ViewGroup,
				// or a null child, is reached.
				while(itemView != null && itemView instanceof ViewGroup){
					itemView = ((ViewGroup)itemView).getChildAt(0);
				}
				
				if(itemView instanceof TextView){
					value = TEXT_PREFIX + ((TextView)itemView).getText();
					
					TTRecordedAction recordedAction = new TTRecordedActionBuilder()
					.setAction("scrollToVisible")
					.setLocator("//" + view.getClass().getName())
					.setValue(value)
					.build();
					
					TTLog.log("======> Recorded action: [scrollToVisible" 
                            + "//" + view.getClass().getName()
                            + ", " + value + "]");	
					
					addRecordedAction(view, recordedAction);
				}
				else{
					// A row without text falls back to the child's locator JSON, or to position=N
					// when there is no locator, e.g. position=12 for a list whose first visible
					// row is 12; a null first child gives the position form.
					Locator locator = getLocatorOrNull(
							view.getChildAt(0), true, "scrollToVisible");

					value = "position=" + view.getFirstVisiblePosition();
					
					if(locator != null){
						value = locator.toJson();
					}
		            
		            TTRecordedAction recordedAction = new TTRecordedActionBuilder()
													.setAction("scrollToVisible")
													.setLocator("//" + view.getClass().getName())
													.setValue(value)
													.build();

					TTLog.log("======> Recorded action: [scrollToVisible"
                        + "//" + view.getClass().getName()
                        + ", " + value + "]");
		            
		            addRecordedAction(view, recordedAction);		
				}
			}
		}
	} 

	/**
	 * Record the scroll action.
	 */
	public static void recordScroll(View view, float offset) {
		if (isRecording() && !TTTouchLocator.isEnabled()) { 
			//invalidate the last precision recording
			TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
			
			// Non-recursive locator: fallback strategies are skipped, so only the preferred
			// strategies applied to the view itself contribute.
			Locator locator = getLocatorForView(view, false, "scroll");
			
			TTRecordedActionBuilder recordedActionBuilder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction;
			
			if(view instanceof WebView){				
				String top = null;
				String left = null;
				
				// For WebViews the page's scroll position comes from the tt_getScrollPos() script
				// as JSON with top and left; the action uses a fixed body locator, and the view
				// locator is only logged.
				String result = TTAUTJavaScriptEvaluator.getInstance().getValue((WebView)view, "tt_getScrollPos()");
				if(result != null && !result.isEmpty()){
					try{
						JsonMapper mapper = new JsonMapper();
						Map<String, Object> resultJson = mapper.fromJson(result, Map.class);
						
						top = String.valueOf(resultJson.get("top"));
						left = String.valueOf(resultJson.get("left"));
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					// When the page reports 0 and 0 but the listener gave a non-zero offset, the
					// offset becomes top and left becomes 0, e.g. offset 240 gives top 240.0 and
					// left 0.
					if(top != null && left != null && top.equals("0") && left.equals("0") && offset != 0){
						//no scroll position reported by the page, fall back to the offset
						top = String.valueOf(offset);
						left = "0";
					}
				}	

				// In TouchTest Web mode the action is scroll, otherwise webScroll.
				String action = TouchTestDriver.getInstance().isTouchTestWeb()?"scroll":"webScroll";
				String locatorString = "{\"locators\":{\"xpath\":{\"xpath_position\":\"//body\"},\"tagname\":\"body[0]\"},\"selected\":\"xpath.xpath_position\"}";
				recordedAction = recordedActionBuilder
									.setAction(action)
									.setLocator(locatorString)
									.setTop(top)
									.setLeft(left)
									.build();
				
				TTLog.log("======> Recorded action: [" + action + " locator=" + locator + 
						   ", top=" + top + ", left=" + left + "]");
			}
			else{
				// Non-web views record the raw offset passed by the listener.
				recordedAction = recordedActionBuilder
                        .setAction("scroll")
                        .setLocator(locator.toJson())
                        .setOffset(offset)
                        .build();

				TTLog.log("======> Recorded action: [scroll locator=" + locator + 
						   ", offset=" + offset + "]");
			}
			
			addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Record the value changes on the Picker.
	 */
	public static void recordPicker(View view, float newValue) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			//cancel the gesture recording on the view
			TTMotionEventGestureRecorder.getInstance().cancelRecordingOnView(view);
			
			// The picker's new value is stored as the offset of a setStepper action.
			Locator locator = getDefaultLocator(view);
			
			TTLog.log("NumberPicker.onValueChangeListener [View=" + view + 
									", new value=" + newValue + "]");
			TTRecordedActionBuilder recordedActionBuilder = new TTRecordedActionBuilder();
			TTRecordedAction recordedAction = 
				recordedActionBuilder
									.setAction("setStepper")
									.setLocator(locator.toJson())
									.setOffset(newValue)
									.build();
			addRecordedAction(view, recordedAction);
		}
	}

	/**
	 * Locator mode is not checked here, but addRecordedAction drops the action while it is
	 * enabled. Views whose direct parent is a ListView are not recorded as pans.
	 */
	public static void recordPan(View view, String precision) { 
		if (isRecording() 
				//Pan is not recorded on web views
				&& !(view instanceof WebView)  
				&& !(view.getParent() instanceof ListView) ) {
			Locator locator = getDefaultLocator(view);

			//put 0 as default offset for Pan
			addRecordedAction(view, new TTRecordedActionBuilder()
					.setAction("pan")
					.setLocator(locator.toJson())
					.setPrecision(precision)
					.setOffset(0)
					.build());
		}
	}

	/**
	 * Records the map region once the map has stopped moving: the center and span
	 * are polled until two consecutive reads match.
	 */
	public static void recordSetMapRegion(final View view) { 
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			// The view must be a MapView. This method blocks the calling thread until the map
			// stops moving.
			final MapView mapView = (MapView)view;
			
			Locator locator = getLocatorForView(mapView, false, "setMapRegion");
			
			TTRecordedActionBuilder recordedActionBuilder = 
					new TTRecordedActionBuilder();

			String oldCenterPoint = mapView.getMapCenter().getLatitudeE6() / 1E06F + "," 
									+ mapView.getMapCenter().getLongitudeE6() / 1E06F;
			String oldSpan = mapView.getLatitudeSpan() / 1E06F + "," 
							+ mapView.getLongitudeSpan() / 1E06F;					
			
			// Delays grow as 300 ms, 400 ms, 500 ms and so on. The loop stops when a read equals
			// the previous read, which can't happen on the first pass since the previous values
			// start empty, so a map that is already still is recorded after 300 + 400 = 700 ms.
			// The loop has no upper bound.
			long loopTime = 300; //initial polling delay, grows by 100ms each round
			String previousCenterPoint = "";
			String previousSpan = "";				
			
			while (true) {
				try {
					Thread.sleep(loopTime);
					loopTime+=100;
				} catch (InterruptedException e) {
				}					
				
				// E6 values are microdegrees, so dividing by 1E6 gives degrees, e.g. latitudeE6
				// 12500000 gives 12.5.
				String newCenterPoint = mapView.getMapCenter().getLatitudeE6() / 1E06F + "," 
										+ mapView.getMapCenter().getLongitudeE6() / 1E06F;
				String newSpan = mapView.getLatitudeSpan() / 1E06F + "," 
							+ mapView.getLongitudeSpan() / 1E06F;		
				
				TTLog.log("SetRegionMap : map still moving (" + newCenterPoint + "/" + newSpan + ")...");
				TTLog.log("                                (" + previousCenterPoint + "/" + previousSpan + ")...");
				
				// Center and span must both be unchanged between two reads.
				if(previousCenterPoint.equals(newCenterPoint)
						&& previousSpan.equals(newSpan)){
					break;
				}		
				
				previousCenterPoint = newCenterPoint;
				previousSpan = newSpan;
			}
			
			TTRecordedAction recordedAction = 
					recordedActionBuilder
										.setAction("setMapRegion")
										.setLocator(locator.toJson())
										.setCenter(previousCenterPoint)
										.setSpan(previousSpan)
										.build();
			addRecordedAction(mapView, recordedAction);
		}		
	}

	/**
	 * Record the progress set on a slider.
	 */
	public static void recordSetSlider(View view, int progress) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
			TTMotionEventGestureRecorder.getInstance().cancelRecordingOnView(view);
			Locator locator = getDefaultLocator(view);
	
			TTRecordedActionBuilder recordedActionBuilder = new TTRecordedActionBuilder();
			// The progress is recorded as its decimal string, e.g. 35 gives 35.
			recordedActionBuilder.setAction("setSlider")
								 .setLocator(locator.toJson())
								 .setValue(Integer.toString(progress));
					        
			addRecordedAction(view, recordedActionBuilder.build());
		}
	}

	public static void recordPinch(View view, float scale, String precision) {
		if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)){
			Locator locator = getDefaultLocator(view);

			addRecordedAction(view, new TTRecordedActionBuilder()
					.setAction("pinch")
					.setLocator(locator.toJson())
					.setScale(scale)
					.setPrecision(precision)
					.build());
		}
    }

	public static void recordRotate(View view, float angle, String precision) {
        if (isRecording() && !TTTouchLocator.isEnabled() && !(view instanceof WebView)) {
            Locator locator = getDefaultLocator(view);

            addRecordedAction(view,	new TTRecordedActionBuilder()
							.setAction("rotate")
							.setLocator(locator.toJson())
							.setAngle(angle)
							.setPrecision(precision)
							.build()
            );
        }
    }

    /**
     * Adds an action to the Recorded Actions queue to record the orientation of the device.
     */
    public static void recordOrientationChange(String oldOrientation, String newOrientation) {
        if (isRecording()  && !TTTouchLocator.isEnabled()) {
    		TTLog.log("onOrientationChanged [old orientation=" + oldOrientation + "to new orientation=" + newOrientation + "]");

			TTRecordedAction action = null;
			
			// In TouchTest Web mode a setOrientation action carries the new orientation; otherwise
			// the orientation string itself is the action name.
			if(TouchTestDriver.getInstance().isTouchTestWeb()){
				action =
						new TTRecordedActionBuilder()
							.setAction("setOrientation")
				    		.setOrientation(newOrientation)
				    		.build();
			}
			else{
				action =
						new TTRecordedActionBuilder()
							.setAction(newOrientation)							
				    		.build();
			}

            TTLog.log("======> Recorded action: [" + newOrientation + "]");
			
			addRecordedAction(null, action);
        }
    }

	/**
	 * allLocatorMode true turns fallback strategies on, and no action type is given.
	 */
	protected static Locator getDefaultLocator(View view) {
		boolean allLocatorMode = true;
		return getLocator(view, allLocatorMode);
	}
	
	protected static Locator getLocator(View view, boolean allLocatorMode) {
        return getLocatorOrNull(view, allLocatorMode, null);
    }    
	
	/**
	 * Returns null for a null view instead of building a locator.
	 */
	protected static Locator getLocatorOrNull(View view, boolean allLocatorMode, String actionType) {
		if (view == null) {
			return null;
		} else {
			return getLocatorForView(view, allLocatorMode, actionType);
		}
	}	
	
    /**
     * 
     * @param view
     * @param allLocatorMode
     * @param actionType the action being recorded; it changes how text locators are built.
     */
	public static  Locator getLocatorForView(View view, boolean allLocatorMode, String actionType) {
		TTLog.log("getLocatorForView [view: " + view + ", recursive: " + allLocatorMode + ", action: " + actionType + "]");
		return getAllLocator(view,allLocatorMode,actionType);		
	}    
	
	public static Locator getAllLocator(View view, boolean recursive, String actionType) {
		return getAllLocator(null, view, recursive, actionType, false);
	}

	public static Locator getAllLocator(View rootView, View view, boolean recursive, String actionType, boolean optimalOnly) {
		// recursive decides whether fallback strategies run, and actionType is stored as the root
		// path that getLocatorForStrategy receives as its action.
		LocatorSettings locatorSettings = new LocatorSettings();
		locatorSettings.setEnabled(recursive);
		locatorSettings.setRootPath(actionType);
		
		Locator newLocator = new Locator();
		         		
		//This val is used to stop going to lower strategy 
	  	boolean breakTheLoop = false;			    
		
		String rootPath = locatorSettings.getRootPath();

		List<Strategy> preferredStrategies = locatorSettings.getPreferredStrategies();
	  	// Preferred strategies are tried in order, and every non-empty result is added. Once a
	  	// TEXT, ID or PLACEHOLDER locator is found breakTheLoop is set; for an EditText or
	  	// CompoundButton, reaching TEXT after that ends the search and skips fallbacks, while
	  	// reaching it before only skips TEXT.
	  	for(Strategy currentStrategy : preferredStrategies) {				   
	  		//Avoid turn the type EditText to text
	  		if (currentStrategy == Strategy.TEXT && (view instanceof EditText || view instanceof CompoundButton)) {
	  			if (breakTheLoop == false) {
	  				continue;
	  			}
	  			//a 'safe' strategy was already found
	  			return newLocator;
	  		}

	  		String locator = getLocatorForStrategy(rootView, view, currentStrategy, rootPath);
	  		// The strategy is derived again from the locator's prefix, since the TEXT strategy can
	  		// yield starts-with or ends-with locators.
	  		Strategy adjustedStrategy = getStrategyForText(locator, currentStrategy);

	  		if (locator != null && !locator.isEmpty()) {					
	  			newLocator.addLocator(view, locator, adjustedStrategy);
	  			
	  			//mark that a 'safe' strategy was found for this view
	  			if (breakTheLoop == false && (adjustedStrategy == Strategy.TEXT || adjustedStrategy == Strategy.ID ||
	  					adjustedStrategy == Strategy.PLACEHOLDER)) {
	  				breakTheLoop = true;
	  			}
	  		}
	  		
	  		// With optimalOnly, the search ends at the first exact TEXT locator once a TEXT, ID or
	  		// PLACEHOLDER locator exists.
	  		if(optimalOnly && breakTheLoop && adjustedStrategy == Strategy.TEXT){
	  			return newLocator;
			}
	  	}

	  	// Fallbacks run only when optimalOnly is false and recursive was true; each fallback
	  	// strategy the locator lacks is searched in the view and its descendants.
	  	if (!optimalOnly && locatorSettings.isEnabled()) {
		  	for(Strategy currentStrategy : locatorSettings.getFallbackStrategies()) {
			  	//Avoid turn the type EditText to text
			  	if (currentStrategy == Strategy.TEXT && 
			  			(view instanceof EditText || view instanceof CompoundButton)) {
			  		continue;
			  	}
			  	
			  	if (!newLocator.hasLocator(currentStrategy)){
			  		attachLocatorRecursively(rootView, view, currentStrategy, newLocator, locatorSettings);
			  	}
		  	}
	  	}
		return newLocator;
	}

	/**
	 * Maps a locator back to its strategy by prefix; null, or a locator without a text prefix,
	 * keeps the given strategy, e.g. textEndsWith=Total gives TEXT_ENDS_WITH.
	 */
	private static Strategy getStrategyForText(String locator, Strategy currentStrategy) {
		Strategy adjustedStrategy = currentStrategy;
		
		if (locator != null) {
			if(locator.startsWith(TEXT_STARTS_WITH_PREFIX)) {
		  		adjustedStrategy = Strategy.TEXT_STARTS_WITH;
		  	} else if(locator.startsWith(TEXT_ENDS_WITH_PREFIX)) {
		  		adjustedStrategy = Strategy.TEXT_ENDS_WITH;
		  	} else if(locator.startsWith(TEXT_PREFIX)) {
		  		adjustedStrategy = Strategy.TEXT;
		  	}
		}
		
		return adjustedStrategy;
	}

	@SuppressWarnings("unused")
	protected static boolean attachLocatorRecursively(View rootView, View view, Strategy preferedStrategy, Locator newLocator, LocatorSettings locatorSettings) {
		// Tries the strategy on the view itself; a match is added and made the locator's strategy
		// unless the locator is already precise. Without a match on a ViewGroup, each child is
		// searched in turn with the same strategy.
		boolean isFull = false;
		
		//try the preferredStrategy first.
		String locator = getLocatorForStrategy(rootView, view, preferedStrategy, locatorSettings.getRootPath());
		
		if (locator != null && !locator.isEmpty()) {
			if (!newLocator.isPreciseStrategy()) {
				//this locator is not empty, use the current strategy
				TTLog.log("Setting optimal strategy in recursion: " + Locator.getStrategyName(preferedStrategy));
				newLocator.addLocator(view, locator, preferedStrategy);
				newLocator.setStrategy(preferedStrategy);
			}
		}
		else{
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)view;
				int nbChilds = viewGroup.getChildCount();
	
				//loop through all childs until one gives a match
				for (int i = 0; i < nbChilds; i++) {
					View child = viewGroup.getChildAt(i);
	
					//for a tap, clickable children are skipped
					if(locatorSettings.getRootPath() == "tap" && child.isClickable()){
						continue;
					}
	
					isFull = attachLocatorRecursively(rootView, child, preferedStrategy, newLocator, locatorSettings);
					
					if (isFull) {		
						return true;
					}
				}
			}
		}
		
		return isFull;
	}
	
	/**
	 * Returns the locator string for one strategy, an empty string when the strategy doesn't
	 * apply, and null when an index can't be found; callers treat null and empty alike. The action
	 * decides how TEXT is built.
	 */
	protected static String getLocatorForStrategy(View rootView, View view, Strategy strategy, String action){
		long startTime = System.currentTimeMillis();		
		
		try {		
			switch(strategy) {
				case ACCESSIBILITY_LABEL:
					if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
						String description = view.getContentDescription().toString();										
						// The content description gets an index among views with the same
						// description, e.g. the second Search button gives Search[1].
						return getLocatorWithIndex(rootView, view, Strategy.ACCESSIBILITY_LABEL, description);							
					} else {
						return "";
					}										
				case CLASSNAME:
					String className = view.getClass().getName();
			
					//Strip the package name if view is an android widget.
					if (className.startsWith(WIDGET_PACKAGE_PREFIX)){
						className = className.substring(WIDGET_PACKAGE_PREFIX.length());
					}
						
					int index = getLocatorIndexForStrategy(rootView, view, strategy, className);
					
					// A Button whose index is above 5 is located by parent path when that yields a
					// non-empty result; otherwise, and for other classes, the indexed class name
					// is returned.
					if ( index > MAX_PARENT_DEPTH && className.equals(buttonClassName) ){
						//For Button object, it is not recommended to use the index as locator. 
						//It is better to present the locator using its parent info
						String parentPathLocator = getLocatorForStrategy(rootView, view, Strategy.PARENT_PATH, action);
						
						if(parentPathLocator.length() > 0){
							return parentPathLocator;
						}

					}
					
					// E.g. the third Button in the hierarchy has index 2 and gives Button[2], the
					// first gives just Button, and an index of -1 gives null.
					className = appendIndex(className, index);
					return className;
	
				case TAG:
					Object tagObj = view.getTag();
					// Only String and Number tags are usable; any other tag object gives no
					// locator.
					if ( (tagObj instanceof String) || (tagObj instanceof Number)) {
						String tag = tagObj.toString();
						return getLocatorWithIndex(rootView, view, Strategy.TAG, tag);
					} else {
						return "";
					}				
				case PLACEHOLDER:
					if (view instanceof EditText && ((EditText)view).getHint() != null &&
							((EditText)view).getHint().length() > 0) {
						String hint = ((EditText)view).getHint().toString();
						return getLocatorWithIndex(rootView, view, Strategy.PLACEHOLDER, hint);							
					} else {
						return "";
					}
							
				case ID:
					//Check for a Touchtest Id first
					String touchTestId = TouchTestDriver.getInstance().getTouchTestId(view);
					if (touchTestId != null) {
						return touchTestId;
					} else {
						return getResourceLocator(rootView, view);
					}

				case TEXT:
					// A fragment's stored text is used first, as text= plus that text, without an
					// index.
					String fragmentLocator = getFragmentText(view);
					if(fragmentLocator != null){
						return (TEXT_PREFIX + fragmentLocator);
					}
				
					if (view instanceof TextView) {
						TextView textView = (TextView)view;
						// For actions other than type, getTextLocator builds a possibly truncated,
						// indexed locator. For type, and for a null action, the whole current text
						// is used as text= with no index, e.g. text=Hello world.
						if (action != null && !action.equalsIgnoreCase("type")) {
							String textLocator = getTextLocator(rootView, textView);
							if (textLocator != null) {
								return textLocator;
							} else {
								return "";
							}
						} else {
							if (textView.getText() != null) {
								return (TEXT_PREFIX + textView.getText().toString());
							} else {
								return "";
							}
						}
					} else {
						return "";
					}
	
				case XPATH_ID:				
					if (view.getParent() instanceof View) {
						TTNativeElement element;
						TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();
						View parentView = (View)view.getParent();
						
						int parentCount = 0;
						// Searches at most five ancestors for one with a touchTestId, stopping
						// early at the top view whose parent is not a View. The result is relative
						// to that ancestor, e.g. //LinearLayout[@touchTestId='form']/ followed by
						// the element's path from it.
						while (parentView != null && parentCount < MAX_PARENT_DEPTH) {
							if ((parentView.getParent() instanceof View) == false) {
								break;
							}
							
							if (touchTestDriver.getTouchTestId(parentView) != null) {
								element = TTNativeElement.elementWithView(view, true);
								
								return "//" + parentView.getClass().getSimpleName() + 
										"[@touchTestId='" + touchTestDriver.getTouchTestId(parentView) + 
										"']/" + element.getXPathFromParent(parentView);
							}
							else {							
								parentView = (View)parentView.getParent();
							}

							++parentCount;								
						}
					}
					
					return "";								
	
				case XPATH_CLASSNAME:
					//TODO use getParent method from TTNativeElement
					if (view.getParent() instanceof View){
						View parentView = (View)view.getParent();
						boolean foundSingleMatch = false;
						String sClassName = "";
						// Climbs until an ancestor whose class name gives index 0 among CLASSNAME
						// matches, meaning the first view of that class in the hierarchy; the path
						// then starts from that ancestor's simple class name.
						while (parentView != null && parentView != parentView.getParent()){
							sClassName = parentView.getClass().getSimpleName();
							TTLog.log("XPATH_CLASSNAME, view: " + view.getClass().getSimpleName() + ", parent: " + sClassName);
							
							int parentIndex = getLocatorIndexForStrategy(rootView, parentView, Strategy.CLASSNAME, sClassName);
	
							if(parentIndex == 0){
								foundSingleMatch = true;
								break;
							}
							
							if((parentView.getParent() instanceof View)){
								parentView = (View)parentView.getParent();
							}
							else{
								parentView = null;
							}
						}
						
						if(foundSingleMatch){								
							TTNativeElement element = TTNativeElement.elementWithView(view, true);							
						
							return "//" + sClassName + "/" + element.getXPathFromParent(parentView);
						}			
					}
					
					return "";
					
				case XPATH_FULL:
					if (view.getParent() instanceof View) {
						View parentView = (View)view.getParent();
						
						// Climbs to the topmost ancestor whose parent is not a View and builds the
						// path from there.
						while (parentView != null && parentView.getParent() instanceof View && parentView != parentView.getParent()){
							parentView = (View)parentView.getParent();
						}
						
						if(parentView != null){						
							TTNativeElement element = TTNativeElement.elementWithView(view, true);						
							
							return "//" + parentView.getClass().getSimpleName() + "/" + element.getXPathFromParent(parentView);
						}
					}
					
					return "";					
				default:
					return "";
			}
		}
		finally{
			// Logs how long the strategy took, on every return path.
			TTLog.log("TJ getLocatorBy " + strategy + " in " + (System.currentTimeMillis() - startTime) + "ms");
		}
	}

	/**
	 * Names the view by its resource entry, trying the string type and then the id type for the
	 * view's id, with an index; null when neither resolves.
	 */
	private static String getResourceLocator(View rootView, View view) {
		//try the string resource name first, then the id name
		String resourceName = TTR.getString(TTRecorder.STRING_RES_TYPE, view.getId());
			
		if(resourceName == null){
			resourceName = TTR.getString(TTRecorder.ID_RES_TYPE, view.getId());
		}
			
		if (resourceName == null) {
			return null;
		} 
		else{ 
			return getLocatorWithIndex(rootView, view, Strategy.ID, resourceName);	
		}
	}

	/**
	 * E.g. a 95-character line keeps its first 80 characters; shorter strings are returned
	 * unchanged.
	 */
	private static String truncateToMaxLength(String root) {
		String result = root;
		
		if (result.length() > MAX_LOCATOR_LENGTH) {
			result = result.substring(0, MAX_LOCATOR_LENGTH);
		}
				
		return result;
	}

	/**
	 * Builds a text locator from a TextView's text; empty text gives null.
	 */
	private static String getTextLocator(View rootView, TextView textView) {
		String result = null;
		
		String viewText;
		String startText;
		String endText;
		
		viewText = textView.getText().toString();

		if (viewText != null && viewText.length() > 0 ) {
			// Splits on runs of CR and LF, so blank lines between text lines vanish, while a
			// leading line break leaves an empty first element.
			String[] lines = viewText.split("[\\r\\n]+");			
			// Text made of line breaks alone has no line to locate by.
			if (lines.length == 0) {
				return result;
			}
			
			//Use this strategy as the main one.
			Strategy strategy = Strategy.TEXT;
			String locatorText;
			
			// A single line longer than 80 characters is cut to 80 and matched with starts-with; a
			// shorter one is matched exactly.
			if (lines.length == 1) {
				//text only out of 1 lines
				if (viewText.length() > MAX_LOCATOR_LENGTH) {
					//text too long
					viewText = viewText.substring(0, MAX_LOCATOR_LENGTH);					
					strategy = Strategy.TEXT_STARTS_WITH;
				}
				
				locatorText = viewText;
			} else {
				//text out of many lines, use first and last lines content to create locator 
				startText = lines[0];
				
				if (startText.length() > 0) {
					//use first valid (non empty) line 
					startText = truncateToMaxLength(startText);
										
					// With several lines the first line is tried first. If the view's index for it
					// is above 0, the last line is indexed with the starts-with strategy and used
					// as ends-with when its index is lower. E.g. first-line index 2 and last-line
					// index 0 give textEndsWith= the last line; a last-line index of -1 also
					// counts as lower.
					int startIndex = getLocatorIndexForStrategy(rootView, textView, strategy, startText);
					
					if (startIndex > 0) {
						//use starts with
						strategy = Strategy.TEXT_STARTS_WITH;
						
						endText = lines[lines.length - 1];

						if (endText.length() > 0) {
							//use last valid (non empty) line and truncate if necessary to make sure it does not exceed limit
							endText = truncateToMaxLength(endText);
							
							int endIndex = getLocatorIndexForStrategy(rootView, textView, strategy, endText);

							//if the index is lower for the end text, use the end text
							if (endIndex < startIndex) {
								strategy = Strategy.TEXT_ENDS_WITH;
							
								locatorText = endText;								
							} else {
								locatorText = startText;
							}
						} else {
							locatorText = startText;
						}					
					} else {
						locatorText = startText;
					}
				} else {
					//use last valid (non empty) line and truncate if necessary to make sure it does not exceed limit
					endText = lines[lines.length - 1];
					
					// An empty first line, from text starting with a line break, makes the last
					// line the locator with ends-with.
					if (endText.length() > 0) {
						endText = truncateToMaxLength(endText);
						locatorText = endText;
						
						//use ends with
						strategy = Strategy.TEXT_ENDS_WITH;
					}
					else {
						locatorText = null;
					}
				}
			}

			if (locatorText != null) {
				// The prefix and index are added by getTextStrategyLocator, which yields null when
				// the view isn't among the matches.
				result = getTextStrategyLocator(rootView, textView, strategy, locatorText);
			}
		}
		
		return result;
	}

	private static String getTextStrategyLocator(View rootView, View view,
			Strategy strategy, String suffix) {
		String retval;
		// E.g. strategy TEXT_STARTS_WITH, suffix Order and index 1 give textStartsWith=Order[1].
		int index = getLocatorIndexForStrategy(rootView, view, strategy, suffix);
		
		String prefix = null;
		if (strategy == Strategy.TEXT_STARTS_WITH) {
			prefix = TEXT_STARTS_WITH_PREFIX;
		} else if (strategy == Strategy.TEXT_ENDS_WITH) {
			prefix = TEXT_ENDS_WITH_PREFIX;
		} else if (strategy == Strategy.TEXT) {
			prefix = TEXT_PREFIX;
		}
		
		retval = prefix + suffix;
		retval = appendIndex(retval, index);
		
		return retval;
	}	
	
	private static String getLocatorWithIndex(View rootView, View view, Strategy strategy, String suffix) {
		String retval;
		// A registered fragment index takes precedence over the position in the hierarchy.
		int index = getFragmentViewIndex(view);
		if(index < 0){
			index = getLocatorIndexForStrategy(rootView, view, strategy, suffix);
		}
		
		retval = suffix;
		retval = appendIndex(retval, index);
	
		return retval;		
	}

	/**
	 * Index 0 leaves the string bare, a positive index is appended in brackets, and a negative
	 * index, meaning not found, turns the result into null.
	 */
	private static String appendIndex(String retval, int index) {
		String result = retval;
		
		if (index < 0){
			result = null;
		}
		else if(index > 0){
			result = retval + "[" + index + "]";
		}	
		
		return result;
	}
	
	
	protected static int getLocatorIndexForStrategy(View rootView, View view, Strategy strategy, String suffix) {
		long startTime = System.currentTimeMillis();			
		
		try {
			TTNativeElement root = null;
			
			// The search root is the given rootView when the window was retrieved from the system,
			// and the driver's root element otherwise.
			if(TTActivityManager.getInstance().isWindowRetrievedFromSystem()){
				root = TTNativeElement.elementWithView(rootView, false);
			}
			else{
				root = TTNativeElement.rootElement();
			}
			
	
			return indexOfViewInElements(view, root, strategy, suffix);
		}
		finally {
			TTLog.log("TJ getLocatorIndexForStrategy in " + (System.currentTimeMillis() - startTime) + "ms");			
		}
	}	
	
	protected static int indexOfViewInElements(View view, TTNativeElement root, Strategy strategy,  String suffix) {
		int index = 0;		
		
		if (root == null){
			TTLog.log("ERROR !! Not found in the hierarchy : " + view);										
			return -1;
		}
		else{
			// The index is the view's position among all elements matching the strategy and value;
			// if the view appears more than once the last position wins, and absence gives -1.
			// E.g. three Buttons with the view second gives 1.
			List<TTNativeElement> elements = root.findElementsBy(strategy, suffix);		
			boolean found = false;
			
			for(int i=0; i<elements.size(); i++){	
				if(view == elements.get(i).getView()){							
					found = true;							
					index = i;
				}					
			}				

			
			if (!found){
				TTLog.log("ERROR !! Not found in the hierarchy : " + view);										
				return -1;
			}
		}		
		
		return index;
	}

	/**
	 * Capture the screenshot requested by the task and record it.
	 * @param task
	 */
	public static void captureScreenshot( Task task ) {
        // Reads uid, supplementName, captureMode and locator from the task's params map;
        // captureMode defaults to viewOnly.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> data = (Map<String, Map<String, String>>)task.getData();

            if ( data != null ) {
                Map<String, String> params = data.get("params");
                if ( params != null ) {
                	String uid = params.get("uid");
                	String supplementName = params.get("supplementName");
                	String captureMode = params.get("captureMode");
                	
                	//the behavior is view only if it does not have any captureMode.
                	if (captureMode == null) {
                		captureMode = "viewOnly";
                	}
                	
                	String locatorString = params.get("locator");

                    Locator locator = Locator.parse(locatorString);
                    String locatorValue = locator.getSelectorValue();
                    
                    String imageBase64String = null;
                    TTNativeElement element;
                    
                	//if locatorValue is empty, returns the full screenshot
        			if(locatorValue == null || "".equals(locatorValue)){
	                	imageBase64String = TTScreenShot.screenshot();
	                } else {
	                	boolean isFrame = true;
	
	    				if (!locatorValue.startsWith("frame=") && !captureMode.equals("frameViews")) {                    
	                        isFrame = false;		                        
	                    }
	    				
	    				//if a frame value is present, then 
	    				if (isFrame) {
		        			imageBase64String = TTAutomationTaskHandler.getScreenshotWithBounds(locatorValue, captureMode);
	    				} else {	    				
	    					element = TTAutomationTaskHandler.findElement(locatorValue);
	        				
	        				if (element != null && element.getView() != null) {                            
	        					imageBase64String = TTScreenShot.screenshot(element.getView());
	        				}
	    				}
	                }

                    if (imageBase64String != null) {
					    
                    	// Added through addRecordedAction, so nothing is queued while recording is
                    	// off or locator mode is on.
                    	TTRecorder.addRecordedAction(null, new TTRecordedActionBuilder()
                    		.setAction("output-captureScreenshot")
                    		.setScreenshot(imageBase64String)
                    		.setUid(uid)
                	    	.setSupplementName(supplementName)
                    		.setTolerance("")
                        	.setCaptureMode(captureMode)
                    		.build());

                    } else {
                        TTLog.log("Unexpected error while capturing view screenshot");
                    }
                } else {
                    TTLog.log("Unable to capture screenshot, no params found in task");
                }
            } else {
                TTLog.log("Unable to capture screenshot, empty data in task");                
            }

        } catch (Exception e) {
            // Any exception, including a failed cast of the task data, is logged, and nothing is
            // recorded.
            TTLog.log("Unable to capture screenshot", e);
        }
    }
	
    /**
     * Capture the web view screenshot requested by the task and record it.
     */
	public static void webCaptureScreenshot( Task task ) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> data = (Map<String, Map<String, String>>)task.getData();

            if ( data != null ) {
                Map<String, String> params = data.get("params");
                if ( params != null ) {
                	String uid = params.get("uid");
                	String supplementName = params.get("supplementName");
                	String locatorString = params.get("locator");

                    Locator locator = Locator.parse(locatorString);
                    String locatorValue = locator.getSelectorValue();
                    
                	String imageBase64String = null;

					// The first WebView found is captured; a selector other than frame= is handed
					// to screenshotWebView along with the view.
					TTNativeWebViewElement element = 
							(TTNativeWebViewElement) TTAutomationTaskHandler.findElement("kindof=android.webkit.WebView");
					
					if (element != null && element.getView() != null) {
                        if (locatorValue != null && !"".equals(locatorValue)) {
		    				if (!locatorValue.startsWith("frame=")) {
		    					imageBase64String = TTScreenShot.screenshotWebView(element.getView(), locatorValue);
		    				}
		    				else{
		    					// A frame selector gives four integers passed in order, e.g.
		    					// frame={10,20,300,400} becomes 10, 20, 300 and 400. Fewer than
		    					// four values or a non-number throws, which the catch below logs.
		    					locatorValue = locatorValue.replaceAll("frame=", "");
		    					locatorValue = locatorValue.replace("{", "");
		    					locatorValue = locatorValue.replace("}", "");
		    					
		    					String [] values = locatorValue.split(",");
		    					imageBase64String = TTScreenShot.screenshotWebView(element.getView(), Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]));
		    				}
		                } 
                        else{
                        	imageBase64String = TTScreenShot.screenshot(element.getView());
                        }                            
					}

                    if (imageBase64String != null) {
					    
                    	TTRecorder.addRecordedAction(null, new TTRecordedActionBuilder()
                    		.setAction("output-webCaptureScreenshot")
                    		.setScreenshot(imageBase64String)
                    		.setUid(uid)
	                    	.setSupplementName(supplementName)
                    		.setTolerance("")
                    		.build());
                    } else {
                        TTLog.log("Unexpected error while capturing web view screenshot");
                    }
                } else {
                    TTLog.log("Unable to capture screenshot, no params found in task");
                }
            } else {
                TTLog.log("Unable to capture screenshot, empty data in task");
            }

        } catch (Exception e) {
            TTLog.log("Unable to capture screenshot", e);
        }
    }
	
	/**
	 * Record selectItem action for spinner.
	 */
	public void recordSelectItem(int spinnerId) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			// The locator is the spinner's numeric id, e.g. id=42, not a resource name.
			String locator = "id=" + Integer.toString(spinnerId);

            TTRecordedAction action = new TTRecordedActionBuilder()
                    .setAction("selectItem")
                    .setLocator(locator)
                    .build();
            
            TTLog.log("======> Recorded action: [selectItem" + " locator=" + locator);            

			addRecordedAction(null, action);
       }
	}	

	/**
	 * Record selectDate action for DateTimePickerDialog
	 */
	public static void recordSelectDate(String locator, String dateType, String dateString) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			// Nothing is recorded without a date type. The string is parsed with the format for
			// that type and rewritten as yyyy-MM-dd hh:mm:ss a; a null, empty or unparsable string
			// still records the action with an empty dateValue.
			if (dateType != null) {
				String dateValue = "";
				
				if (dateString != null && !dateString.isEmpty()) {
					try {
						final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
						Date currentDate = null;
	
						currentDate = getDateFormat(dateType).parse(dateString);
						
						dateValue = dateFormat.format(currentDate);
					}
					catch (ParseException e) {
						TTLog.log("recordSelectDate: Unable to parse dateString=\"" + dateString + "\"");
					}
				}				

	            TTRecordedAction action = new TTRecordedActionBuilder()
	                    .setAction("selectDate")
	                    .setLocator(locator)
	                    .setDateValue(dateValue)
	                    .build();

	            TTLog.log("======> Recorded action: [selectDate" + " locator=" + locator + " dateValue=\"" + dateValue + "\"");
				addRecordedAction(null, action);
			}
		}
	}

	/**
	 * date, month, week, time and datetime-local select their own formats; any other type uses the
	 * date format.
	 */
	private static DateFormat getDateFormat(String dateType) {
		DateFormat dateFormat = DATE_FORMAT;
		
		if (dateType.equals("date")) {
			dateFormat = DATE_FORMAT;
		} else if (dateType.equals("month")) {
			dateFormat = MONTH_FORMAT;
		} else if (dateType.equals("week")) {
			dateFormat = WEEK_FORMAT;
		} else if (dateType.equals("time")) {
			dateFormat = TIME_FORMAT;
		} else if (dateType.equals("datetime-local")) {
			dateFormat = DATETIME_LOCAL_FORMAT;
		}
		
		return dateFormat;
	}

	/**
	 * Record dismiss action for non WebView
	 */
	public void recordDismiss() {
		// Not recorded in TouchTest Web mode; the locator is always empty.
		if (isRecording() && !TTTouchLocator.isEnabled() && !TouchTestDriver.getInstance().isTouchTestWeb()) {
			String locator = "";

            TTRecordedAction action = new TTRecordedActionBuilder()
                    .setAction("dismiss")
                    .setLocator(locator)
                    .build();
			
            TTLog.log("======> Recorded action: [dismiss locator=" + locator + "]");
			addRecordedAction(null, action);
       }
	}

    /**
     * Special case: the user shook the device.
     */
    public static void recordShake() {
        if (isRecording() && !TTTouchLocator.isEnabled()) {
        	//invalidate the last precision recording
			TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();        	
        	
            TTLog.log("recordShake:");

            TTRecordedAction action = new TTRecordedActionBuilder()
                .setAction("shake")
                .build();

            TTLog.log("Recorded action: [shake]");
            addRecordedAction(null, action);
       }
    }
    
	/**
	 * Activate/Deactivate the mode touchTest Locator of the user.
	 * @param task
	 */
	public static void activateTouchTestLocator(Task task) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> data = (Map<String, Map<String, String>>)task.getData();

            if ( data != null ) {
                Map<String, String> params = data.get("params");
                if ( params != null ) {
                    String actionMode = params.get("action");
                    String outputMode = params.get("output");
                    String validationMode = params.get("validation");                    
                    String cmd = params.get("cmd");
                    String uid = params.get("uid");
                    String supplementName = params.get("supplementName");
                	String captureMode = params.get("captureMode");
                    
                    // Empty strings become null, so TTTouchLocator sees a single form for an
                    // absent mode.
                    if (actionMode != null && actionMode.length() == 0) {
                        actionMode = null;
                    }

                    if (outputMode != null && outputMode.length() == 0) {
                    	outputMode = null;
                    }

                    if (validationMode != null && validationMode.length() == 0) {
                    	validationMode = null;
                    }

                    // Locator mode is enabled only when cmd is enable; any other value, or a
                    // missing cmd, disables it.
                    TTTouchLocator.setEnabled("enable".equals(cmd), actionMode, outputMode, validationMode, uid,
						supplementName, captureMode);
                } else {
                    TTLog.log("Unable to capture screenshot, no params found in task");
                }
            } else {
                TTLog.log("Unable to capture screenshot, empty data in task");                
            }

        } catch (Exception e) {
            TTLog.log("Unable to capture screenshot", e);
        }
	}
	
	/**
	 * Record final results from getLocatorForView to the to be recorded list of actions
	 * deactivate Locator mode. Need to call after getLocatorForView or anything that finish and want to 
	 * switch back to recording mode. 
     * @param locator The set of all possible locators for a View
     */
	public static void sendLocatorsAndDeactivateTouchTestLocator(Locator locator, String uid, String supplementName){
		if(isRecording()){
			// addRecordedAction drops actions while locator mode is enabled, and this runs before
			// setEnabled(false), so the result goes straight to the queue; only the recording flag
			// is checked.
			addAction(new TTRecordedActionBuilder()	//add to the stack immediately, cannot add with addrecordAction().
						.setAction("locatorResults")
						.setLocators(locator)
						.setUid(uid)
						.setSupplementName(supplementName)
						.build()); 	
		}
		TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
	}

	public static void sendScreenshotAndDeactivateTouchTestLocator(String screenshot,  Locator locator, String uid, String supplementName) {
		if (isRecording()) {
			// The action name follows the current locator mode: output-webCaptureScreenshot in web
			// screenshot validation mode, output-captureScreenshot otherwise. Locator mode is left
			// as it is.
			addAction(new TTRecordedActionBuilder()	//add to the stack immediately, cannot add with addRecordedAction().
					.setAction(TTTouchLocator.getMode() == TTTouchLocator.TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode?"output-webCaptureScreenshot":"output-captureScreenshot")
					.setScreenshot(screenshot)
					.setLocators(locator)
					.setUid(uid)
					.setSupplementName(supplementName)
					.build());
		}
	}
		
	public static void deactivateTouchTestLocator(){
		if(isRecording()){
			// Queued directly for the same reason as the locator results, before locator mode is
			// turned off.
			addAction(new TTRecordedActionBuilder()	//add to the stack immediately, cannot add with addRecordedAction().
						.setAction("disableLocator")
						.build()); 	
		}		
		TTTouchLocator.setEnabled(false, null, null, null, null, null, null);
	}

	/**
     * Submit an action which captures a screenshot for auto capture feature.
     * 
     * The screenshot will be added only if autoCaptureScreenshot is true.
     */
    protected static void submitAutoCapture() {
        // The work runs on executor, so the caller isn't blocked by the delay. With delay 300, a
        // waitForVerifyScreenshotDelay of 300 is queued, the worker sleeps 300 ms and then queues
        // a full-screen capture; with delay 0 no wait is queued. addAction is used, so both are
        // queued even if recording stops meanwhile.
        if (autoCaptureScreenshot) {
            executor.submit(new Runnable(){
                @Override
                public void run() {
                    try {
                    	TTLog.log("add output-captureScreenshot");
                    	
                    	if (autoCaptureScreenshotDelay != 0) {
	                        addAction(
	                                new TTRecordedActionBuilder()					
	                                    .setAction(TTRecorder.WAIT_FOR_VERIFY_SCREENSHOT_DELAY_ACTION)
	                                    .setDelay(autoCaptureScreenshotDelay)
	                                    .build());
                    	}
                        
                    	Thread.sleep(autoCaptureScreenshotDelay);

                        addAction(
                            new TTRecordedActionBuilder()					
                                .setAction("output-captureScreenshot")
                                .setScreenshot(TTScreenShot.screenshot())
                                .build());
                    } catch (Exception e) {
                        TTLog.log("Unable to capture screenshot", e);
                    }
                }
            });
       }
    }

	/**
	 * Update the global recording settings
	 * @param task task holding the settings
	 */
	public static void updateRecordingSetting(Task task) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, String>> data = (Map<String, Map<String, String>>)task.getData();

            if ( data != null ) {
                Map<String, String> params = data.get("params");
                if ( params != null ) {
                    // A missing or non-true autoCaptureScreenshot param turns auto capture off,
                    // since Boolean.valueOf is true only for true, ignoring case. The flag is set
                    // before the delay is parsed, so a missing or non-numeric delay throws into
                    // the catch and leaves the new flag with the old delay.
                    String autoCapture = params.get("autoCaptureScreenshot");
                    String autoCaptureDelay = params.get("autoCaptureScreenshotDelay");
                    
                    autoCaptureScreenshot = Boolean.valueOf(autoCapture);
                    autoCaptureScreenshotDelay = Long.valueOf(autoCaptureDelay);

                } else {
                    TTLog.log("Unable to initialize auto capture, no params found in task");
                }
            } else {
                TTLog.log("Unable to initialize auto capture, empty data in task");                
            }

        } catch (Exception e) {
            TTLog.log("Unable to capture screenshot", e);
        }
    }
	
	/**
	 * Reset the global recording setting
	 */
	public static void resetRecordingSetting() {
        // Restores the values both fields start with.
        autoCaptureScreenshot = false;
        autoCaptureScreenshotDelay = 300;
    }

    /**
     * Pairs a held type action with the view that produced it; addRecordedAction compares the view
     * by identity to tell whether a new type action comes from the same field.
     */
    private static class TTPendingAction {
        private View source;
        private TTRecordedAction action;

        public TTPendingAction(View source, TTRecordedAction action) {
            this.source = source;
            this.action = action;
        }

        public View getSource() {
            return this.source;
        }

        public TTRecordedAction getAction() {
            return this.action;
        }
    }

	public static void recordPanWithOptions(View view, Locator hitViewLocator, float x, float y, String precision) {
		recordGesture(view, hitViewLocator, x, y, precision, "pan");			
	}
	
	public static void recordTapPanWithOptions(View view, Locator hitViewLocator, float x, float y, String precision) {
		recordGesture(view, hitViewLocator, x, y, precision, "tapPan");
	}
	
	/**
	 * The action's offset is the point as x,y text, e.g. 12.5,40.0; the options map with precision
	 * and tapOffset is only logged.
	 */
	private static void recordGesture(View view, Locator hitViewLocator, float x, float y, String precision, String actionType) {
		if (isRecording() && !TTTouchLocator.isEnabled()) {
			TTRecordedActionBuilder recordedActionBuilder = new TTRecordedActionBuilder();
			Map<String, String> options = new HashMap<String, String>();
			
			//the precision and tap offset of the gesture
			options.put("precision", precision);
			options.put("tapOffset", "" + x + "," + y);
			
			TTRecordedAction recordedAction = recordedActionBuilder
				.setAction(actionType)
				.setLocator(hitViewLocator.toJson())
				.setPrecision(precision)
				.setOffset("" + x + "," + y)
				.build();
			
			TTLog.log("Recorded action: [" + actionType + ", locator: " + hitViewLocator.toJson() + ", options: " + options + "]");
								
			addRecordedAction(view, recordedAction);
		}	
	}

	/**
	 * In TouchTest Web mode only taps on WebViews are recorded, as click; otherwise tapCount 2
	 * records doubleTap and any other count records tap, e.g. 3 gives tap. hitViewLocator must be
	 * non-null, since it is serialized without a check.
	 */
	@SuppressLint("UseSparseArrays")
	public static void recordTapWithOptions(View view, Locator hitViewLocator, PointF tapPoint, String precision, float duration, int tapCount) {
		//In TouchTest Web mode, only taps on web views are recorded.
		if (isRecording() && !TTTouchLocator.isEnabled() && (!TouchTestDriver.getInstance().isTouchTestWeb() || view instanceof WebView)) {
			TTMotionEventGestureRecorder.getInstance().cancelRecordingOnView(view);

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			
			Map<String, String> options = new HashMap<String, String>();
			options.put("duration", String.valueOf(duration));
			
			if(tapPoint != null){
				options.put("tapOffset", "" + tapPoint.x + "," + tapPoint.y);
			}
			
			options.put("tapCount", String.valueOf(tapCount));
			options.put("touchCount", "1"); //touchCount is always 1
			
			String action = TouchTestDriver.getInstance().isTouchTestWeb() ? "click" : (tapCount == 2 ? "doubleTap" : "tap");
			
			TTRecordedAction recordedAction = builder
					.setAction(action)
					.setLocator(hitViewLocator.toJson())
					.setOptions(options)
					.setPrecision(precision)
					.build();
			
			TTLog.log("Recorded action: [tap, locator: " + hitViewLocator.toJson() + ", options: " + options + "]");
			
			addRecordedAction(view, recordedAction);			
		}	
	}	

	/**
	 * Queues the driver's pending type through addAction, so neither the recording flag nor
	 * locator mode is checked, then clears it. In TouchTest Web mode the action is type; otherwise
	 * it is webTypePassword for password fields and webType for others.
	 */
	public static void recordPendingType() {

		TouchTestDriver testDriver = TouchTestDriver.getInstance();

		TTLog.log("Record PendingType: value: "+ testDriver.getPendingTypeValue() + ", locator: " + testDriver.getPendingTypeLocator() + ", isPassword: " + testDriver.isPendingTypePassword());

		addAction(new TTRecordedActionBuilder()
				.setAction(testDriver.isTouchTestWeb() ? "type": testDriver.isPendingTypePassword() ? "webTypePassword" : "webType" )
				.setLocator(testDriver.getPendingTypeLocator() )
				.setValue(testDriver.getPendingTypeValue() )
				.build()
		);

		testDriver.clearPendingType();
	}
}
