/*
 * Groups several gesture actions, such as the two taps of a double tap, into one action that
 * TTGestureDetector can send as a unit, taking its view and latest event from the most recently
 * added part.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulates multiple gesture actions, e.g. the two taps of a doubleTap.
 */
public class TTMultiGestureAction extends TTGestureAction {
    List<TTGestureAction> actions = new LinkedList<TTGestureAction>();

    /**
     * Each call overwrites the view and mostRecentEvent with those of the added action, so after
     * two adds both belong to the second tap.
     */
    public void add(TTGestureAction action) {
        actions.add(action);
        setView(action.getView());
        mostRecentEvent = action.getMostRecentEvent(); 
    }

    @Override
    public void offsetLocation(float deltaX, float deltaY) {
        for(TTGestureAction action: actions) {
            action.offsetLocation(deltaX, deltaY);
        }
    }

    /**
     * Emits one flat array holding the events of all parts in order, for example [d1,u1,d2,u2] for
     * a double tap without moves; parts that are not complete contribute no events.
     */
    @Override
    public String toJSON() {
        StringBuilder data = new StringBuilder();
        boolean firstAction = true;
        data.append("[");

        for(TTGestureAction action: actions) {
            if(! firstAction) {
                data.append(",");
            }
            firstAction = false;

            if(! action.isComplete()) {
                continue;
            }

            data.append(eventToJSON(action.getDownEvent()));
            for(MotionEvent event : action.getMoveEvents()) {
                data.append(",");
                data.append(eventToJSON(event));
            }
            data.append(",").append(eventToJSON(action.getUpEvent()));
        }

        data.append("]");

        return data.toString();
    }
}
