package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.maps.MapView;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureAction;
import com.dalnonex.android.touchtest.recording.gestures.TTMultiGestureAction;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorCondition;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Turns raw events into gesture actions. Complete actions are queued and flushed later on a worker
 * thread, so two taps can merge into a double tap and a lone unnamed touch can become a pan.
 */
public class TTGestureDetector {
    private final Deque<TTGestureAction> actionQueue = new LinkedBlockingDeque<TTGestureAction>();
    /**
     * Never null after construction; each down replaces it.
     */
    private TTGestureAction currentAction = new TTGestureAction();
    private WeakReference<View> viewRef;
    private WeakReference<Activity> activityRef;
    private Object lock = new Object();
    private TTSimpleGestureDetector simpleDetector;
    private TTPinchOrRotationDetector pinchDetector;

    public TTGestureDetector(View view) {
        simpleDetector = new TTSimpleGestureDetector(this);       
        pinchDetector = new TTPinchOrRotationDetector(this);
        setView(view);
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public Activity getActivity() {
        if(activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    public void setView(View view) {
        viewRef = new WeakReference<View>(view);
    }

    public View getView() {
        if(viewRef == null) {
            return null;
        }
        return viewRef.get();
    }

    public void invalidatePrecisionRecording() {
        if(currentAction != null) {
            currentAction.setValid(false);
        }
    }

    /**
     * Called by the gesture listeners while an action is in progress. Tap-like names carry a tap
     * offset, and swipe carries a swipe location.
     */
    public void setAction(String name) {
        if(currentAction == null) {
            return;
        }

        currentAction.setAction(name);
        if(name.equals("doubleTap") || name.equals("longPress") || name.equals("tap")) {
            currentAction.setOptionName("tapOffset");
        }
        else if (name.equals("swipe")) {
            currentAction.setOptionName("swipeLocation");
        }
    }

    public void setExtraInfo(Object info) {
        currentAction.setExtraInfo(info);
    }


    public void addTouchEvent(MotionEvent event) {

        // The copy is what gets shifted and stored. The platform detectors below get the original
        // event, unshifted.
        MotionEvent newEvent = MotionEvent.obtain(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            currentAction = new TTGestureAction();

            View touchedView = null;

            // With a fixed view the offsets stay 0, so stored events keep their original
            // coordinates.
            if(this.getView() != null) {
               currentAction.setView(this.getView());
            }
            else {
                TTLog.log("Inpecting focusable view at " + event.getRawX() + "," + event.getRawY()); 
                // Prefers a shown view that is focusable in touch mode at the raw screen point,
                // then falls back to any shown view.
                touchedView = TTTouchLocator.findFirstViewAt(event.getRawX(), event.getRawY(), new TTTouchLocatorCondition() {
                    @Override
                    public boolean accept(View view) {
                        TTLog.logInfo("Found " + view + " (" + view.isFocusableInTouchMode() + ")");
                        return view.isShown() && view.isFocusableInTouchMode();
                    }
                });
            

                if (touchedView == null) {
                    // if there is no view that is focusable in touch mode nearby
                    // then just use the first visible view
                    TTLog.log("Inpecting visible view at " + event.getRawX() + "," + event.getRawY()); 
                    touchedView = TTTouchLocator.findFirstViewAt(event.getRawX(), event.getRawY(), new TTTouchLocatorCondition() {
                        @Override
                        public boolean accept(View view) {
                            return view.isShown();
                        }
                    });
                }

                if(touchedView != null) {
                    currentAction.setView(touchedView);
                    int[] viewCoords = new int[2];
                    touchedView.getLocationOnScreen(viewCoords);
                    int viewX = viewCoords[0];
                    int viewY = viewCoords[1];
                    

                    // The view's screen origin becomes the offset. With the view at (100,200), an
                    // event at (300,500) is stored at (200,300).
                    currentAction.setXOffset(viewX);
                    currentAction.setYOffset(viewY);
                }
                else {
                    // No view found: events are still collected, but the action is never queued.
                    currentAction.setValid(false);
                }
            }


        }


        newEvent.offsetLocation(-currentAction.getXOffset(), -currentAction.getYOffset());

        // The detectors run before the event is added. A name they assign on this up is therefore
        // already set when the action is queued below.
        simpleDetector.onTouchEvent(event);
        pinchDetector.onTouchEvent(event);


        currentAction.add(newEvent);


        // Only valid actions are queued. An action invalidated after queueing is removed later by
        // detectInvalid.
        if(currentAction.isComplete() && currentAction.isValid()) {
            actionQueue.add(currentAction);
        }
    }

    /**
     * We need to store motion events on a queue, such that we have time to group them together
     * to allow gestures such as double-taps or pan-and-zoom. So we queue them up, and record them
     * after a double-tap timeout.
     */
    public void handleQueue() {
        if(actionQueue.size() == 0) {
            //queue is empty, nothing to do.
            return;
        }

        // Each call starts a new thread. sendLoop is synchronized, so these threads drain the
        // queue one at a time.
        new Thread(new Runnable()
        {
            public void run()
            {
                sendLoop();
            }
        }).start(); 
    }
    
    /**
     * Waits 250 ms, then drains the queue. Each pass drops an invalid head. If the head is a lone
     * unnamed action still inside the double-tap window, it sleeps one double-tap timeout and
     * re-checks. Otherwise it tries double tap, then named gesture, then pan.
     */
    public synchronized void sendLoop() {
        synchronized(lock) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }

            while(actionQueue.size() != 0) {
                if(detectInvalid()) {
                    continue;
                }
                else if (detectPendingPan()) {
                    try {
                        Thread.sleep(ViewConfiguration.getDoubleTapTimeout());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else if (detectDoubleTap() ||
                    detectSimpleGesture() ||
                    detectPan()) {
                }
            }
        }
    }

    /**
     * Pan is triggered by a single long horizontal gesture, so if there is only one entry
     * in the queue and it hasn't been identified yet, we wait a little longer to 
     * disambiguate it from a potential double-tap
     * @return true if we are waiting for a pending pan.
     */
    public boolean detectPendingPan() {
        boolean result = false;

        // With a 300 ms double-tap timeout the window is 550 ms.
        long timeout = (ViewConfiguration.getDoubleTapTimeout() + 250);

        if(actionQueue.size() != 1) {
            result = false;
        }
        else {
            final TTGestureAction action = actionQueue.peekFirst();
            if(action.getAction().equals("unknown")) {
                if(SystemClock.uptimeMillis() -
                        action.getMostRecentEvent().getEventTime() < timeout) {
                    //This event is too-recent to disambiguate from a double-tap
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Removes the first action in the queue if it is invalid, e.g. tapping on an un-instrumented view.
     * @return true if an invalid event was removed from the queue.
     */
    public boolean detectInvalid() {
        boolean result = false;

        // Requires a non-empty queue; sendLoop checks the size first.
        if(!actionQueue.peekFirst().isValid()) {
            actionQueue.removeFirst();
            result = true; 
        }
        return result;
    }

    /**
     * An unidentified action followed by an action detected as a double tap is a double tap.
     * @return true if we found a valid double tap.
     */
    public boolean detectDoubleTap() {
        boolean result = false;

        if(actionQueue.size() < 2) {
            result = false;
        }
        else {
            Iterator<TTGestureAction> queueIterator = actionQueue.iterator();
            final TTGestureAction first = queueIterator.next();
            final TTGestureAction second = queueIterator.next();

            // The first tap stays unnamed and the second is named doubleTap by the gesture
            // listener.
            if(   first.getAction().equals("unknown")
               && second.getAction().equals("doubleTap")) {
                TTMultiGestureAction multiEvent = new TTMultiGestureAction();
                multiEvent.add(actionQueue.removeFirst());
                multiEvent.add(actionQueue.removeFirst());
                multiEvent.setAction("doubleTap");
                multiEvent.setOptionName("tapOffset");
                send(multiEvent);
                result = true;
            }
        }


        return result;
    }

    /**
     * We are already pretty sure what we found so just send it.
     * @return true if we got something to send.
     */
    public boolean detectSimpleGesture() {
        boolean result = false;
        
        // Any named head is sent as is, including a doubleTap whose first tap was not merged.
        if(!actionQueue.peekFirst().getAction().equals("unknown")) {
            send(actionQueue.removeFirst());
            result = true; 
        }
        return result;
    }

    /**
     * We think we've got a pan event.
     * @return true if there is a pan to send.
     */
    public boolean detectPan() {
        boolean result = false;
        long timeout = (ViewConfiguration.getDoubleTapTimeout() + 250);

        if(actionQueue.size() == 1) {
            final TTGestureAction action = actionQueue.peekFirst();

            if (action.getAction().equals("unknown")) {
                // Because it can't be a double-tap, a single provisional tap is a touch
                // that timed-out after getDoubleTapTimeout+250ms.

                if(SystemClock.uptimeMillis() -
                        action.getMostRecentEvent().getEventTime() > timeout) {
                    action.setAction("pan");
                    send(actionQueue.removeFirst());
                    result = true;
                }
            }
        }
        else {
            // Two or more entries here, since sendLoop only calls this on a non-empty queue.
            Iterator<TTGestureAction> queueIterator = actionQueue.iterator();
            TTGestureAction first = queueIterator.next();
            final TTGestureAction second = queueIterator.next();

            if(   first.getAction().equals("unknown")
                    && !second.getAction().equals("doubleTap")) {

                //Because it can't be a double-tap, a single provisional tap is a pan.
                first.setAction("pan");
                send(actionQueue.removeFirst());
                result = true;

            }
        }
        return result;
    }
    
    /**
     * Invalid actions are dropped without recording.
     */
    public void send(TTGestureAction action) {
        if(!action.isValid()) {
            return;
        }

        String actionType = action.getAction(); 

        View view = action.getView();

        // The tap Point is made view-relative in place, like the events; sending the same action
        // twice would shift it twice.
        if(actionType.equals("tap")) {
            Point point = (Point)action.getExtraInfo();
            point.x = point.x - action.getXOffset();
            point.y = point.y - action.getYOffset();
        }

        // Taps, and every gesture on a non-map view, are recorded by type. Non-tap gestures on a
        // map view are recorded as a region change; the cast depends on isMapView.
        if(actionType.equals("tap") || !TTNativeElement.isMapView(view)) {
           if (actionType.equals("pinch")) {
               // For pinch and rotate, the extra info is the Float set by
               // TTOnScaleOrRotationGestureListener.
               TTRecorder.recordPinch(view, (Float)action.getExtraInfo(), action.toJSON());
           }
           else if (actionType.equals("rotate")) {
               TTRecorder.recordRotate(view, (Float)action.getExtraInfo(), action.toJSON());
           }
           else if (actionType.equals("doubleTap")) {
               TTRecorder.recordDoubleTapWithOptions(view, action.getPrecision(action.getOptionName()));
           }
           else {
               TTLog.log("INVALID ACTION WHILE RECORDING TOUCH EVENTS: " + action.getAction());
           }
        }
        else {
            TTRecorder.recordSetMapRegion((MapView) view);
        }

    }
}
