/*
 * Turns a stream of touch events into recorded tap, pan, select, date and multi-touch actions for
 * the recorder, using one shared instance. processTouchEvents takes the events built by
 * toMultiTouchEvents. On each down it hit-tests the view under the finger and resolves that view's
 * locator, on a worker thread or through JavaScript for web views. As events arrive it appends
 * offsets and durations to recordedJourney. On the final up it classifies the gesture and hands
 * recording to a single-thread scheduler. That scheduler task reads shared fields such as
 * cancelled, tapCount, selectLocator and the date-tracking fields at the time it runs.
 */
package com.dalnonex.android.touchtest.recording.eventgesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.decorview.HitTest;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Only one instance exists, built eagerly and returned by getInstance. The gesture state below
 * lives in that instance and is read by both the caller's thread and background tasks.
 */
public class TTMotionEventGestureRecorder {

	/**
	 * Becomes the first element of every precision string, for example "[2,...]".
	 */
	public static int					precisionDigits		= 2;

	/**
	 * Has a single worker, so delayed tap tasks and pan tasks run one after another, and a pan
	 * task's 600 ms sleep holds back any task queued behind it.
	 */
	static ScheduledExecutorService		scheduler			= Executors.newScheduledThreadPool(1);
	/**
	 * Has one worker and a bounded queue of 300. Tasks therefore run in submission order, and once
	 * the queue is full execute throws RejectedExecutionException.
	 */
	private static ThreadPoolExecutor	eventExecutor		= new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));
	/**
	 * Resolves non-web locators away from the caller. Each task releases locatorLatch when it
	 * finishes.
	 */
	private static ThreadPoolExecutor	locatorExecutor		= new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));
	/**
	 * Set on every getInstance call. A hit whose class is assignable to it counts as no hit. Its
	 * fallback, String, is never a View superclass, so with the fallback that check never matches.
	 */
	private static Class<?>				viewRootClass;

	/**
	 * The longest gap in ms between the previous up and a new down for the down to count as a
	 * repeat tap. It is also the delay before a tap task runs.
	 */
	public static final int				doubleTapTimeout	= ViewConfiguration.getDoubleTapTimeout();
	/**
	 * A squared distance, so isDoubleTap can compare without a square root. This gives a 100 pixel
	 * radius.
	 */
	private static final double			TAP_OFFSET_SQUARED	= 100 * 100;

	/**
	 * The down position relative to the hit view's top-left corner on screen. resetState zeroes
	 * it.
	 */
	final PointF						hitOffset			= new PointF();
	/**
	 * Filled only by resolveWebLocator, in page units relative to the element's origin. It keeps
	 * its old value when that lookup fails.
	 */
	private final PointF				webOffset			= new PointF();
	/**
	 * Copied from hitOffset only on the first down of a tap sequence, so repeat taps keep the
	 * first tap's offset.
	 */
	final PointF						tapOffset			= new PointF();
	/**
	 * Holds the down and each move of the current gesture. Its size decides whether the gesture is
	 * a tap or a pan.
	 */
	private final LinkedList<MultiTouchEvent>	journey				= new LinkedList<MultiTouchEvent>();
	/**
	 * A copy of journey that the pan task iterates on the scheduler thread.
	 */
	final LinkedList<MultiTouchEvent>	panJourney			= new LinkedList<MultiTouchEvent>();
	/**
	 * The event handled just before the current one. Each duration and coordinate diff written to
	 * recordedJourney is measured from it.
	 */
	private MultiTouchEvent				previousTouch;
	private long						lastEventTime		= 0;
	/**
	 * Private copies made with MotionEvent.obtain. Each is recycled before it is replaced, because
	 * these copies belong to this class.
	 */
	private MotionEvent					lastDownEvent;
	private MotionEvent					lastUpEvent;
	/**
	 * Starts at 1 and is incremented on each repeat tap. Tap tasks compare it against their own
	 * captured count to drop taps that a later tap superseded.
	 */
	int									tapCount			= 1;
	/**
	 * The hit view's location in its window. normalizeTouch subtracts it from each pointer's x and
	 * y.
	 */
	private Point						hitViewLocation;

	/**
	 * Set by the cancel methods and read by scheduled tasks when they run, so a cancel that
	 * arrives before a task runs suppresses that task's recording. Each down clears it again.
	 */
	protected boolean					cancelled;
	/**
	 * Set once a single-pointer gesture is classified as a tap or a pan. While it is set, the
	 * multi-pointer end path does not record.
	 */
	protected boolean					gestureRecognized;

	/**
	 * The first pointer's position in view coordinates at down. recordMultiTouch uses it as the
	 * offset.
	 */
	private MotionEvent.PointerCoords	panOffset;
	/**
	 * Compared with a fresh read of the tracked date input to detect that the user picked a new
	 * value.
	 */
	String								dateValue			= "";				// current value

	/**
	 * Holds one pointer: its id, the event's masked action, the x and y taken from the event, and
	 * coords, which the recorder overwrites with view-relative positions.
	 */
	public static class PointerData {

		int						pointerId;
		int						action;
		public float			rawX;
		public float			rawY;
		MotionEvent.PointerCoords	coords;

		public PointerData(int pointerId, int action, float rawX, float rawY) {
			this.pointerId = pointerId;
			this.action = action;
			this.rawX = rawX;
			this.rawY = rawY;
		}

		public int getAction() {
			return action;
		}

		public int getPointerId() {
			return pointerId;
		}

		public void setPointerId(int pointerId) {
			this.pointerId = pointerId;
		}

		/**
		 * Creates coords lazily, so a pointer that never had a position gets a fresh PointerCoords
		 * here.
		 */
		public void setPosition(float x, float y) {
			if (coords == null)
				coords = new MotionEvent.PointerCoords();
			coords.x = x;
			coords.y = y;
		}

		/**
		 * Stores the given object itself, so changes made later by the caller show up here too.
		 */
		public void setCoords(MotionEvent.PointerCoords coords) {
			this.coords = coords;
		}

		public String toString() {
			return "[" + pointerId + ": x=" + rawX + ", y=" + rawY + "]";
		}
	}

	/**
	 * Same layout and action mapping as MultiTouchEvent. Its own constants have no cancel code, so
	 * ACTION_CANCEL maps to MultiTouchEvent.TOUCH_CANCEL.
	 */
	public static class MultiTouchSnapshot {

		public static final int	TOUCH_DOWN			= 0;
		public static final int	TOUCH_MOVE			= 1;
		public static final int	TOUCH_STATIONARY	= 2;
		public static final int	TOUCH_UP			= 3;

		List<PointerData>		pointers;
		int						action;
		int						actionIndex;
		long					timestamp;

		public MultiTouchSnapshot(List<PointerData> pointers, int action, int actionIndex, long timestamp) {
			this.pointers = pointers;
			// Primary and secondary pointer downs both become TOUCH_DOWN, and every up variant
			// becomes TOUCH_UP. Any other code is stored unchanged.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.action = TOUCH_DOWN;
				break;
			case MotionEvent.ACTION_MOVE:
				this.action = TOUCH_MOVE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
			case MotionEvent.ACTION_POINTER_3_DOWN:
				this.action = TOUCH_DOWN;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
			case MotionEvent.ACTION_POINTER_3_UP:
				this.action = TOUCH_UP;
				break;
			case MotionEvent.ACTION_CANCEL:
				this.action = MultiTouchEvent.TOUCH_CANCEL;
				break;
			default:
				this.action = action;
			}

			this.actionIndex = actionIndex;
			this.timestamp = timestamp;
		}

		public int getPointerCount() {
			return pointers.size();
		}

		/**
		 * Returns ids in list order. These differ from indices once a pointer in the middle has
		 * lifted.
		 */
		public int[] getPointerIds() {

			int[] pointerIds = new int[pointers.size()];

			for (int i = 0; i < pointerIds.length; i++) {
				pointerIds[i] = pointers.get(i).pointerId;
			}
			return pointerIds;
		}

		public int getAction() {
			return action;
		}

		public int getActionIndex() {
			return actionIndex;
		}

		/**
		 * Assumes the list is in the same order as the source event's pointer indices, as
		 * toMultiTouchEvents builds it.
		 */
		public PointerData getActionPointer() {
			return pointers.get(actionIndex);
		}

		public PointerData getPointer(int index) {
			return pointers.get(index);
		}

		/**
		 * Linear search that returns null when no pointer has the id.
		 */
		public PointerData findPointerById(int pointerId) {
			for (PointerData pointer : pointers) {
				if (pointer.pointerId == pointerId)
					return pointer;
			}
			return null;
		}

		/**
		 * Throws IndexOutOfBoundsException on an empty pointer list.
		 */
		public PointerData getLastPointer() {
			return pointers.get(pointers.size() - 1);
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public String toString() {
			return "MultiTouchEvent [" + pointers + ", action=" + action + ", actionIndex=" + actionIndex + ", timestamp=" + timestamp + "]";
		}
	}

	/**
	 * One touch sample in the recorder's own action codes. After mapping, TOUCH_DOWN is 0, which
	 * equals MotionEvent.ACTION_DOWN, and processTouchEvents relies on that equality.
	 */
	public static class MultiTouchEvent {

		public static final int	TOUCH_DOWN			= 0;
		public static final int	TOUCH_MOVE			= 1;
		public static final int	TOUCH_STATIONARY	= 2;
		public static final int	TOUCH_UP			= 3;
		public static final int	TOUCH_CANCEL		= 4;

		List<PointerData>		pointers;
		int						action;
		int						actionIndex;
		long					timestamp;

		public MultiTouchEvent(List<PointerData> pointers, int action, int actionIndex, long timestamp) {
			this.pointers = pointers;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.action = TOUCH_DOWN;
				break;
			case MotionEvent.ACTION_MOVE:
				this.action = TOUCH_MOVE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
			case MotionEvent.ACTION_POINTER_3_DOWN:
				this.action = TOUCH_DOWN;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
			case MotionEvent.ACTION_POINTER_3_UP:
				this.action = TOUCH_UP;
				break;
			case MotionEvent.ACTION_CANCEL:
				this.action = TOUCH_CANCEL;
				break;
			default:
				this.action = action;
			}

			this.actionIndex = actionIndex;
			this.timestamp = timestamp;
		}

		public int getPointerCount() {
			return pointers.size();
		}

		/**
		 * Returns positions, not pointer ids. For three pointers it returns {0,1,2}.
		 */
		public int[] getPointerIndices() {

			int[] pointerIds = new int[pointers.size()];

			for (int i = 0; i < pointerIds.length; i++) {
				pointerIds[i] = i;
			}
			return pointerIds;
		}

		public int getAction() {
			return action;
		}

		public PointerData getActionPointer() {
			return pointers.get(actionIndex);
		}

		public PointerData getPointer(int index) {
			return pointers.get(index);
		}

		public PointerData getLastPointer() {
			return pointers.get(pointers.size() - 1);
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String toString() {
			return "MultiTouchEvent [" + pointers + ", action=" + action + ", actionIndex=" + actionIndex + ", timestamp=" + timestamp + "]";
		}
	}

	/**
	 * Always returns a one-element list for the event's current sample. Batched history samples
	 * are not included.
	 */
	public static List<MultiTouchEvent> toMultiTouchEvents(MotionEvent motionEvent) {

		motionEvent.getHistorySize();
		int pointerCount = motionEvent.getPointerCount();

		TTLog.log("getMultiTouchEvents motionEvent: " + motionEvent);

		List<MultiTouchEvent> multiTouchEvents = new ArrayList<MultiTouchEvent>();
		List<PointerData> pointers = new ArrayList<PointerData>();

		for (int p = 0; p < pointerCount; p++) {
			// Every pointer gets the event's masked action rather than its own, and its x and y
			// come from getX and getY at that index.
			pointers.add(new PointerData(motionEvent.getPointerId(p), motionEvent.getActionMasked(), motionEvent.getX(p), motionEvent.getY(p)));
		}

		// The timestamp is getEventTime in milliseconds. Durations later divide differences by
		// 1000 to get seconds.
		MultiTouchEvent multiTouchEvent = new MultiTouchEvent(pointers, motionEvent.getActionMasked(), motionEvent.getActionIndex(), motionEvent.getEventTime());

		TTLog.log("getMultiTouchEvents multiTouchEvent: " + multiTouchEvent);

		multiTouchEvents.add(multiTouchEvent);

		return multiTouchEvents;
	}

	/**
	 * Set after a tap on a web element whose tag name contains "select". The next tap is then
	 * recorded as the chosen option instead of a click.
	 */
	Locator								selectLocator;
	/**
	 * While dateLocator is set, web taps are not added as clicks and each tap rereads the input's
	 * value to see whether it changed.
	 */
	TTNativeWebViewElement				dateElement;
	Locator								dateLocator;
	String								dateType;

	private boolean						singleTap			= false;

	/**
	 * The view hit on the last down. While it is null, every non-down event is ignored. resetState
	 * clears it as soon as a single-pointer tap or pan is handed off.
	 */
	View								hitView;
	/**
	 * Written by the locatorExecutor thread. Callers read it only after locatorLatch.await.
	 */
	Locator								hitViewLocator;
	/**
	 * A new latch with count 1 is made on each recording down, and every path after that counts it
	 * down, so await never waits for a latch nobody releases.
	 */
	CountDownLatch						locatorLatch;

	/**
	 * Despite its name, set when a down is a repeat tap, not when several pointers are down.
	 */
	boolean								multiTouch			= false;
	/**
	 * Set by a secondary pointer down or a move with more than one pointer. It routes the final up
	 * to the multi-touch path. recordMultiTouch clears it.
	 */
	private boolean						multiPointerSeen	= false;

	/**
	 * The down that started the gesture on a hit view. New pointers and repeat taps are placed
	 * relative to its first pointer.
	 */
	MultiTouchEvent						firstTouch;
	int									touchSlop;

	/**
	 * Grown piece by piece as a nested array. For a down at (10,20) and a move of (5,0) after 0.05
	 * s, it reads "[[10.0,20.0,0],0.05],[[5.0,0.0,1]". Closing with ",0]" and wrapping with
	 * precisionDigits 2 gives "[2,[[10.0,20.0,0],0.05],[[5.0,0.0,1],0]]".
	 */
	String								recordedJourney;

	private TTMotionEventGestureRecorder() {
	}

	private static TTMotionEventGestureRecorder	instance	= new TTMotionEventGestureRecorder();

	/**
	 * Resolves ViewRootImpl by reflection on every call. If that fails it falls back to String, so
	 * the root-view check never matches.
	 */
	public static TTMotionEventGestureRecorder getInstance() {
		try {
			viewRootClass = Class.forName("android.view.ViewRootImpl");
		} catch (Exception e) {
			TTLog.debug("Unable to discover ViewRootImpl");
			viewRootClass = String.class;
		}
		return instance;
	}

	/**
	 * Returns true only when all three events exist, the new down comes no more than
	 * doubleTapTimeout ms after the last up, and the squared distance between the two downs, from
	 * positions truncated to int, is under 10000. For example, downs at (100,200) and (160,280)
	 * give 3600 + 6400 = 10000, which is not under 10000, so the result is false.
	 */
	private boolean isDoubleTap(MotionEvent lastDownEvent, MotionEvent lastUpEvent, MotionEvent downEvent) {

		if ((lastDownEvent != null) && (lastUpEvent != null) && (downEvent != null)) {
			if ((downEvent.getEventTime() - lastUpEvent.getEventTime()) > doubleTapTimeout) {
				TTLog.debug("[TTM] Not in time");
				return false;
			}

			double deltaX = (int) lastDownEvent.getX() - (int) downEvent.getX();
			double deltaY = (int) lastDownEvent.getY() - (int) downEvent.getY();

			boolean inPosition = (deltaX * deltaX + deltaY * deltaY < TAP_OFFSET_SQUARED);
			if (!inPosition) {
				TTLog.debug("[TTM] Not in offset : (" + deltaX + " * " + deltaX + " + " + deltaY + " * " + deltaY + " < " + TAP_OFFSET_SQUARED + ")");
				return false;
			}
		} else {
			TTLog.debug("[TTM] Something is null");
			return false;
		}

		return true;
	}

	/**
	 * Handles one MotionEvent and its converted events. A down hit-tests and starts a journey,
	 * moves extend it, the last up records a tap or pan, and multi-pointer gestures end as
	 * multiTouch. A cancel resets the state.
	 */
	public void processTouchEvents(final View decorView, final MotionEvent motionEvent, List<MultiTouchEvent> events) {

		// Drops events older than the newest seen. Events with an equal timestamp still pass.
		if (motionEvent.getEventTime() < lastEventTime)
			return;

		lastEventTime = motionEvent.getEventTime();

		// Queued so touch-list updates leave the caller's thread. The single worker keeps them in
		// arrival order.
		Runnable r = new Runnable() {
			public void run() {
				HitTest.getInstance().updateTouchList(HitTest.extractMotionEventInfo(motionEvent));
				HitTest.getInstance().printTouchList();
			}
		};

		eventExecutor.execute(r);

		for (MultiTouchEvent e : events) {

			TTLog.debug("getMultiTouchEvents processEvent: " + e);

			// Stops hit testing first. The cancel branch further down then resets the gesture
			// state if a view was hit.
			if (e.getAction() == MultiTouchEvent.TOUCH_CANCEL) {
				HitTest.getInstance().stop();
			}

			// Matches secondary pointer downs as well, because both down kinds map to 0. The
			// repeat-tap check, the journey reset and the copy of lastDownEvent therefore run for
			// every pointer going down.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				TTLog.debug("[TTM] Number of pointers : " + e.getPointerCount());

				if (isDoubleTap(lastDownEvent, lastUpEvent, motionEvent)) {
					tapCount++;
					TTLog.debug("[TTM] Multiple tap : " + tapCount);

					multiTouch = true;
					singleTap = false;
				} else {
					TTLog.debug("[TTM] Single tap");
					tapCount = 1;

					singleTap = true;
					multiTouch = false;
				}

				if (lastDownEvent != null)
					lastDownEvent.recycle();
				lastDownEvent = MotionEvent.obtain(motionEvent);

				// Starts a fresh gesture. Journey is cleared even on a secondary pointer down, so
				// it then holds only the newest down.
				cancelled = false;
				gestureRecognized = false;

				journey.clear();
				journey.add(e);

				// When not recording, no hit test runs, and hitView keeps whatever value it had
				// before.
				if (TTRecorder.isRecording()) {

					long tjDate = System.currentTimeMillis();
					// Created before any branch can return or throw, so that every path below can
					// release it.
					locatorLatch = new CountDownLatch(1);
					try {
						float x_view = motionEvent.getX(motionEvent.getActionIndex());
						float y_view = motionEvent.getY(motionEvent.getActionIndex());

						TTLog.debug("(X_raw, Y_raw) = (" + x_view + ", " + y_view + ") in decorView: " + decorView);
						View decorViewToUse = decorView;

						hitView = HitTest.getInstance().hitTestAt(decorView, motionEvent);
						TTLog.debug("TJ View resolved in " + (System.currentTimeMillis() - tjDate) + " msec, x:" + x_view + ", y:" + y_view + ", hitView: " + hitView);

						// Retries in the current activity's popup window when the main decor view
						// yields nothing.
						if (hitView == null && TTActivityManager.getInstance().getCurrentActivity().getPopupWindowDecorView() != null) {
							decorViewToUse = TTActivityManager.getInstance().getCurrentActivity().getPopupWindowDecorView();

							TTLog.debug("(X_raw, Y_raw) = (" + x_view + ", " + y_view + ") in decorView: " + decorViewToUse);
							hitView = HitTest.getInstance().hitTestAt(decorViewToUse, motionEvent);
							TTLog.debug("TJ View resolved in " + (System.currentTimeMillis() - tjDate) + " msec, x:" + x_view + ", y:" + y_view + ", hitView: " + hitView);
						}

						// A hit on the root view object counts as a miss, and the else branch
						// releases the latch without a locator.
						if ((hitView != null) && !viewRootClass.isAssignableFrom(hitView.getClass())) {

							TTLog.debug("Hit View was found.");

							final View decorViewTemp = decorViewToUse;

							int[] viewPosition = new int[2];
							hitView.getLocationInWindow(viewPosition);
							hitViewLocation = new Point(viewPosition[0], viewPosition[1]);
							int[] viewScreenPosition = new int[2];
							hitView.getLocationOnScreen(viewScreenPosition);
							TTLog.debug("(X_hitViewLocation, Y_hitViewLocation) = (" + viewScreenPosition[0] + ", " + viewScreenPosition[1] + ")");

							touchSlop = ViewConfiguration.get(TouchTestDriver.getInstance().getActivity()).getScaledTouchSlop();

							firstTouch = e;
							tjDate = System.currentTimeMillis();

							// Uses the view's on-screen corner. For example, a raw touch at
							// (250,600) on a view at (200,500) gives an offset of (50,100).
							hitOffset.x = motionEvent.getRawX() - viewScreenPosition[0];
							hitOffset.y = motionEvent.getRawY() - viewScreenPosition[1];

							// Web views resolve their locator at once through JavaScript on this
							// thread. Other views use the locator worker, and the tap path waits
							// on the latch for it.
							if (hitView instanceof WebView) {
								hitViewLocator = resolveWebLocator();
								locatorLatch.countDown();
							} else {
								TTLog.debug("Obtaining hit view locator using decorView: " + decorViewTemp);
								locatorExecutor.execute(new Runnable() {
									@Override
									public void run() {
										hitViewLocator = TTRecorder.getAllLocator(decorViewTemp, hitView, true, "tap", true);
										locatorLatch.countDown();
									}
								});
							}

							TTLog.debug("TJ Locator resolved in " + (System.currentTimeMillis() - tjDate) + " msec at " + hitOffset.x + ", " + hitOffset.y);

						} else if (hitView == null || viewRootClass.isAssignableFrom(hitView.getClass())) {

							// Released right away so later awaits on this latch return, even
							// though no locator exists.
							locatorLatch.countDown();
							TTLog.debug("TJ Unable to record, hitView not found at " + motionEvent.getRawX() + ", " + motionEvent.getRawY());
							if (selectLocator != null)
								selectLocator = null;
						}
					} catch (RuntimeException t) {
						// Releases the latch before rethrowing so a later await does not block
						// forever.
						if (locatorLatch != null) {
							locatorLatch.countDown();
						}
						throw t;
					}
				}
				// Also runs when not recording, using a hitView that was set earlier.
				if (hitView != null) {
					if (e.getPointerCount() == 1) {

						// A repeat tap adds a new entry to the same journey. The entry holds the
						// duration since the previous event, then this down's offset from the
						// first touch's first pointer.
						if (multiTouch) {

							// Added a second time here, since journey already holds it, so a
							// repeat tap's journey starts with two entries.
							journey.add(e);

							normalizeTouch(motionEvent, e);
							PointerCoords offsetFromFirstTouch = subtractCoords(e.getPointer(0).coords, firstTouch.getPointer(0).coords);
							recordedJourney = recordedJourney + "," + ((e.timestamp - previousTouch.timestamp) / 1000.0) + "],[[" + offsetFromFirstTouch.x + "," + offsetFromFirstTouch.y + "," + MotionEvent.ACTION_DOWN + "]";
						} else {

							// The first tap of a sequence starts recordedJourney from the hit
							// offset, and tapOffset keeps that offset for later repeat taps.
							tapOffset.x = hitOffset.x;
							tapOffset.y = hitOffset.y;

							recordedJourney = "[[" + hitOffset.x + "," + hitOffset.y + "," + MotionEvent.ACTION_DOWN + "]";
						}

						// Replaces the action pointer's coords with its position in the view, so
						// later diffs against this event are measured in view terms.
						PointerCoords pCoords = getCoordsInView(hitView, motionEvent);

						e.getActionPointer().setCoords(pCoords);

						// Subtracting zero makes an independent copy of the down position.
						panOffset = subtractCoords(pCoords, zeroPointerCoords());
					} else {
						// A secondary pointer down. previousTouch is the gesture's earlier event,
						// so it is not null here.
						multiPointerSeen = true;

						normalizeTouch(motionEvent, e);

						if (e.getPointerCount() > previousTouch.getPointerCount()) {
							TTLog.log("MT: Pointer " + e.actionIndex + " went down at " + e.getActionPointer());
						}
						String jsonTouches = "";
						// Each pointer already down gets a zero-motion entry coded
						// MotionEvent.ACTION_MOVE (2), then the new pointer is appended with code
						// 0.
						for (int i = 0; i < previousTouch.getPointerCount(); i++) {
							jsonTouches += ((i > 0) ? "," : "");
							jsonTouches += "[0,0," + MotionEvent.ACTION_MOVE + "]";
						}

						PointerCoords ptrCoords = subtractCoords(e.getActionPointer().coords, firstTouch.getPointer(0).coords);

						recordedJourney = recordedJourney + "," + ((e.timestamp - previousTouch.timestamp) / 1000.0) + "],[" + jsonTouches + ",[" + ptrCoords.x + "," + ptrCoords.y + "," + MotionEvent.ACTION_DOWN + "]";
					}
				}
			} else if (hitView != null) {
				// Covers both the last finger lifting and a secondary pointer lifting.
				if (e.getAction() == MultiTouchEvent.TOUCH_UP) {

					if (TTRecorder.isRecording()) {

						// Single-pointer gestures are classified here. Multi-pointer gestures end
						// in the block that starts at the hitView check further down.
						if (!multiPointerSeen) {

							// Journey is empty only after resetState, for example after a cancel.
							if (journey.size() > 0) {
								normalizeTouch(motionEvent, e);
								String jsonTouches = "";
								// Each pointer that was also in the previous event gets its diff
								// from there, with code TOUCH_UP (3).
								for (int i = 0; i < e.getPointerCount(); i++) {
									TTLog.debug("MT: Pointer " + i + " moved to " + e.getPointer(i));
									jsonTouches += ((i > 0) ? "," : "");

									PointerCoords pCoord = e.getPointer(i).coords;

									if (i < previousTouch.getPointerCount()) {
										// post diff from previous
										PointerCoords pCoordDiff = subtractCoords(pCoord, previousTouch.getPointer(i).coords);
										jsonTouches += "[" + pCoordDiff.x + "," + pCoordDiff.y + "," + MultiTouchEvent.TOUCH_UP + "]";
									}
								}

								recordedJourney = recordedJourney + "," + ((e.timestamp - previousTouch.timestamp) / 1000.0) + "],[" + jsonTouches;

								// Journey holds the down (twice for a repeat tap) and each move,
								// so fewer than six entries means at most a few moves, which
								// counts as a tap.
								if (journey.size() < 6) {
									TTLog.debug("TJ detected tap");
									gestureRecognized = true;
									try {
										// Blocks until the locator lookup for this down has
										// finished, so hitViewLocator is final when it is copied
										// below.
										locatorLatch.await();

										// Copies are needed because resetState in the finally
										// block clears hitView, hitViewLocator and hitOffset
										// before the scheduled task runs.
										final PointF completedOffset = new PointF(hitOffset.x, hitOffset.y);
										final PointF completedWebOffset = new PointF(webOffset.x, webOffset.y);
										final PointF completedTapOffset = new PointF(tapOffset.x, tapOffset.y);
										final String completedJourney = recordedJourney;

										TTLog.debug("TJ recording tap at " + completedOffset.x + ", " + completedOffset.y);

										// The time from down to up in milliseconds. It is recorded
										// later in seconds.
										final float timestamp = motionEvent.getEventTime() - motionEvent.getDownTime();

										final View completedHitView = hitView;
										final Locator completedHitViewLocator = hitViewLocator;
										final int completedTapCount = tapCount;

										// Delayed by doubleTapTimeout so that a following tap can
										// raise tapCount first. In a double tap, the first task
										// captures 1, sees tapCount at 2 and drops itself, and
										// only the second tap's task records, with a count of 2.
										scheduler.schedule(new Runnable() {

											@Override
											public void run() {
												// Cancellation is read when the task runs, not when
												// it was scheduled.
												if ((cancelled == false) && (completedHitViewLocator != null)) {
													// This tap picks an option for the select element
													// remembered from the previous tap.
													if (selectLocator != null) {
														TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
														builder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "select" : "webSelect");
														builder.setLocator(selectLocator.toJson());
														builder.setOptionLocator(completedHitViewLocator.getSelectorValue());
														if (TouchTestDriver.getInstance().isTouchTestWeb()) {
															builder.setSource("mobile-web");
														}
														TTRecorder.addAction(builder.build());
														selectLocator = null;
													} else {
														// A "text=Done" tap right after a webSelect only
														// closes the picker, so it is not recorded.
														TTRecordedAction lastAction = TTRecorder.getLastRecordedAction();
														if (lastAction != null && lastAction.getAction().equalsIgnoreCase("webSelect")
																&& completedHitViewLocator.getSelectorValue().equalsIgnoreCase("text=Done")) {
															TTLog.debug("Rejecting a tap on \"Done\" button as it counts as webSelect completion.");
															TTRecorder.setDidRecordAnAction(false);
														}
														else {
															if (completedTapCount == tapCount) {

																// Normalize the offset in case it is outside of the
																// target view
																TTLog.logInfo("TJ recording the raw offset of the tap is (" + completedOffset.x + ", " + completedOffset.y + ").");
																// Replaces each axis that falls outside the view
																// with that axis's midpoint.
																normalizeOffset(completedHitView, completedOffset);
																TTLog.logInfo("TJ recording the normalized tap is now (" + completedOffset.x + ", " + completedOffset.y + ").");

																// Web path: records a click with duration, web
																// offset, tap count and touch count.
																if ((completedHitView instanceof WebView) || TouchTestDriver.getInstance().isTouchTestWeb()) {

																	if (TouchTestDriver.getInstance().isPendingType()) {
																		TTRecorder.recordPendingType();
																	}

																	Map<String, String> tapOptions = new HashMap<String, String>();
																	// Converted from ms to seconds, for example 120 ms
																	// becomes "0.12".
																	tapOptions.put("duration", String.valueOf(timestamp / 1000.0f));

																	tapOptions.put("tapOffset", String.valueOf(completedWebOffset.x) + "," + String.valueOf(completedWebOffset.y));
																	tapOptions.put("tapCount", String.valueOf(completedTapCount));
																	tapOptions.put("touchCount", "1");

																	TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();

																	actionBuilder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "click" : "webClick");

																	// Remember a tapped select element so the next tap records the chosen option
																	String locString = completedHitViewLocator.getLocatorValue(Locator.Strategy.TAGNAME);
																	// A select tap is still added as a click below, and
																	// the next tap becomes the option choice.
																	if (locString != null && locString.toLowerCase().contains("select")) {
																		selectLocator = completedHitViewLocator;
																		TTRecorder.setDidRecordAnAction(false);
																	}

																	// Closes the last entry with a duration of 0, and
																	// then closes the journey array.
																	actionBuilder.setPrecision("[" + precisionDigits + "," + completedJourney + ",0]]");

																	actionBuilder.setLocator(completedHitViewLocator.toJson()).setOptions(tapOptions);
																	// While a date input is tracked, no click is added.
																	if (dateLocator == null) {
																		TTRecorder.addAction(actionBuilder.build());
																	}

																	// Holds the element type that resolveWebLocator
																	// stored from the script's "type" field.
																	String inputType = completedHitViewLocator.getFrameSelector();
																	// On KitKat and later, a tap on a date-like input
																	// starts tracking that input's value.
																	if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
																	  && ("date".equalsIgnoreCase(inputType) || "week".equalsIgnoreCase(inputType) || "time".equalsIgnoreCase(inputType) || "month".equalsIgnoreCase(inputType) || "datetime-local"
																		.equalsIgnoreCase(inputType))) {
																		dateType = inputType;
																		dateLocator = completedHitViewLocator;
																		dateElement = (TTNativeWebViewElement) TTNativeElement.elementWithView((WebView) completedHitView, true);
																		try {
																			dateValue = dateElement.getInputValue(dateLocator.getSelectorValue());
																		}
																		catch (Exception e) {
																			TTLog.debug("webSelectDate: Unable to get current date value for locator " + dateLocator.getSelectorValue() + "\n" + e);
																		}
																		TTRecorder.setDidRecordAnAction(false);

																	}
																	// Each tap while a date input is tracked rereads the
																	// value. When it has changed, recordSelectDate runs
																	// after doubleTapTimeout and tracking ends.
																	if (dateLocator != null) {
																		String inputValue;
																		try {
																			inputValue = dateElement.getInputValue(dateLocator.getSelectorValue());

																			if (!inputValue.equals(dateValue)) {
																				final String currentDateType = dateType;
																				final String currentDateValue = inputValue;
																				dateValue = inputValue;

																				// record the selected date after a delay
																				scheduler.schedule(new Runnable() {
																					public void run() {
																						TTRecorder.recordSelectDate(dateLocator.getSelectorValue(), currentDateType, currentDateValue);
																						dateLocator = null;
																						dateElement = null;
																						dateValue = null;
																					}
																				}, doubleTapTimeout, TimeUnit.MILLISECONDS);
																			}
																		}
																		catch (Exception e) {
																			TTLog.debug("Unable to get current date value for locator " + dateLocator.getSelectorValue() + "\n" + e);
																		}

																	}
																} else {
																	// Taps on a view whose text form contains
																	// "NumberPicker" are not recorded.
																	if ((completedHitView.toString().contains("NumberPicker"))) {
																		// Do nothing
																	} else {
																		if (TouchTestDriver.getInstance().isPendingType()) {
																			TTRecorder.recordPendingType();
																		}

																		// Close the last element
																		String closedJourney = completedJourney + ",0" + "]";
																		TTLog.debug("[TTM] Recording " + (completedTapCount == 2 ? "double" : "single") + " tap on " + completedHitViewLocator + " as multiple tap has been detected : " + tapCount);

																		// Passes tapOffset from the first tap of the
																		// sequence rather than the latest hitOffset.
																		TTRecorder.recordTapWithOptions(completedHitView, completedHitViewLocator, completedTapOffset, "[" + precisionDigits + "," + closedJourney + "]", timestamp / 1000.0f,
																		  completedTapCount);
																	}
																}
															} else {
																TTLog.debug("[TTM] Dropping tap on " + completedHitViewLocator + " as multiple tap has been detected : " + tapCount);
															}
														}
													}
												}
											}
										}, doubleTapTimeout, TimeUnit.MILLISECONDS);

									} catch (InterruptedException e1) {
										TTLog.debug("TJ error " + e1);
									} finally {
										// Runs right after scheduling, so the next down starts
										// clean whether or not the task has run yet.
										resetState();
									}
								} else {
									// The pan path also keeps the up event, so the last delta runs
									// to where the finger lifted.
									journey.add(e);

									panJourney.clear();
									panJourney.addAll(journey);

									try {
										TTLog.debug("TJ detected pan");
										gestureRecognized = true;

										locatorLatch.await();

										final View completedHitView = hitView;
										final Locator completedHitViewLocator = hitViewLocator;

										final float completedXOffset = hitOffset.x;
										final float completedYOffset = hitOffset.y;
										final float completedWebXOffset = webOffset.x;
										final float completedWebYOffset = webOffset.y;
										final String completedJourney = recordedJourney;
										final boolean completedMultiTouch = multiTouch;
										final MultiTouchEvent completedFirstTouch = firstTouch;
										final float completedDuration = motionEvent.getEventTime() - motionEvent.getDownTime();

										TTLog.debug("TJ recording pan at " + completedXOffset + ", " + completedYOffset);

										// Queued with no delay, unlike taps, so it runs as soon as
										// the scheduler thread is free.
										scheduler.execute(new Runnable() {

											@Override
											public void run() {
												// The first element is the down. With six or more
												// entries, next always succeeds.
												Iterator<MultiTouchEvent> iterator = panJourney.iterator();
												TTMotionEventGestureRecorder.MultiTouchEvent previousEvent = iterator.next();

												StringBuilder sb = new StringBuilder();
												sb.append("[");
												while (iterator.hasNext()) {
													TTMotionEventGestureRecorder.MultiTouchEvent currentEvent = iterator.next();
													// Each step is the difference between the action
													// pointers of two consecutive events, using the x
													// and y filled by toMultiTouchEvents.
													float x = currentEvent.getActionPointer().rawX - previousEvent.getActionPointer().rawX;
													float y = currentEvent.getActionPointer().rawY - previousEvent.getActionPointer().rawY;

													// For a web view, steps are divided by the page
													// scale read on the UI thread. The scale stays 1 if
													// that call throws.
													if (completedHitView instanceof WebView) {
														final TTAbstractScreenShot.TTResultHolder res = new TTAbstractScreenShot.TTResultHolder();
														res.floatValue = 1f;
														try {
															TouchTestHelper.runOnUiThread(new Runnable() {
																public void run() {
																	res.floatValue = ((WebView) completedHitView).getScale();
																}
															});
														} catch (Exception ex) {

														}
														x /= res.floatValue;
														y /= res.floatValue;
													}

													float duration = (currentEvent.getTimestamp() - previousEvent.getTimestamp()) / 1000f;

													// Each step is written as
													// [[dx,dy],[0.0,0.0],seconds], with commas only
													// between steps.
													sb.append("[[");
													sb.append(x);
													sb.append(",");
													sb.append(y);
													sb.append("],");
													sb.append("[0.0,0.0]," + duration + "]");

													if (iterator.hasNext()) {
														sb.append(",");
													}

													previousEvent = currentEvent;
												}
												sb.append("]");

												// We check if we are not cancelling the recording and if there is a
												// selectLocator
												// to consume
												if ((cancelled == false) && (selectLocator == null)) {

													// Check if we are performing a pan on a WebView
													if (completedHitView instanceof WebView && completedHitViewLocator != null) {
														TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
														actionBuilder.setAction(TouchTestDriver.getInstance().isTouchTestWeb() ? "pan" : "webPan");
														actionBuilder.setLocator(completedHitViewLocator.toJson());
														actionBuilder.setPrecision("[" + precisionDigits + "," + completedJourney + "]]");
														actionBuilder.setOffset(String.valueOf(completedWebXOffset) + "," + String.valueOf(completedWebYOffset));

														TTRecorder.addAction(actionBuilder.build());
													}
													// Don't record pan on numberPicker
													else if (!TTClassHelper.isNumberPicker(completedHitView)) {

														// Gives cancelRecordingOnView and
														// invalidatePrecisionRecording time to run before
														// the check below. The sleep also holds the single
														// scheduler thread for that time.
														try {
															// Wait before checking for cancellation
															Thread.sleep(600);
														} catch (InterruptedException e) {
														}

														if (cancelled == false) {

															// Close the last element
															String closedJourney = completedJourney + ",0" + "]";

															// A drag that starts with a repeat tap is recorded
															// as a tap-pan.
															if (completedMultiTouch) {
																TTRecorder.recordTapPanWithOptions(completedHitView, completedHitViewLocator, completedXOffset, completedYOffset, "[" + precisionDigits + "," + closedJourney + "]");
															} else {
																// e is the up event captured from the loop. The pan
																// counts only if the finger moved past touchSlop.
																// For example, with a slop of 8, dx 5 and dy 5 give
																// 50, which is not above 64, so it is recorded as a
																// tap.
																int dx = (int) (completedFirstTouch.getActionPointer().rawX - e.getActionPointer().rawX);
																int dy = (int) (completedFirstTouch.getActionPointer().rawY - e.getActionPointer().rawY);
																if (dx * dx + dy * dy > touchSlop * touchSlop) {
																	TTRecorder.recordPanWithOptions(completedHitView, completedHitViewLocator, completedXOffset, completedYOffset, "[" + precisionDigits + "," + closedJourney + "]");
																} else {
																	// record as a tap with offset
																	TTRecorder.recordTapWithOptions(completedHitView, completedHitViewLocator, new PointF(completedXOffset, completedYOffset), "[" + precisionDigits + "," + closedJourney + "]",
																	  completedDuration / 1000.0f, 1);
																}
															}
															gestureRecognized = true;
														}
													}
												}
											}
										});
									} catch (InterruptedException e1) {
										TTLog.debug("TJ error " + e1);
									} finally {
										resetState();
									}
								}
							} else {
								TTLog.debug("TJ Unable to record, empty journey");
								resetState();
							}
						}

						// Kept for the next isDoubleTap check, which measures the gap from this
						// up.
						if (lastUpEvent != null)
							lastUpEvent.recycle();
						lastUpEvent = MotionEvent.obtain(motionEvent);

						// Reached for multi-pointer gestures and for gestures not being recorded.
						// After a single-pointer tap or pan, resetState has already cleared
						// hitView.
						if (hitView != null) {
							normalizeTouch(motionEvent, e);
							String jsonTouches = "";
							for (int i = 0; i < e.getPointerCount(); i++) {

								jsonTouches += ((i > 0) ? "," : "");

								// The lifted pointer is written as [0,0,3], and every other
								// pointer as its diff from previousTouch with code TOUCH_MOVE (1).
								if (i == e.actionIndex) {
									TTLog.debug("MT: Pointer " + i + " went up at " + e.getActionPointer());
									jsonTouches += "[0,0," + MultiTouchEvent.TOUCH_UP + "]";
								} else {
									PointerCoords pCoordDiff = subtractCoords(e.getPointer(i).coords, previousTouch.getPointer(i).coords);
									jsonTouches += "[" + pCoordDiff.x + "," + pCoordDiff.y + "," + MultiTouchEvent.TOUCH_MOVE + "]";
								}
							}

							recordedJourney = recordedJourney + "," + ((e.timestamp - previousTouch.timestamp) / 1000.0) + "],[" + jsonTouches;

							TTLog.log("MT: Pointer " + e.actionIndex + " went up at " + e.getActionPointer());

							// Only process recordedJourney for multiTouchEvent if one finger up.
							// Otherwise we wait until all fingers are up.
							if (!gestureRecognized && e.getPointerCount() == 1) {
								recordedJourney = recordedJourney + "," + 0 + "]";
								TTLog.log("MT: ============Multi-touch End============");

								recordMultiTouch(hitView, hitViewLocator, panOffset, recordedJourney);
							}
						}
					}
				} else if (e.getAction() == MultiTouchEvent.TOUCH_MOVE && hitView != null) {

					// Every move adds to journey, which later decides between tap and pan.
					journey.add(e);
					if (e.getPointerCount() > 1) {
						multiPointerSeen = true;
					}

					normalizeTouch(motionEvent, e);
					String jsonTouches = "";
					// A pointer with no counterpart in previousTouch is placed relative to
					// previousTouch's last pointer and coded TOUCH_DOWN.
					for (int i = 0; i < e.getPointerCount(); i++) {

						TTLog.debug("MT: Pointer " + i + " moved to " + e.getPointer(i));

						jsonTouches += ((i > 0) ? "," : "");

						PointerCoords pCoord = e.getPointer(i).coords;

						if (i < previousTouch.getPointerCount()) {
							// post diff from previous
							PointerCoords pCoordDiff = subtractCoords(pCoord, previousTouch.getPointer(i).coords);
							jsonTouches += "[" + pCoordDiff.x + "," + pCoordDiff.y + "," + MultiTouchEvent.TOUCH_MOVE + "]";
						} else {
							// post diff from last known pointer position
							PointerCoords pCoordDiff = subtractCoords(pCoord, previousTouch.getLastPointer().coords);
							jsonTouches += "[" + pCoordDiff.x + "," + pCoordDiff.y + "," + MultiTouchEvent.TOUCH_DOWN + "]";
						}
					}

					recordedJourney = recordedJourney + "," + ((e.timestamp - previousTouch.timestamp) / 1000.0) + "],[" + jsonTouches;
				} else if (e.getAction() == MultiTouchEvent.TOUCH_CANCEL) {
					TTLog.debug("TJ cancelled");
					resetState();
				}
			}
			// Every event becomes previousTouch, including events ignored because no view was hit.
			previousTouch = e;
		}
	}

	/**
	 * Divides hitOffset by the web view's scale to get page coordinates, then asks the injected
	 * script for the element there. For example, at scale 2 an offset of (300,100) becomes
	 * (150,50), and an element at (140,40) gives a webOffset of (10,10). Returns null when the
	 * reply is empty or not valid JSON.
	 */
	private Locator resolveWebLocator() {
		float scale = ((WebView) hitView).getScale();
		float x_scaled = (hitOffset.x / scale);
		float y_scaled = (hitOffset.y / scale);

		String jsPlugin = "javascript:window.TouchTestLocator.inspectWithPoint(" + x_scaled + ", " + y_scaled + ");";
		String ret = TTAUTJavaScriptEvaluator.getInstance().execute((WebView) hitView, jsPlugin);

		Locator hitViewLocator = null;

		if (ret != null && ret.length() > 0) {
			try {
				JSONObject response = new JSONObject(new JSONTokener(ret));
				int elem_x = response.getInt("x");
				int elem_y = response.getInt("y");
				webOffset.x = (int) x_scaled - elem_x;
				webOffset.y = (int) y_scaled - elem_y;
				hitViewLocator = Locator.parse(response.getJSONObject("locators").toString());
				// Keeps the element type in the frame selector field, where the tap task reads it
				// to detect date inputs.
				hitViewLocator.setFrameSelector(response.getString("type"));
				TTLog.log("webTap on locator: " + hitViewLocator + ", elementType: " + hitViewLocator.getFrameSelector());
			} catch (JSONException e) {
				TTLog.log("Unable to record webview (" + x_scaled + "," + y_scaled + "/" + ret + ")", e);
			}
		}
		return hitViewLocator;
	}

	/**
	 * Clears the hit view, locator, journey and hitOffset. It leaves recordedJourney, tapCount,
	 * firstTouch and cancelled unchanged.
	 */
	private void resetState() {
		TTLog.debug("TJ completed");
		hitView = null;
		hitViewLocator = null;
		journey.clear();
		hitOffset.x = 0;
		hitOffset.y = 0;
	}

	/**
	 * Cancels only while recording, and only when the given view is the same object as the current
	 * hit view.
	 */
	public void cancelRecordingOnView(View hitTestedView) {
		if (TTRecorder.isRecording() && (hitView == hitTestedView)) {
			TTLog.debug("TJ recording cancelled on " + hitTestedView);
			cancelled = true;
		}
	}

	/**
	 * Sets cancelled with no conditions. The next down clears it.
	 */
	public void invalidatePrecisionRecording() {
		TTLog.debug("TJ recording cancelled");
		cancelled = true;
	}

	/**
	 * Checks each axis on its own and changes it in place. For example, x = -3 on a view 101 wide
	 * becomes 50, because the division is on ints.
	 */
	private void normalizeOffset(View hitView, PointF hitOffset) {

		if (hitView == null) {
			TTLog.logInfo("Was not able to normalize the coordinates since the view was null.");
			return;
		}

		if (hitOffset.x < 0 || hitOffset.x > hitView.getWidth()) {
			TTLog.debug("Raw coordinates offset x is outside of the view it's located in: " + hitOffset.x);
			hitOffset.x = hitView.getWidth() / 2;
			TTLog.debug("Coordinate x changed to " + hitOffset.x);
		}
		if (hitOffset.y < 0 || hitOffset.y > hitView.getHeight()) {
			TTLog.debug("Raw coordinates offset y is outside of the view it's located in: " + hitOffset.y);
			hitOffset.y = hitView.getHeight() / 2;
			TTLog.debug("Coordinate y changed to " + hitOffset.y);
		}
	}

	private MotionEvent.PointerCoords zeroPointerCoords() {
		MotionEvent.PointerCoords zeroCoords = new MotionEvent.PointerCoords();
		zeroCoords.x = 0;
		zeroCoords.y = 0;
		return zeroCoords;
	}

	/**
	 * Returns a PointerCoords of the position of the given point (MotionEvent e) relative to the view containing it.
	 * 
	 * @param view
	 *            - the view
	 * @param e
	 *            - the point
	 * @return the PointerCoords of the position relative to the view
	 */
	private MotionEvent.PointerCoords getCoordsInView(View view, MotionEvent e) {
		// Subtracts the view's window location from the event's raw screen position.
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		int[] viewPosition = new int[2];
		view.getLocationInWindow(viewPosition);
		coords.x = e.getRawX() - viewPosition[0];
		coords.y = e.getRawY() - viewPosition[1];
		return coords;
	}

	/**
	 * Takes the pointer's x and y minus the given point. It throws on a null point.
	 */
	private MotionEvent.PointerCoords getOffsetFromPoint(Point point, MultiTouchEvent mte, int pointerIndex) {
		MotionEvent.PointerCoords offsetCoords = new MotionEvent.PointerCoords();
		offsetCoords.x = mte.getPointer(pointerIndex).rawX - point.x;
		offsetCoords.y = mte.getPointer(pointerIndex).rawY - point.y;
		return offsetCoords;
	}

	/**
	 * Returns a new object, leaving both inputs unchanged.
	 */
	private MotionEvent.PointerCoords subtractCoords(MotionEvent.PointerCoords coord1, MotionEvent.PointerCoords coord2) {
		MotionEvent.PointerCoords offsetCoords = new MotionEvent.PointerCoords();
		offsetCoords.x = coord1.x - coord2.x;
		offsetCoords.y = coord1.y - coord2.y;
		return offsetCoords;
	}

	/**
	 * Overwrites every pointer's coords with its position relative to hitViewLocation, which an
	 * earlier down must have set.
	 */
	private void normalizeTouch(MotionEvent motionEvent, TTMotionEventGestureRecorder.MultiTouchEvent touch) {
		for (int i = 0; i < touch.getPointerCount(); i++) {
			PointerCoords coords = getOffsetFromPoint(hitViewLocation, touch, i);
			touch.getPointer(i).setCoords(coords);
		}
	}

	/**
	 * Adds a multiTouch action only while recording, with a locator, and for a non-web view.
	 * multiPointerSeen is cleared in every case, so the next gesture starts as single-pointer.
	 */
	private void recordMultiTouch(View hitTestedView, Locator aLocator, MotionEvent.PointerCoords tapOffset, String precision) {
		String jsonPrecision = "[" + precisionDigits + "," + precision + "]";
		TTLog.log("Record multi-touch, jsonPrecision: " + jsonPrecision);
		if (TTRecorder.isRecording()) {
			if (aLocator != null) {
				if (!(hitTestedView instanceof WebView)) {
					TTRecorder.addRecordedAction(hitTestedView, new TTRecordedActionBuilder().setAction("multiTouch").setLocator(aLocator.toJson()).setPrecision(jsonPrecision).setOffset(tapOffset.x + "," + tapOffset.y)
					  .build());
				}
			}
		}
		multiPointerSeen = false;
	}
}
