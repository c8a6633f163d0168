package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dalnonex.android.proxy.TTWindowCallback;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.decorview.DecorViewChangedListener;
import com.dalnonex.android.touchtest.recording.decorview.HitTest;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorPopover;
import com.dalnonex.android.utils.RecursiveViewIterator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * TTActivityManager tracks the application windows:
 * 1) the main activity and the top most activity
 * 2) all relevant sub windows are listed and associated to their decor views
 * 3) Decor view changes are reported to the registered listeners
 */
public class TTActivityManager {
	/**
	 * Created on the first getInstance() call and kept for the life of the process.
	 */
	private static TTActivityManager  instance = null;
	private static final Object lock = new Object();

	private Activity mainActivity;

	/**
	 * Resolved once by fetchRootViews() and reused for every later poll.
	 */
	private static Field rootsField;
	private static Object globalManager;

	/**
	 * Read on every pass of the updater loop and written from init(), so it must stay volatile.
	 */
	private volatile boolean running = false;
	private Thread updaterThread;
	private final long updateIntervalMillis = 100;

	// Released once a window belonging to an activity has been found
	private final CountDownLatch initLatch = new CountDownLatch(1);

	private Object[] rootViews;
	private Field viewRootViewField;
	private Context appContext;

	// Snapshot of the decor views
	private final List<View> decorViewSnapshot = new ArrayList<View>();
	// Window/PopupWindow associated to a given decor view
	private final Map<View, Object> decorViewToWindow = new HashMap<View, Object>();

	/**
	 * Parallel to decorViews: the entry at index i is the Window or PopupWindow of the decor view
	 * at index i. getCurrentActivity() relies on this, so both lists must always be changed
	 * together.
	 */
	private final List<Object> windowsOrPopups = new ArrayList<Object>();
	/**
	 * Top-most first: new popups and windows are inserted at the head. An activity window found
	 * after a dialog goes to index 1 instead.
	 */
	private final List<View> decorViews = new ArrayList<View>();

	private final List<TTNativeElement> nativeElements = new ArrayList<TTNativeElement>();

	/**
	 * Exactly the roots reported by the latest poll. It is created on the updater thread before
	 * the first updateViews() call.
	 */
	protected HashSet<Object> rootObjects;
	/**
	 * Together with viewToRoot, this maps each root to its current decor view in both directions.
	 */
	private final Map<Object, View> rootViewMap = new HashMap<Object, View>();
	private final Map<View, Object> viewToRoot = new HashMap<View, Object>();

	/**
	 * Returned to the updater thread while no activity is known. That thread must never wait on
	 * initLatch, because it is the one that releases it.
	 */
	private static final TTCurrentActivity emptyActivity = new TTCurrentActivity();

	private TTCurrentActivity currentActivity;
	private Handler handler;
	private Constructor<? extends TTWindowCallback> windowCallbackConstructor;

	/**
	 * Internal exceptions
	 *
	 */
	static class TTActivityManagerUnableToGetRootView extends Exception {
		private static final long serialVersionUID = 1L;

		public TTActivityManagerUnableToGetRootView(String string) {
			super(string);
		}
	}
	static class TTActivityManagerViewRootNotReady extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * TTRootElement represents the root element of the hierarchy
	 *
	 */
	public static class TTRootElement extends TTNativeElement {

		private final TTNativeElement[] roots;

		/**
		 * The synthetic group reports the given roots' views as its children through
		 * getChildCount/getChildAt. Those views are never added to it, so their real parents are
		 * left unchanged.
		 */
		protected TTRootElement(Context context, final TTNativeElement[] roots) {
			super(new ViewGroup(context) {
				@Override
				protected void onLayout(boolean changed, int left, int top,
						int right, int bottom) {
					// no-op
				}

				@Override
				public int getChildCount() {
					return roots.length;
				}

				@Override
				public View getChildAt(int index) {
					return roots[index].getView();
				}

				@Override
				public String toString() {
					return "ApplicationRoot";
				}
			}, true);
			this.roots = roots;
		}

		public TTNativeElement[] getRoots() {
			return roots;
		}
	}

	private TTActivityManager() {
	}

