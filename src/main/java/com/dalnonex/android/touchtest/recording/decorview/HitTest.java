/*
 * Singleton that keeps one DecorViewHitTest per decor view and runs hit tests on it.
 * decorViewChanged registers a decor view the first time it is seen and makes it current. The
 * hitTest methods look up the caller's entry, refresh it, then call getViewAt with a fixed set of
 * flags. The class also keeps the text of the current gesture's touches.
 */
package com.dalnonex.android.touchtest.recording.decorview;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class performs hitTest on a decorView. The hitTest is performed on an instrumented windows hierarchy. 
 * The instrumentation consists in creating a list of views and of rects representing their absolute 
 * position in the decorView.
 */
public class HitTest implements DecorViewChangedListener {

  /**
   * Bit flags combined with | and tested with & in DecorViewHitTest and its HUD.
   */
  static final int MUST_BE_VISIBLE = 2;
  static final int MUST_BE_INTERACTIVE = 4;
  static final int SMART_LOCATOR = 8;

  protected final static long NO_DELAY = 0;
  private final static long POLL_INTERVAL = 250;

  private final static HitTest INSTANCE = new HitTest();

  DecorViewHitTest currentHitTest;// This is one current instrumented view

  /**
   * Keyed by decor view; this class adds entries and never removes them.
   */
  private Map<View, DecorViewHitTest> hitTests = new HashMap<View, DecorViewHitTest>(); // The HitTest entries for the DecorViews

  private volatile Thread thread;

  volatile boolean running;

  /**
   * The unlocked check skips the lock once a thread exists; the locked recheck keeps two callers
   * from both starting one.
   */
  public void ensureThread() {
    if (thread == null) {
      synchronized (this) {
        if (thread == null) {
          startThread();
        }
      }
    }
  }

  public static HitTest getInstance() {
    return INSTANCE;
  }

  private void startThread() {

    thread = new Thread(new Runnable() {
          @Override
          public void run() {
            // Loops only while running is true, checked every POLL_INTERVAL ms; an interrupt or
            // other exception from sleep also ends it.
            while (running) {
              try {

                Thread.sleep(POLL_INTERVAL);

              } catch (Exception e) {
                break;
              }
            }
          }
        }, "TTHitTestThread");

    thread.start();
  }

  public View hitTestAt(View caller, MotionEvent event) {
    running = true;

    DecorViewHitTest hitTest = hitTests.get(caller);
    if (hitTest == null) {
      return null;
    }

    // When isTitaniumApp() returns true the flags are MUST_BE_INTERACTIVE | SMART_LOCATOR (4|8 =
    // 12); otherwise they are MUST_BE_VISIBLE | MUST_BE_INTERACTIVE (2|4 = 6).
    int flags = TouchTestDriver.isTitaniumApp() ? MUST_BE_INTERACTIVE | SMART_LOCATOR : MUST_BE_VISIBLE
        | MUST_BE_INTERACTIVE;

    // Refreshing before each lookup makes the snapshot match the tree at the time of this event.
    hitTest.refresh();
    return hitTest.getViewAt((int) event.getX(), (int) event.getY(), flags);
  }

  public View hitTestVisible(View caller, int x, int y) {

    DecorViewHitTest hitTest = hitTests.get(caller);
    if (hitTest == null) {
      return null;
    }

    hitTest.refresh();
    return hitTest.getViewAt(x, y, MUST_BE_VISIBLE);
  }

  public View hitTestInteractive(View caller, int x, int y) {
    DecorViewHitTest hitTest = hitTests.get(caller);
    if (hitTest == null) {
      return null;
    }

    hitTest.refresh();
    return hitTest.getViewAt(x, y, MUST_BE_INTERACTIVE | SMART_LOCATOR);
  }

  @Override
  public void decorViewChanged(View decorView) {
    if (TTLog.s_debug) {
      TTLog.debug("TTHitTest: decorViewChanged to " + decorView);
    }

    // A decor view seen before keeps its existing DecorViewHitTest and snapshot.
    currentHitTest = hitTests.get(decorView);

    if (currentHitTest == null) {
      currentHitTest = new DecorViewHitTest(decorView);
      hitTests.put(decorView, currentHitTest);
    }
  }

  public void stop() {
    running = false;
  }

  /**
   * The touches of the current gesture, oldest first; a down starts a new list.
   */
  private final List<String> touchList = new ArrayList<String>();

  /**
   * Describes the event's action, time and each pointer as id:(x,y).
   */
  public static String extractMotionEventInfo(MotionEvent event) {
    // A one-finger down gives text such as action=0 t=1500 0:(12.0,34.5).
    StringBuilder info = new StringBuilder("action=" + event.getActionMasked() + " t=" + event.getEventTime());
    for (int i = 0; i < event.getPointerCount(); i++) {
      info.append(" ").append(event.getPointerId(i)).append(":(").append(event.getX(i)).append(",").append(event.getY(i)).append(")");
    }
    return info.toString();
  }

  public synchronized void updateTouchList(String touchInfo) {
    // The trailing space keeps the down prefix from matching a longer action number.
    if (touchInfo.startsWith("action=" + MotionEvent.ACTION_DOWN + " ")) {
      touchList.clear();
    }
    touchList.add(touchInfo);
  }

  public synchronized void printTouchList() {
    if (TTLog.s_debug) {
      TTLog.debug("TTHitTest: touches " + touchList);
    }
  }

}
