package com.dalnonex.android.touchtest.automation;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.MultiTouchSnapshot;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.PointerData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Touches views in the app by dispatching MotionEvents to the root view of the target view's
 * window, so they pass through the window callback like a finger's. Points are given relative to
 * the view (tap, pan) or on screen (multitouch). Events are sent on the UI thread while the
 * calling thread, never the UI thread, sleeps between them. The ratio the callers pass (visible
 * window width over display width) is only logged: events go to the view's own window in its own
 * coordinates, so no display scaling applies.
 */
public class TTToucher {

    /** Pause between the taps of a multiple tap, below the double-tap timeout. */
    private static final long TAP_GAP_MS = 100;

    /**
     * One step of a pan: the finger moves by (x, y) pixels over durationMs.
     */
    public static class TTMotionEventPlayer {
        final long durationMs;
        final float x;
        final float y;

        public TTMotionEventPlayer(long durationMs, float x, float y) {
            this.durationMs = durationMs;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One frame of a multitouch gesture, followed by durationMs before the next frame. Each pointer
     * of the snapshot holds a move (rawX, rawY) and a MultiTouchSnapshot TOUCH_* code: a TOUCH_DOWN
     * pointer goes down at that offset from the gesture's first touch, others move by it, and
     * TOUCH_UP ones are lifted.
     */
    public static class TTMultiTouchMotionEventPlayer {
        final MultiTouchSnapshot snapshot;
        final long durationMs;

        public TTMultiTouchMotionEventPlayer(MultiTouchSnapshot snapshot, long durationMs) {
            this.snapshot = snapshot;
            this.durationMs = durationMs;
        }
    }

    /**
     * A finger on the window: its pointer id and window position.
     */
    private static class Finger {
        int id;
        float x;
        float y;

        Finger(int id, float x, float y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * @return the screen position of the point given relative to the view's top left corner
     */
    public static float[] getLocationOnScreen(View view, PointF point) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return new float[] { xy[0] + point.x, xy[1] + point.y };
    }

    /**
     * Taps tapCount times at offset inside the view, or at its center when offset is null, each
     * press held durationMs.
     *
     * @return false when the view is not shown or no view took the first press, so nothing was
     *         clicked
     */
    public static boolean tap(float ratio, View view, PointF offset, long durationMs, int tapCount) {
        TTLog.log("TTToucher.tap " + view + " offset=" + offset + " duration=" + durationMs + " count=" + tapCount + " ratio=" + ratio);
        if (view == null || !view.isShown() || view.getWindowToken() == null) {
            return false;
        }
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + (offset != null ? offset.x : view.getWidth() / 2f);
        float y = xy[1] + (offset != null ? offset.y : view.getHeight() / 2f);
        List<Finger> fingers = new ArrayList<Finger>();
        fingers.add(new Finger(0, x, y));

        try {
            for (int i = 0; i < tapCount; i++) {
                if (i > 0) {
                    Thread.sleep(TAP_GAP_MS);
                }
                long downTime = SystemClock.uptimeMillis();
                boolean handled = dispatch(view, downTime, MotionEvent.ACTION_DOWN, fingers);
                if (!handled && i == 0) {
                    TTLog.log("TTToucher.tap: no view took the press");
                    return false;
                }
                Thread.sleep(durationMs);
                dispatch(view, downTime, MotionEvent.ACTION_UP, fingers);
            }
        } catch (Exception e) {
            TTLog.log("TTToucher.tap failed", e);
            return false;
        }
        return true;
    }

    /**
     * Presses at start inside the view, moves by each player's step in turn and lifts at the end.
     */
    public static void pan(float ratio, View view, PointF start, LinkedList<TTMotionEventPlayer> players) throws Exception {
        TTLog.log("TTToucher.pan " + view + " from " + start + " in " + players.size() + " steps, ratio=" + ratio);
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        List<Finger> fingers = new ArrayList<Finger>();
        Finger finger = new Finger(0, xy[0] + start.x, xy[1] + start.y);
        fingers.add(finger);

        long downTime = SystemClock.uptimeMillis();
        dispatch(view, downTime, MotionEvent.ACTION_DOWN, fingers);
        for (TTMotionEventPlayer player : players) {
            Thread.sleep(player.durationMs);
            finger.x += player.x;
            finger.y += player.y;
            dispatch(view, downTime, MotionEvent.ACTION_MOVE, fingers);
        }
        dispatch(view, downTime, MotionEvent.ACTION_UP, fingers);
    }

    /**
     * Presses a first finger at center (a screen position), waits durationMs, then plays each
     * frame in turn.
     */
    public static void multitouch(float ratio, View view, MotionEvent.PointerCoords center,
                                  LinkedList<TTMultiTouchMotionEventPlayer> players, int durationMs) throws Exception {
        TTLog.log("TTToucher.multitouch " + view + " at " + center.x + "," + center.y + " with " + players.size() + " frames, ratio=" + ratio);
        // Screen to window coordinates.
        int[] onScreen = new int[2];
        int[] inWindow = new int[2];
        view.getLocationOnScreen(onScreen);
        view.getLocationInWindow(inWindow);
        float firstX = center.x - (onScreen[0] - inWindow[0]);
        float firstY = center.y - (onScreen[1] - inWindow[1]);

        List<Finger> fingers = new ArrayList<Finger>();
        fingers.add(new Finger(0, firstX, firstY));
        long downTime = SystemClock.uptimeMillis();
        dispatch(view, downTime, MotionEvent.ACTION_DOWN, fingers);
        Thread.sleep(durationMs);

        for (TTMultiTouchMotionEventPlayer player : players) {
            MultiTouchSnapshot snapshot = player.snapshot;
            List<Finger> lifted = new ArrayList<Finger>();
            List<Finger> pressed = new ArrayList<Finger>();
            boolean moved = false;
            for (int i = 0; i < snapshot.getPointerCount(); i++) {
                PointerData data = snapshot.getPointer(i);
                if (data.getAction() == MultiTouchSnapshot.TOUCH_DOWN) {
                    pressed.add(new Finger(freeId(fingers), firstX + data.rawX, firstY + data.rawY));
                } else if (i < fingers.size()) {
                    Finger finger = fingers.get(i);
                    finger.x += data.rawX;
                    finger.y += data.rawY;
                    moved |= data.rawX != 0 || data.rawY != 0;
                    if (data.getAction() == MultiTouchSnapshot.TOUCH_UP) {
                        lifted.add(finger);
                    }
                }
            }
            if (moved && !fingers.isEmpty()) {
                dispatch(view, downTime, MotionEvent.ACTION_MOVE, fingers);
            }
            for (Finger finger : pressed) {
                if (fingers.isEmpty()) {
                    downTime = SystemClock.uptimeMillis();
                    fingers.add(finger);
                    dispatch(view, downTime, MotionEvent.ACTION_DOWN, fingers);
                } else {
                    fingers.add(finger);
                    dispatch(view, downTime, pointerAction(MotionEvent.ACTION_POINTER_DOWN, fingers.size() - 1), fingers);
                }
            }
            for (Finger finger : lifted) {
                if (fingers.size() == 1) {
                    dispatch(view, downTime, MotionEvent.ACTION_UP, fingers);
                } else {
                    dispatch(view, downTime, pointerAction(MotionEvent.ACTION_POINTER_UP, fingers.indexOf(finger)), fingers);
                }
                fingers.remove(finger);
            }
            Thread.sleep(player.durationMs);
        }
    }

    private static int pointerAction(int action, int index) {
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    private static int freeId(List<Finger> fingers) {
        int id = 0;
        boolean taken = true;
        while (taken) {
            taken = false;
            for (Finger finger : fingers) {
                if (finger.id == id) {
                    taken = true;
                    id++;
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Sends one event with every finger to the root view of the view's window, on the UI thread.
     *
     * @return true when a view took the event
     */
    private static boolean dispatch(final View view, long downTime, int action, List<Finger> fingers) throws Exception {
        int count = fingers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int[] onScreen = new int[2];
        int[] inWindow = new int[2];
        view.getLocationOnScreen(onScreen);
        view.getLocationInWindow(inWindow);
        float windowLeft = onScreen[0] - inWindow[0];
        float windowTop = onScreen[1] - inWindow[1];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = fingers.get(i).id;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Raw coordinates are on screen; the offset below puts the event in the window's.
            coords[i].x = fingers.get(i).x + windowLeft;
            coords[i].y = fingers.get(i).y + windowTop;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        event.offsetLocation(-windowLeft, -windowTop);

        final boolean[] handled = new boolean[1];
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
                handled[0] = view.getRootView().dispatchTouchEvent(event);
                event.recycle();
            }
        });
        // What the event posted to the UI thread (a click, say) runs before the caller goes on.
        TouchTestHelper.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
        return handled[0];
    }
}