	/**
	 * Returns an instance of the activity manager
	 * @return
	 */
	public static TTActivityManager getInstance() {
		// The second check under the lock makes concurrent first callers share one instance.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new TTActivityManager();	    		    	
				}
			}
		}
		return instance;
	}

	/**
	 * Returns true if the activity manager is running.
	 * @return
	 */
	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	/**
	 * Returns the main activity of the application
	 * @return
	 */
	public Activity getMainActivity() {
		return mainActivity;
	}

	/**
	 * Initialize the internal manager
	 * @param activity
	 * @param initAlsoHitTest Also initialize the hit test thread
	 */
	public synchronized void init(Activity activity, boolean initAlsoHitTest) {
		TTLog.log("TTActivityManager: init");
		// Check if we really need to restart it
		if (!running) {
			TTR.init(activity);

			// Handler() binds to the calling thread's Looper, so init() must run on a thread that
			// has one. Every listener notification is posted to that thread.
			handler = new Handler();
			mainActivity = activity;

			// Hit test thread
			addDecorViewChangedListener(HitTest.getInstance());
			if (initAlsoHitTest) {
				TTLog.debug("TTActivityManager: starting updater thread");
				HitTest.getInstance().ensureThread();
			} else {
				TTLog.debug("TTActivityManager: recording not in progress, not starting hitTest");
			}

			updaterThread = new Thread(new Runnable() {
				@Override
				public void run() {
					TTLog.log("TTActivityManager: starting...");

					if (rootObjects == null) {
						rootObjects = new HashSet<Object>();
					}

					while (running) {
						try {
							updateViews();

							try {
								// A window change is picked up within about 100 ms plus the time
								// of one pass. An interrupt only cuts the sleep short, and the
								// loop goes on while running is true.
								Thread.sleep(updateIntervalMillis);
							} catch (InterruptedException e) {
							}

						} catch (TTActivityManagerViewRootNotReady e) {
							// Ignore it, will try next time some data are available
							TTLog.log("TTActivityManager: viewRoot was not ready, will retry", e);
						} catch (TTActivityManagerUnableToGetRootView e) {
							// An unexpected type for the roots field is not retried. Rethrowing
							// ends the updater thread.
							throw new RuntimeException(e);
						} catch (Exception e) {
							// Ignore any other error
							TTLog.log("TTActivityManager: Unable to instanciate TouchTest activity manager", e);
						}
					}
					TTLog.log("TTActivityManager: stopped");
				}
			}, "TouchTestActivityManager");

			// Set before start() so the loop condition is already true when the thread first
			// checks it.
			running = true;
			updaterThread.start();			
		} else {
			TTLog.log("TTActivityManager: already started");
			// No decoration when already init
			if (initAlsoHitTest) {
				TTLog.debug("TTActivityManager: starting updater thread");
				HitTest.getInstance().ensureThread();
			}
		}
	}

	/**
	 * Returns the root native element beginning from a ViewRoot, or null while no activity window
	 * has been shown.
	 * @return
	 */
	public TTNativeElement rootElement() {
		TTCurrentActivity appActivity = getCurrentActivity();
		if (appActivity == null) {
			return null;
		}
		TTNativeElement element;
		if (appActivity.getDecorView() == appActivity.getActivity().getWindow().getDecorView() && appActivity.getPopupWindowDecorView() == null) {
			// Only the activity decor view
			element = new TTRootElement(appContext, new TTNativeElement[] {
					TTNativeElement.elementWithView(appActivity.getActivity().getWindow().getDecorView(), true)
			});
		} else if (appActivity.getPopupWindowDecorView() != null) {
			// Popup window
			element = new TTRootElement(appContext, new TTNativeElement[] {
					TTNativeElement.elementWithView(appActivity.getActivity().getWindow().getDecorView(), true),
					TTNativeElement.elementWithView(appActivity.getPopupWindowDecorView(), true)
			});
		} else {
			// Another decor view on top of the activity one
			element = new TTRootElement(appContext, new TTNativeElement[] {
					TTNativeElement.elementWithView(appActivity.getActivity().getWindow().getDecorView(), true),
					TTNativeElement.elementWithView(appActivity.getDecorView(), true)
			});
		}
		return element;
	}

	/**
	 * Returns the top most activity if any, or a null activity if none.
	 * @return
	 */
	public TTCurrentActivity getCurrentActivity() {
		// The updater thread cannot wait on initLatch, since it is the thread that releases it.
		if (Thread.currentThread() == updaterThread && currentActivity == null) {
			return emptyActivity;
		}

		if (currentActivity == null) {
			// Waiting here on the main thread before init() would block forever, because nothing
			// would ever release the latch.
			if (Looper.myLooper() == Looper.getMainLooper() && !running) {
				throw new RuntimeException("getCurrentActivity() should not called from the main thread if it has not been initialized before");
			}

			try {
				// Might be called prior to the initialization is complete, so we wait for that moment
				TTLog.log("TTActivityManager: waiting initialization is complete");
				initLatch.await();
			} catch (InterruptedException e) {
				// Should not occur
				TTLog.log("TTActivityManager: unexpected error " + e, e);
			}
		}

		// Rebuilt on every call. decorViews is ordered top-most first, so the first visible decor
		// view is the top window.
		TTCurrentActivity appActivity = new TTCurrentActivity();
		int decorViewIndex = 0;

		/*
		 * Retrieve from the window decor view (hierarchy order) whether it is associated or not
		 * with the activity, and what is the current popup on screen
		 */
		// The updater thread changes both lists under this lock.
		synchronized (decorViews) {
			for (View decorView: decorViews) {
				if (decorView.isShown() && decorView.getVisibility() == View.VISIBLE && decorView.getWindowVisibility() == View.VISIBLE) {
					if (appActivity.getDecorView() == null) {
						if (!decorView.getClass().getName().contains("PopupWindow")) {
							appActivity.setDecorView(decorView);
						}

						// Relies on windowsOrPopups being index-aligned with decorViews.
						if (windowsOrPopups.get(decorViewIndex) instanceof PopupWindow) {
							PopupWindow popupWindow = (PopupWindow) windowsOrPopups.get(decorViewIndex);
							appActivity.setPopupWindow(popupWindow);
							appActivity.setPopupWindowDecorView(decorView);
						}	
					}

					// Does the current context come from an Activity?
					if (activityOf(decorView) != null && !decorView.getClass().getName().contains("PopupWindow")) {
						appActivity.setActivity(activityOf(decorView)); 
						break;
					}
				}
				decorViewIndex++;
			}
		}

		// If no visible activity window is found, the previous result is kept. It is still null if
		// none was ever found.
		if (appActivity.getActivity() != null) {
			currentActivity = appActivity;

			TTLog.log("TTActivityManager: top activity is " + appActivity.getActivity());
			TTLog.log("TTActivityManager: top decorview is " + appActivity.getDecorView());
			if (appActivity.getPopup() != null) {
				// A popup is in focus also
				TTLog.log("TTActivityManager: with a popup in focus " + currentActivity.getPopup());
			}
		}

		return currentActivity;
	}

	/**
	 * The activity of a decor view: its context, or its window's, since API 24 gives an activity's
	 * decor view a DecorContext of its own.
	 */
	private Activity activityOf(View decorView) {
		Object window = decorViewToWindow.get(decorView);
		Context context = window instanceof Window ? ((Window) window).getContext() : decorView.getContext();
		return context instanceof Activity ? (Activity) context : null;
	}

	/**
	 * Update the views
	 * @throws ClassNotFoundException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws TTActivityManagerViewRootNotReady 
	 * @throws TTActivityManagerUnableToGetRootView 
	 */
	private void updateViews() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, SecurityException, IllegalArgumentException, TTActivityManagerViewRootNotReady, TTActivityManagerUnableToGetRootView {
		// The maps and lists used here are not synchronized, so only the updater thread may change
		// them.
		if (Thread.currentThread() != updaterThread)
			throw new IllegalAccessError("Only m_threadOnwer can run this method");

		long t = System.currentTimeMillis();

		boolean changed = false;
 
		// Retrieve the root objects
		Object[] roots = fetchRootViews(mainActivity);

		// Can happen at init
		if (roots == null) {
			return;
		}

		// Track whether a sub window is currently visible
		if (subWindowViews != null) {
			windowRetrievedFromSystem = (getCurrentSubWindowViewVisible() != null);
		}
		
		// Rebuilt from scratch on each poll so that a missing root can be detected below. If
		// attachRoot throws, the rest of this pass is skipped and the next poll retries.
		rootObjects.clear();
		// Preserve the order, as reported by the OS
		for (int i = 0; i < roots.length; i++) {
			// Feed new root objects
			rootObjects.add(roots[i]);
			// Check on them if they are new
			changed |= attachRoot(roots[i]);
		}

		// Work on a snapshot, this way we can iterate over our lists w/o worrying
		// about modifying it when some decor views are removed
		decorViewSnapshot.clear();
		decorViewSnapshot.addAll(decorViews);

		// Iterate through each decor views to remove the
		// ones who disappeared
		for (View decorView: decorViewSnapshot){
			Object root = viewToRoot.get(decorView);
			// A root that is absent from this poll belongs to a removed window, so its decor view
			// is dropped from every structure. Decor views with no known root are kept.
			if (root != null && !rootObjects.contains(root)) {
				synchronized (decorViews) {
					decorViews.remove(decorView);
					if (root != null) {
						Object windowOrPopupWindow = decorViewToWindow.remove(decorView);
						if (windowOrPopupWindow != null) {
							// Unregister the window or the popup
							windowsOrPopups.remove(windowOrPopupWindow);
						}
						// Unregsitar the view from the root objects
						viewToRoot.remove(decorView);
						rootViewMap.remove(root);
					}
				}
				TTLog.log("TTActivityManager: gone " + root);
				changed = true;
			}
		}

		if (changed) {
			TTLog.log("TTActivityManager: View change has been detected...");

			// Notify listeners
			TTViewChange.getInstance().notifyListenersViewChanged();

			// Update the root views
			rootViews = roots;

			// Unregister views that are not anymore in rootViews
			if (rootViews.length != rootViewMap.size()) {
				TTLog.log("TTActivityManager: clean m_rootViews");

				// We use an array copy for writing to avoid ConcurrentModificationExceptions
				List<Object> entries = new ArrayList<Object>(rootViewMap.keySet());
				for (Object entry: entries) {
					if (!rootObjects.contains(entry)) {
						rootViewMap.remove(entry);
					}
				}
			}

			if (TTLog.s_debug) {
				dumpState();

				// Find the current activity if any
				getCurrentActivity();
			}
		}

		t = System.currentTimeMillis() - t;
		// Logs only the passes that take longer than 10 ms.
		if (t > 10) {
			TTLog.log("TTActivityManager: processed in " + t);
		}
	}

	/**
	 * Attach root, return true if a new window or popup window has been registered
	 * @param root
	 * @throws SecurityException 
	 * @throws NoSuchFieldException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 * @throws TTActivityManagerViewRootNotReady 
	 * @throws ClassNotFoundException 
	 */
	private boolean attachRoot(Object root) throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerViewRootNotReady {
		if (root == null) {
			return false;
		}

		boolean changed = false;
		View view = getRootView(root);
		View oldView = rootViewMap.get(root);
		if (view == null) {
			throw new TTActivityManagerViewRootNotReady();
		}

		// When a root now holds a different decor view, the old one is unregistered before the new
		// one is mapped.
		if (oldView == null || oldView != view) {
			// Remove the old view
			if (oldView != null) {
				removeDecorView(oldView);
			}
			rootViewMap.put(root, view);
			viewToRoot.put(view, root);

			try {
				// Locate the associated window or popup window by looking
				// to the instance containing each decor view 
				Object instance = getOuterInstance(view);

				// Popup decor views are recognised by class name, and their outer instance is the
				// PopupWindow itself.
				if (view.getClass().getName().contains("PopupWindow")){
					PopupWindow popupWindow = (PopupWindow) instance;

					// The touch locator's own popover is never intercepted, and a popup already
					// listed is not added a second time.
					if (!(popupWindow instanceof TTTouchLocatorPopover) && !windowsOrPopups.contains(popupWindow)) {
						// Process this popup window and associate its decoration view

						// To avoid iterator errors
						synchronized (decorViews) {
							popupWindow.setTouchInterceptor(new TTWindowCallback(popupWindow));
							TTLog.log("TTActivityManager: Found PopupWindow " + popupWindow + " on " + view + " context=" + view.getContext());
							windowsOrPopups.add(0, popupWindow);
							decorViews.add(0, view);
							decorViewToWindow.put(view, popupWindow);

							// Keep the context
							appContext = view.getContext();

							changed = true;
						}		
					}
				} else {
					if (instance instanceof Window) {
						Window window = (Window) instance;

						// Replace by our big proxy; a dialog shown again still has it, and is listed again
						if (window.getCallback() != null && !windowsOrPopups.contains(window)) {
							synchronized (decorViews) {
								if (!(window.getCallback() instanceof TTWindowCallback))
									window.setCallback(wrapCallback(window, window.getCallback()));
								TTLog.log("TTActivityManager: Found Window " + window + " on " + view + " callback=" + window.getCallback() + " context=" + view.getContext());

								// What is the position to use?
								int position = 0;
								if (decorViews.size() > 0) {
									// This keeps an earlier dialog above its activity. For
									// example, decorViews [dialog] becomes [dialog, activity]
									// instead of [activity, dialog].
									if (activityOf(decorViews.get(0)) == null && window.getContext() instanceof Activity) {
										TTLog.log("TTActivityManager: Reordring the hierachy as dialog has been discovered before the activity");
										position = 1;
									}
								}

								windowsOrPopups.add(position, window);
								decorViews.add(position, view);
								decorViewToWindow.put(view, window);

								// Keep the context
								appContext = view.getContext();

								changed = true;

								// We notify we have our activity to the initializing thread
								if (currentActivity == null && window.getContext() instanceof Activity) {
									TTLog.log("TTActivityManager: initialization complete");
									initLatch.countDown();
								}
							}
						}			
					}
				}

				// This decor view is new, send him a notification
				if (changed) {
					notifyDecorViewChanged(view);
				}
			} catch (NoSuchFieldException e) {
				// The decor view has no outer instance
			} catch (Exception e) {
				TTLog.log("TTActivityManager: error on " + view, e);
			}
		}

		return changed;
	}

	private void dumpState() {
		TTLog.log("TTActivityManager: WindowManager.rootViews");
		for (int i = 0; i < rootViews.length; i++) {
			TTLog.log("TTActivityManager:    - " + rootViews[i]);
		}

		TTLog.log("TTActivityManager: m_viewRoots");
		for (Object viewRoot: rootViewMap.keySet()) {
			TTLog.log("TTActivityManager:    - " + viewRoot);
		}   

		TTLog.log("TTActivityManager: m_decorsViewToWindowsOrPopupWindows");
		for (View decorView: decorViews) {
			TTLog.log("TTActivityManager:    - " + decorViewToWindow.get(decorView) + " attached to " + decorView + " (" + decorView.getContext() + ")");
		}

		TTLog.log("TTActivityManager: m_windowsOrPopupWindows");
		for (Object windowOrPopup: windowsOrPopups) {
			TTLog.log("TTActivityManager:    - " + windowOrPopup);
		}

		TTLog.log("TTActivityManager: m_decorsView");
		for (View decorView: decorViews) {
			TTLog.log("TTActivityManager:    - " + decorView);
		}

		if (getCurrentActivity() != emptyActivity) {
			TTLog.log("TTActivityManager: rootElement is " + TTNativeElement.rootElement());	

			for (TTNativeElement element: nativeElements) {
				try {
					TTLog.log("TTActivityManager:    - " + element.getViewHierarchy());	
				} catch (Exception e) {
					TTLog.log("TTActivityManager:    - " + element.getView() + " : exception on view hierarcy " + e);						
				}
			}
		} else {
			TTLog.log("TTActivityManager: rootElement is still under lookup...");
		}
	}

	/**
	 * The API level picks the subclass, which is loaded by name. The constructor is cached after
	 * the first lookup because the API level does not change while the app runs.
	 */
	private TTWindowCallback wrapCallback(Window window, Window.Callback callback) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if (TTDevice.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			if (windowCallbackConstructor == null)
				windowCallbackConstructor = Class.forName("com.dalnonex.android.proxy.TTWindowCallback12").asSubclass(TTWindowCallback.class).getConstructor(Window.class, Window.Callback.class);

			return windowCallbackConstructor.newInstance(window, callback);
		} else if (TTDevice.getAPILevel() == Build.VERSION_CODES.HONEYCOMB) {
			if (windowCallbackConstructor == null)
				windowCallbackConstructor = Class.forName("com.dalnonex.android.proxy.TTWindowCallback11").asSubclass(TTWindowCallback.class).getConstructor(Window.class, Window.Callback.class);

			return windowCallbackConstructor.newInstance(window, callback);
		} else {
			return new TTWindowCallback(window, callback);
		}
	}

	/**
	 * Remove a decor view and the associated routable window/popup
	 * @param decorView
	 */
	private void removeDecorView(View decorView) {
		synchronized (decorViews) {
			Object windowOrPopupWindow = decorViewToWindow.remove(decorView);
			if (windowOrPopupWindow != null) {
				TTLog.log("TTActivityManager: unregister " + windowOrPopupWindow + " and " + decorView);
				// Unregister the window or the popup
				windowsOrPopups.remove(windowOrPopupWindow);	
			} else {
				TTLog.log("TTActivityManager: unregister " + decorView);
			}

			decorViews.remove(decorView);							
		}
	}

	/**
	 * Optimize by storing the field having the reference to
	 * the outer this for any inner class
	 */
	private final HashMap<Class, Field> outerFieldCache = new HashMap<Class, Field>();
	/**
	 * Window and popup decor views are inner classes, and javac stores their outer instance in
	 * this$0; from API 24 the window decor view is a class of its own that keeps its window in
	 * mWindow. Throws NoSuchFieldException for a class that has neither field.
	 */
	private Object getOuterInstance(View decorView) throws NoSuchFieldException, IllegalAccessException {
		// Read one reference per class
		Field field = outerFieldCache.get(decorView.getClass());
		if (field == null) {
			// Might result into an exception for unregular situation
			try {
				field = decorView.getClass().getDeclaredField("this$0");
			} catch (NoSuchFieldException e) {
				field = decorView.getClass().getDeclaredField("mWindow");
			}
			field.setAccessible(true);

			outerFieldCache.put(decorView.getClass(), field);
		}
		return field.get(decorView);
	}

	/**
	 * The root class is ViewRoot on older platforms and ViewRootImpl on newer ones. Its mView is
	 * null until the window's view is set.
	 */
	private View getRootView(Object object) throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		if (viewRootViewField == null) {
			Class viewRootClass;
			try {
				viewRootClass =  Class.forName("android.view.ViewRoot");
			} catch (Exception e) {
				viewRootClass =  Class.forName("android.view.ViewRootImpl");
			}
			viewRootViewField = viewRootClass.getDeclaredField("mView");
			viewRootViewField.setAccessible(true);
		}
		return (View) viewRootViewField.get(object);
	}

	/**
	 * Uses WindowManagerImpl.getDefault() where it exists. Otherwise it reads mGlobal from the
	 * activity's window manager, whose class then owns mRoots.
	 */
	private static Object[] fetchRootViews(Activity activity) throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, TTActivityManagerUnableToGetRootView {
		if (rootsField == null) {
			Class windowManagerClass = Class.forName("android.view.WindowManagerImpl");
			try {
				Method windowManagerImplGetDefault = windowManagerClass.getDeclaredMethod("getDefault");
				windowManagerImplGetDefault.setAccessible(true);
				globalManager = windowManagerImplGetDefault.invoke(null);
			} catch (Exception e) {
				// No getDefault(), use the global window manager instead
				Field mGlobal = windowManagerClass.getDeclaredField("mGlobal");
				mGlobal.setAccessible(true);
				globalManager = mGlobal.get(activity.getWindowManager());

				// Update the window to the global manager
				windowManagerClass = globalManager.getClass();
			}

			rootsField = windowManagerClass.getDeclaredField("mRoots");
			rootsField.setAccessible(true);
		}

		Object roots = rootsField.get(globalManager);

		if (roots instanceof List) {
			List<Object> list = (List<Object>) roots;
			// Returns a copy, so a pass is not affected by later changes to the system list.
			return list.toArray(new Object[list.size()]);
		} else if (roots instanceof Object[]) {
			return (Object[]) roots;
		} else {
			if (roots != null) {
				throw new TTActivityManagerUnableToGetRootView(roots.getClass().getName() + " not expected");	
			} else {
				// Can be null during the initialization process
				return null;
			}
		}
	}

	// Decor view change listeners
	private final List<DecorViewChangedListener> decorViewChangedListeners = new ArrayList<DecorViewChangedListener>();

	/**
	 * Starts to listen to decor view change
	 * @param l
	 */
	public void addDecorViewChangedListener(DecorViewChangedListener l) {
		decorViewChangedListeners.add(l);
	}

	/**
	 * Removes to listen to decor view change
	 * @param l
	 */
	public void removeDecorViewChangedListener(DecorViewChangedListener l) {
		decorViewChangedListeners.remove(l);
	}

	/**
	 * Notifies the listeners that a new decor view has been added
	 * @param decorView
	 */
	private void notifyDecorViewChanged(final View decorView) {
		TTLog.debug("TTActivityManager: notifyDecorViewChanged to " + decorView);
		for (final DecorViewChangedListener l: decorViewChangedListeners) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					l.decorViewChanged(decorView);
				}
			});
		}
	}

	// Top views of the sub windows
	private LinkedHashSet<View> subWindowViews = new LinkedHashSet<View>();
	
	// Caches used for locator generation in sub windows
	private WeakHashMap<View, View> viewToTopView = new WeakHashMap<View, View>();
	private HashMap<String, WeakReference<View>> locatorAndTopViewToView = new HashMap<String, WeakReference<View>>(); 
	
	//To know that window is retrieved from the system
	private boolean windowRetrievedFromSystem = false;
	
	/**
	 * Remember all buttons of a sub window
	 * @param topView Top view for sub window
	 */
	public boolean addSpecialButtonsToWatch(final View topView) {
		subWindowViews.add(topView);
		
		//Cache all existing buttons that are in the view
		RecursiveViewIterator.ViewProcessor processor = new RecursiveViewIterator.ViewProcessor() {
			@Override
			public boolean process(View view) {
				if (view != null) {
					if (view instanceof Button) {
                    	String action = TTAction.TAP;
                        List<String> locators = TTRecorder.getAllLocator(get_topView(), view, true, action, false).getLocatorStrings();
                        
                        String topViewKey = getUniqueViewKey(get_topView());
                        
                        for (String locator : locators) {
                        	// The key looks like locator + "android.widget.FrameLayout{41a2b3c8".
                        	// The weak reference does not by itself keep the button reachable.
                        	locatorAndTopViewToView.put((locator + topViewKey), new WeakReference<View>(view));
                            TTLog.log("TTActiviytManager.addSpecialButtonsToWatch: Used key for \"Locator And Top View To View\" cache " + locator + topViewKey);
                        }
                        
                        viewToTopView.put(view, get_topView());
                        TTLog.log("TTActiviytManager.addSpecialButtonsToWatch: Used key for \"View To Top View\" cache " + view);
                    }
					return false;
				}
				return true;
			}
		};
		
		RecursiveViewIterator recursiveIterator = new RecursiveViewIterator(topView, processor);
		// Must be set before the first next() call, because process() reads it through
		// get_topView().
		processor.set_topView(topView);
		
		while (recursiveIterator.hasNext()) {
			recursiveIterator.next();
		}
		
		return true;
	}
	
	/**
	 * Returns the first visible sub window top view, or null if none
	 * @return
	 */
	public View getCurrentSubWindowViewVisible() {
		for (Iterator<View> iterator = subWindowViews.iterator(); iterator.hasNext();) {
			View view = iterator.next();
			if (view.getVisibility() == View.VISIBLE) {
				return view;
			}
		}
		return null;
	}
	
	//Set true when a sub window view is visible
	public boolean isWindowRetrievedFromSystem() {
		return windowRetrievedFromSystem;
	}

	public void setWindowRetrievedFromSystem(boolean windowRetrievedFromSystem) {
		this.windowRetrievedFromSystem = windowRetrievedFromSystem;
	}
	
	//Clear caches
	public void ClearCaches() {
		subWindowViews.clear();
		viewToTopView.clear();
		locatorAndTopViewToView.clear();
	}
	
	public void addSubWindowViewMapLocatorAndTopViewToView(String key, View view) {
		locatorAndTopViewToView.put(key, new WeakReference<View>(view));
	}
	
	public View getSubWindowViewMapLocatorAndTopViewToView(String key) {
		WeakReference<View> viewRef = locatorAndTopViewToView.get(key);
		return viewRef != null ? viewRef.get() : null;
	}
	
	public void addSubWindowViewMapViewToTopViewCache(View decorView, View subView) {
		viewToTopView.put(subView, decorView);
	}
	
	public View getSubWindowViewMapViewToTopView(View subKey) {
		return viewToTopView.get(subKey);
	}
	
	/**
	 * Returns a key made of the view class name and the start of its hash
	 * @param view
	 * @return
	 */
	public static String getUniqueViewKey(View view) {
		String[] splitView = view.toString().split("\\{|@"); 
		return splitView[0] + "{" + splitView[1].subSequence(0, 8);
	}
}
