/*
 * Keeps a flat snapshot of a window's view tree, with each recorded view paired with its rectangle
 * in window coordinates, and answers which view lies under a point. instrument and refresh walk
 * the tree through instrumentTree and recordView to fill the paired lists, then keep reversed
 * copies so getViewAt tests children before their ancestors. Each hit saves the view, rect, point
 * and flags for DecorViewHitTestHud to draw. Rebuilds and lookups run under lock, and Rect objects
 * are pooled between passes.
 */
package com.dalnonex.android.touchtest.recording.decorview;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.utils.TTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DecorViewHitTest {

  /**
   * Created on the first instrument call, so posted redraws and the delayed clear run on the
   * looper of the thread that built this object.
   */
  private Handler handler = null;
  private View decorView;

  /**
   * Views in tree pre-order, parent before its children; rects holds the matching window rectangle
   * at the same index. Both are volatile because refresh swaps in new lists.
   */
  private volatile List<View> views = new LinkedList<View>();
  private volatile List<Rect> rects = new LinkedList<Rect>();

  /**
   * Reversed copies walked by getViewAt, so a child is tried before its parent and a later sibling
   * before an earlier one.
   */
  private volatile List<View> reversedViews = new LinkedList<View>();
  private volatile List<Rect> reversedRects = new LinkedList<Rect>();

  DecorViewHitTestHud hud;
  /**
   * Last view found by getViewAt and read by the HUD; a posted task sets it back to null two
   * seconds after a hit.
   */
  View hitView;
  private final Rect hitRect = new Rect();
  private int flags; // Used to find the flags used in last call to getViewAt (which method was called)
  private Point touchPoint; // store the last point evaluated (used to display the target on the HUD layer)

  private final Object lock = new Object();

  private List<Rect> spareRects; // To hold spare (=free) rects for reuse
  private List<View> spareViews; // To hold spare (=free) views for reuse
  private final List<Rect> recycledRects = new ArrayList<Rect>();

  // Classes whose views are skipped by the smart locator when they have no TouchTest ID
  private static Set<Class<View>> ignoredClasses = new HashSet<Class<View>>();

  public DecorViewHitTest(View decorView) {
    this.decorView = decorView;

    instrument(); // Force a first instrumentation of the DecorView tree
  }

  /**
   * Full rebuild: resets the lists in place and passes a null hud so instrumentTree creates a new
   * HUD, which is then sized and added to the decor view (cast to ViewGroup). refresh does the
   * lighter rebuild that keeps the HUD.
   */
  private void instrument() {
    long startTime = System.currentTimeMillis();

    if (handler == null) {
      handler = new Handler();
    }

    TTLog.debug("TTDecorViewHitTest: Instrumenting " + decorView + "...");

    synchronized (lock) {
      recycledRects.addAll(rects); // All the previous rects will be available for recycle

      views.clear();
      rects.clear();
      hud = instrumentTree(decorView, null, views, rects, TTUtils.getBounds(decorView));

      reversedViews.clear();
      reversedViews.addAll(views);
      Collections.reverse(reversedViews);

      reversedRects.clear();
      reversedRects.addAll(rects);
      Collections.reverse(reversedRects);
    }

    if (TTLog.s_debug) {
      long duration = System.currentTimeMillis() - startTime;
      TTLog.debug("TTDecorViewHitTest: " + views.size() + " view(s) were instrumented in " + duration + "msec");
    }

    if (TTLog.s_debugHud) {
      hud.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); // make the hud cover the whole decorView
    } else {
      hud.setLayoutParams(new FrameLayout.LayoutParams(1, 1)); // make the hud invisible
    }

    ((ViewGroup) decorView).addView(hud);
  }

  /**
   * Depth-first walk that records each child whose bounds overlap the parent's clip rect, then
   * recurses with that overlap as the new clip. For example, a clip of (0,0,1080,1920) and child
   * bounds of (900,100,1300,300) give a child clip of (900,100,1080,300). A child wholly outside
   * the clip is neither recorded nor descended.
   */
  private DecorViewHitTestHud instrumentTree(View parent, DecorViewHitTestHud hud, List<View> views, List<Rect> rects, Rect rect) {

    if (hud == null) {
      hud = new DecorViewHitTestHud(parent.getContext(), parent, this); // This instance attached to the parent
    }

    // A hidden view is not descended, so none of its children are recorded; HUD views are skipped
    // the same way.
    if (!parent.isShown()) {
      TTLog.debug("TTDecorViewHitTest: not shown " + parent);
    } else if (!(parent instanceof DecorViewHitTestHud)) {
      if (parent instanceof ViewGroup) {
        ViewGroup parentGroup = (ViewGroup) parent;

        for (int k = 0; k < parentGroup.getChildCount(); k++) {
          // The clip is copied into a fresh rect because intersect overwrites currentRect with the
          // overlap.
          Rect currentRect = obtainRect(); // Use a spare rect if needed or create a new one
          currentRect.top = rect.top;
          currentRect.bottom = rect.bottom;
          currentRect.left = rect.left;
          currentRect.right = rect.right;

          View currentView = parentGroup.getChildAt(k);
          if (currentRect.intersect(TTUtils.getBounds(currentView))) { // Only keep children whose bounds intersect the parent's
            if (!(currentView instanceof DecorViewHitTestHud)) { // Never record the hit test's HUD
              recordView(currentView, views, rects);

              if (currentView instanceof ViewGroup) {
                instrumentTree(currentView, hud, views, rects, currentRect); // Recursive call
              }
            }

            recycledRects.add(currentRect); // when we are sure that the next check will not use this rect, we recycle it.

          }

        }
      }
    }
    return hud;
  }

  /**
   * Records the unclipped measured size at the view's window location. A view at window (40,100)
   * measured 200x50 gets (40,100,240,150).
   */
  private void recordView(View view, List<View> views, List<Rect> rects) {

    int[] lviewInWindow = new int[2];
    view.getLocationInWindow(lviewInWindow);

    views.add(view);

    Rect lrect = obtainRect();
    lrect.left = lviewInWindow[0];
    lrect.top = lviewInWindow[1];
    lrect.right = lviewInWindow[0] + view.getMeasuredWidth();
    lrect.bottom = lviewInWindow[1] + view.getMeasuredHeight();

    rects.add(lrect);
  }

  private Rect obtainRect() {
    return recycledRects.size() > 0 ? recycledRects.remove(0) : new Rect();
  }

  /**
   * Returns the first candidate in reversed order whose rect contains (x,y) and passes the flag
   * checks, or null. With SMART_LOCATOR, when that candidate has no TouchTest ID it is kept as a
   * fallback, and the first later candidate that has an ID and is its descendant or ancestor is
   * returned instead.
   */
  public View getViewAt(int x, int y, int flags) {
    if (TTLog.s_debug) {
      TTLog.debug("TTDecorViewHitTest: get view at " + x + "," + y + " with " + reversedRects.size() + "/" + reversedViews.size() + " view(s) in decorView at " + decorView.getLeft() + "," + decorView.getTop());
    }

    View currentParent = null;
    View currentView = null;

    synchronized (lock) {
      Iterator<View> views = reversedViews.iterator();
      // The views iterator advances in step with rects; recordView adds one of each, so the lists
      // have equal length.
      for (Rect rect : reversedRects) {

        View candidate = views.next();
        if (rect.contains(x, y)) {
          if (TTLog.s_debug) {
            TTLog.debug("TTDecorViewHitTest: Checking " + candidate + " at " + rect);
          }

          boolean mustBeVisible = (flags & HitTest.MUST_BE_VISIBLE) == HitTest.MUST_BE_VISIBLE;
          boolean mustBeInteractive = (flags & HitTest.MUST_BE_INTERACTIVE) == HitTest.MUST_BE_INTERACTIVE;
          boolean smartLocator = (flags & HitTest.SMART_LOCATOR) == HitTest.SMART_LOCATOR;

          if (TTLog.s_debug) {
            TTLog.debug("TTDecorViewHitTest: conditions : mustBeVisible=" + mustBeVisible + ", mustBeInteractive=" + mustBeInteractive + ", smartLocator=" + smartLocator);
          }

          // && binds tighter than ||, so with MUST_BE_VISIBLE a candidate is dropped when it is
          // neither VISIBLE nor shown, or when isBackgroundOpaque returns false.
          if ((mustBeVisible && (candidate.getVisibility() != View.VISIBLE && !candidate.isShown() || !HitTestInteractivity.isBackgroundOpaque(candidate)))
              || (mustBeInteractive && !HitTestInteractivity.isInteractive(candidate))) {
            continue;
          }

          String ttid = null;
          String relation = null;

          // relation is " child" when candidate lies in currentParent's subtree and " parent" when
          // currentParent lies in candidate's; both stay null for the first candidate, while
          // currentParent is null.
          if (smartLocator) {
            relation = describeRelation(candidate, currentParent, " child");
            if (relation == null) {
              relation = describeRelation(currentParent, candidate, " parent");
            }

            // Lookup order: the driver's ID, then the id resource name, then the string resource
            // name; an empty result counts as none.
            ttid = TouchTestDriver.getInstance().getTouchTestId(candidate);
            if (ttid == null) {
              ttid = TTR.getString("id", candidate.getId());
              if (ttid == null || "".equals(ttid)) {
                ttid = TTR.getString("string", candidate.getId());
              }
            }

            if ("".equals(ttid)) {
              ttid = null;
            }

            TTLog.debug("TTDecorViewHitTest: TouchTest ID = " + ttid);

            if (ttid == null && ignoredClasses.contains(candidate.getClass())) {
              // Skipping views of classes on the ignore list
              continue;
            }

            if (TTLog.s_debug) {
              TTLog.debug("TTDecorViewHitTest: I have " + candidate + " at " + rect + " " + (ttid != null ? " id=" + ttid : "") + (relation != null ? " " + relation : ""));
            }
          }

          if (currentParent == null) {
            if (touchPoint == null) {
              touchPoint = new Point();
            }

            touchPoint.x = x; // Keep it for the HUDView
            touchPoint.y = y;

            hitRect.set(rect);

            currentParent = candidate;
            currentView = candidate;
            hitView = candidate;

            this.flags = flags; // save the call type.

            if (smartLocator) {
              // An unnamed first hit does not end a smart-locator search; the loop goes on looking
              // for a related view with an ID.
              if (ttid == null) {
                continue;
              }

              if (TTLog.s_debug) {
                TTLog.debug("TTDecorViewHitTest: I have found with ttid : " + candidate + (ttid != null ? " id=" + ttid : "") + (relation != null ? " " + relation : ""));
              }
            }

            break; // We found our view so we can stop to search

          } else if (currentParent != null && (ttid != null && relation != null)) {
            if (TTLog.s_debug) {
              TTLog.debug("TTDecorViewHitTest: I have found parent/child with ttid : " + candidate + (ttid != null ? " id=" + ttid : "") + (relation != null ? " " + relation : ""));
            }

            currentView = candidate;
            hitRect.set(rect);
            hitView = candidate;

            break;
          }
        }
      }
    }

    if (TTLog.s_debug) {
      TTLog.debug("TTDecorViewHitTest: get view at " + x + "," + y + " is " + hitView + " at " + hitRect);
    }

    if (hitView != null) {
      handler.postDelayed(new Runnable() { // Clear the hud highlights after 2 seconds
            @Override
            public void run() {
              hitView = null; // No more view to be highlighted
              hitRect.setEmpty(); // No more rect to be displayed
              hud.invalidate(); // Refresh the hud
            }

          }, 2000L);
    }

    // invalidate has to run on the UI thread, so off the main thread the call is posted to
    // handler.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      hud.invalidate(); // Refresh the hud from the main thread
    } else {
      handler.post(new Runnable() { // Refresh the hud from the handler's thread
            @Override
            public void run() {
              hud.invalidate();
            }
          });
    }

    return currentView == null ? currentParent : currentView;
  }

  // Returns ret when descendant is found below ancestor in the view tree, null otherwise
  private static String describeRelation(View descendant, View ancestor, String ret) {

    // Null inputs, the same view on both sides, or an ancestor that is not a ViewGroup give null;
    // otherwise nested groups are searched depth-first.
    if (descendant == null || ancestor == null || descendant == ancestor) {
      return null;
    }

    if (!(ancestor instanceof ViewGroup)) {
      return null;
    }

    ViewGroup group = (ViewGroup) ancestor;

    for (int i = 0; i < group.getChildCount(); i++) {
      if (group.getChildAt(i) == descendant) {
        return ret;
      } else if (group.getChildAt(i) instanceof ViewGroup) {

        String r = describeRelation(descendant, group.getChildAt(i), ret);
        if (r != null) {
          return r;
        }

      }
    }

    return null;
  }

  /**
   * Leaves the HUD in place; getViewAt finds nothing until refresh rebuilds the lists.
   */
  public void clear() {
    rects.clear();
    views.clear();

    reversedRects.clear();
    reversedViews.clear();
  }

  public Rect getHitRect() {
    return hitRect;
  }

  public View getHitView() {
    return hitView;
  }

  /**
   * Builds into the lists left spare by the previous refresh, then swaps them in, so refreshes
   * alternate between two pairs of lists. The existing hud is passed down, so none is created or
   * added. Old rects are pooled only after the walk, so the walk never reuses rects still held by
   * the lists it replaces.
   */
  void refresh() {
    long startTime = System.currentTimeMillis();

    synchronized (lock) {
      List<View> candidateViews;

      if (spareViews != null) {
        candidateViews = spareViews;
      } else {
        candidateViews = new ArrayList<View>();
      }

      List<Rect> candidateRects;

      if (spareRects != null) {
        candidateRects = spareRects;
      } else {
        candidateRects = new ArrayList<Rect>();
      }

      candidateViews.clear();
      candidateRects.clear();

      instrumentTree(decorView, hud, candidateViews, candidateRects, TTUtils.getBounds(decorView));

      recycledRects.addAll(rects); // All the previous rects will be available for recycle

      spareViews = views;
      spareRects = rects;

      views = candidateViews;
      rects = candidateRects;

      reversedViews = new ArrayList<View>(views);
      Collections.reverse(reversedViews);

      reversedRects = new ArrayList<Rect>(rects);
      Collections.reverse(reversedRects);
    }

    long duration = System.currentTimeMillis() - startTime;

    TTLog.debug("TTDecorViewHitTest: " + views.size() + " view(s) were refreshed in " + duration + "msec");
  }

  public View getDecorView() {
    return decorView;
  }

  public int getFlags() {
    return flags;
  }

  public Point getTouchPoint() {
    return touchPoint;
  }

}
