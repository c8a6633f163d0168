/*
 * Holds one recorded touch gesture: a down event, the move and other events that follow it, and an
 * up event. It also holds the view the gesture landed on, a name, an option name and extra data
 * that detectors fill in. Events come in through add, which routes them by action code and drops
 * everything until a down event is present. Every event setter also updates mostRecentEvent, so
 * queue timing can read it. toJSON turns a finished gesture into a JSON array of its events in
 * order, each given with the screen origin of the view, and getPrecision wraps that array in a
 * one-entry map keyed by the given name.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.motionjson.MotionEventJson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TTGestureAction {
    private Object extraInfo;
    /**
     * Stays "unknown" until a detector names the gesture; TTGestureDetector's queue logic compares
     * against this exact string to decide whether a gesture is still provisional.
     */
    private String action = "unknown";
    private String optionName;
    private View view = null;
    private MotionEvent downEvent = null;
    /**
     * Holds move events and also every action that is neither a plain down nor an up, because add
     * files those here too.
     */
    private List<MotionEvent> moveEvents = new LinkedList<MotionEvent>(); 
    private MotionEvent upEvent = null;
    /**
     * Protected so TTMultiGestureAction can set it from its last child action; its event time is
     * what the pending-pan and pan timeouts are measured against.
     */
    protected MotionEvent mostRecentEvent;
    /**
     * Starts true; a detector clears it when no view is found under the touch or when precision
     * recording is invalidated, and invalid actions are never queued or sent.
     */
    private boolean valid = true;
    /**
     * Screen position of the touched view; TTGestureDetector subtracts it from each event before
     * adding it, so stored coordinates are relative to that view.
     */
    private int xOffset = 0;
    private int yOffset = 0;

    public void setExtraInfo(Object info) {
        extraInfo = info;
    }

    public Object getExtraInfo() {
        return extraInfo;
    }


    public void setAction(String name) {
        action = name;
    }

    public String getAction() {
        return action;
    }

    public void setOptionName(String description) {
        optionName = description;
    }

    public String getOptionName() {
        return optionName;
    }
    
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getXOffset() {
        return xOffset;
    }

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
    
    public boolean isValid() {
        return valid;
    }

    /**
     * Moves are not required, so a plain tap with only a down and an up counts as complete.
     */
    public boolean isComplete() {
        return downEvent != null & upEvent != null; 
    }

    public void setDownEvent(MotionEvent event) {
        downEvent = event;
        mostRecentEvent = event;
    }

    public MotionEvent getDownEvent() {
        return downEvent;
    }

    public void addMoveEvent(MotionEvent event) {
        moveEvents.add(event);
        mostRecentEvent = event;

    }

    public void setUpEvent(MotionEvent event) {
        upEvent = event;
        mostRecentEvent = event;
    }

    public MotionEvent getUpEvent() {
        return upEvent;
    }

    public List<MotionEvent> getMoveEvents() {
        return moveEvents;
    }

    public MotionEvent getMostRecentEvent() {
        return mostRecentEvent;
    }

    /**
     * getAction is compared unmasked, so pointer down and up events carry their pointer index bits
     * and fall to the default branch, where they are stored with the moves. A second ACTION_DOWN
     * is logged and ignored, so the first down stays. A later ACTION_UP replaces the stored one.
     * Without a prior down, every event is logged and dropped.
     */
    public void add(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (getDownEvent() != null) {
                TTLog.log("ACTION_DOWN already assigned.");
                break;
            }
            setDownEvent(event);
            break;
        case MotionEvent.ACTION_UP:
            if (getDownEvent() == null) {
                TTLog.log("No ACTION_DOWN while adding ACTION_UP");
                break;
            }
            setUpEvent(event);
            break;
        case MotionEvent.ACTION_MOVE:
            if (getDownEvent() == null) {
                TTLog.log("No ACTION_DOWN while adding ACTION_MOVE");
                break;
            }
            addMoveEvent(event);
            break;
        default:
            if (getDownEvent() == null) {
                TTLog.log("No ACTION_DOWN while adding MotionEvent: " + event.getAction());
                break;
            }
            addMoveEvent(event);
        }
    }

    /**
     * Shifts every stored event in place; the MotionEvent objects themselves are changed, so any
     * holder of them sees the new location.
     */
    public void offsetLocation(float deltaX, float deltaY) {
        if(downEvent != null) {
            downEvent.offsetLocation(deltaX, deltaY);
        }

        for(MotionEvent event : moveEvents) {
            event.offsetLocation(deltaX, deltaY);
        }

        if(upEvent != null) {
            upEvent.offsetLocation(deltaX, deltaY);
        }
    }

    /**
     * Returns an empty string until both down and up exist. For one down, two moves and an up, the
     * result is [d,m1,m2,u], with each element produced by eventToJSON.
     */
    public String toJSON() {
        StringBuilder stringBuilder = new StringBuilder();

        if(downEvent == null || upEvent == null) {
            return "";
        }

        stringBuilder.append("[");

        stringBuilder.append(eventToJSON(downEvent));

        for(MotionEvent event : moveEvents) {
            stringBuilder.append(",");
            stringBuilder.append(eventToJSON(event));
        }

        stringBuilder.append(",").append(eventToJSON(upEvent));

        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    /**
     * The view's screen origin is looked up each time this runs, and 0,0 is passed when there is
     * no view. It is protected so TTMultiGestureAction can reuse it for the events of its child
     * actions.
     */
    protected String eventToJSON(MotionEvent event) {
        int viewX = 0;
        int viewY = 0;

        if(view != null) {
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            viewX = viewLocation[0];
            viewY = viewLocation[1];
        }


        return MotionEventJson.toJson(event, viewX, viewY);
    }

    /**
     * Produces a map with a single entry mapping name to toJSON(); TTGestureDetector passes the
     * option name here, such as tapOffset for a double tap.
     */
    public Map<String, String> getPrecision(String name) {
        Map<String, String> precision = new HashMap<String, String>();
        precision.put(name, toJSON());
        return precision;
    }
}
