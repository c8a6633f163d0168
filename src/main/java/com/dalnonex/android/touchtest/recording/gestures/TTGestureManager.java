/*
 * A process-wide singleton that routes an activity's touch events to gesture detectors while
 * recording is on. initTouchEvent must run first for each touch. It tracks the current activity
 * through a weak reference, discards the old detector map when the activity changes, and makes
 * sure the activity has a detector. onTouchEvent feeds events to that detector, and handleQueue
 * asks each detector in the map to flush its queued actions. The invalidate methods mark as
 * invalid the current action of detectors tied to an activity, or to a view, its ancestors and its
 * descendants.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.gestures.detectors.TTGestureDetector;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.utils.RecursiveViewIterator;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class TTGestureManager {

    /**
     * Weak so the manager does not keep a finished activity alive; getActivity returns null once
     * it is collected.
     */
    WeakReference<Activity> activityRef = null;
    /**
     * Keys are the activity or views, and the WeakHashMap drops an entry once its key is
     * collected. Only the activity key is added by the shown code.
     */
    Map<Object,TTGestureDetector> detectors = new WeakHashMap<Object, TTGestureDetector>();

    private TTGestureManager() {}

    /**
     * Holder class: the instance is created the first time getInstance runs, and class
     * initialization makes that creation happen once.
     */
    private static class Singleton {
        private final static TTGestureManager instance = new TTGestureManager();
    }

    public static TTGestureManager getInstance() {
        return Singleton.instance;
    }

    /**
     * Uses instanceof, so subclasses of Button, TextView and Spinner are excluded as well.
     */
    private static final boolean isRecordable(final View view) {
        return !(view instanceof Button) &&
                !(view instanceof TextView) &&
                !(view instanceof Spinner);
    }

    public Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    private void invalidateDetector(final TTGestureDetector detector) {
        if(detector != null) {
            detector.invalidatePrecisionRecording();
        }
    }

    public void invalidatePrecisionRecording() {
        if(getActivity() != null) {
            invalidateDetector(detectors.get(getActivity()));
        }
    }

    public void invalidatePrecisionRecording(final Activity activity) {
        assert(activity != null);

        invalidateDetector(detectors.get(activity));
    }

    /**
     * Invalidates the current activity's detector first. It then invalidates the detector of the
     * view, of each ancestor that is a View up to the root, and of each view RecursiveViewIterator
     * yields. A missing key gives null, which invalidateDetector ignores.
     */
    public void invalidatePrecisionRecording(final View view) {
        assert(view != null);

        invalidatePrecisionRecording();

        invalidateDetector(detectors.get(view));

        ViewParent parent = view.getParent();
        while(parent != null) {
            if(parent instanceof View) {
                if(detectors.containsKey(parent)) {
                    invalidateDetector(detectors.get(parent));
                }
            }
            parent = parent.getParent();
        }

        RecursiveViewIterator viewIterator = new RecursiveViewIterator(view);
        while(viewIterator.hasNext()) {
            View childView = viewIterator.next();
            invalidateDetector(detectors.get(childView));
        }
    }


    /**
     * The method called on touch-event by framework. This will be the first
     * event received, therefore, initialize a new instance of GestureDetector.
     * 
     * @param activity The Android Activity that we are dispatching this event into.
     */
    public void initTouchEvent(Activity activity) {
        if(!TTRecorder.isRecording()) {
            return;
        }

        if(TTTouchLocator.isEnabled()) {
            return;
        }
       

        assert(activity != null);

        // Compared by identity: a different activity, or a collected one for which getActivity is
        // null, replaces the reference and starts an empty map, so detectors of the previous
        // activity are no longer reached.
        if(activity != getActivity()) {
            activityRef = new WeakReference<Activity>(activity);
            detectors = new WeakHashMap<Object, TTGestureDetector>();
        }

        TTGestureDetector activityDetector = detectors.get(activity);
        if(activityDetector == null) {
            // The activity detector has no fixed view, so TTGestureDetector looks up the touched
            // view itself on each down event and records its offset.
            activityDetector =  new TTGestureDetector(null);
            activityDetector.setActivity(activity);
            detectors.put(activity, activityDetector);
        }

    }


    /**
     * The method called subsequent events. Send the event to the active
     * GestureDetector.
     * 
     * @param event motion event
     */
    public void onTouchEvent(Activity activity, MotionEvent event) {
        if(!TTRecorder.isRecording()) {
            return;
        }
        if(TTTouchLocator.isEnabled()) {
            return;
        }

        assert(activity!= null);
        assert(event != null);

        // If initTouchEvent did not create a detector for this activity, the event is silently
        // dropped.
        TTGestureDetector activityDetector = detectors.get(activity);
        if(activityDetector != null) {
            activityDetector.addTouchEvent(event);
        }
    }

    public void handleQueue() {
        if(!TTRecorder.isRecording()) {
            return;
        }
        if(TTTouchLocator.isEnabled()) {
            return;
        }


        // The activity's detector is flushed before the view detectors; each flush starts its own
        // thread inside TTGestureDetector, so this call returns at once.
        TTGestureDetector activityDetector = (activityRef != null) ? detectors.get(activityRef.get()) : null;
        if(activityDetector != null) {
            activityDetector.handleQueue();
            System.out.println("ACTIVITY HANDLE QUEUE");
        }

        // Any key that is not an Activity is cast to View.
        for (Map.Entry<Object, TTGestureDetector> entry: detectors.entrySet()){
            if(!(entry.getKey() instanceof Activity)) {
                final View view = (View) entry.getKey();
                final TTGestureDetector detector = entry.getValue();
                detector.handleQueue();
                System.out.println("View: " + view.toString());
            }
        }
    }
}
