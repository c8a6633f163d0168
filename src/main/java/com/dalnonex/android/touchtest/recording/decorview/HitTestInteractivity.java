/*
 * Decides whether a view counts as interactive or opaque for the hit test. isInteractive accepts
 * buttons outright, then looks for an onTouchEvent declared below View in the view's class chain
 * and caches that result per class. It then checks the instance for click, touch or long-click
 * listeners by reflecting on View internals. The reflective Method and Field handles are looked up
 * once and kept in static fields shared by those checks; a lookup that fails leaves the handle
 * null, so it is tried again on the next call.
 */
package com.dalnonex.android.touchtest.recording.decorview;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.utils.TTUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class HitTestInteractivity {

  /**
   * Handles for API 15 and up (hasOnClickListeners) and for older releases (the mOnClickListener
   * field).
   */
  private static Method hasOnClickListenersMethod;
  private static Field onClickListenerField;

  /**
   * getListenerInfo is shared by the touch and long-click checks on API 15 and up; the listener
   * fields are read from the object it returns.
   */
  private static Method getListenerInfoMethod;
  private static Field onLongClickListenerField;
  private static Field onTouchListenerField;

  /**
   * Per-class result of the onTouchEvent search, with false results stored as well.
   */
  private static Map<Class<? extends View>, Boolean> interactiveCache = new HashMap<Class<? extends View>, Boolean>();

  /**
   * Returns false only for a ViewGroup that is not a WebView and whose colour from
   * TTUtils.getAndroidBackgroundColor equals -2. Every other view, and any colour read that
   * throws, gives true.
   */
  public static boolean isBackgroundOpaque(View view) {
    boolean isViewOpaque = true;
    boolean isBackgroundOpaque = true;
    try {
      float alpha = TTUtils.getAlpha(view);
      isViewOpaque = alpha != 0.0F;
    } catch (Exception e) {
      TTLog.logInfo("TTHitTestInteractivity: Unable get Alpha value of " + view, e);
    }

    if ((view instanceof ViewGroup) && !(view instanceof WebView)) {
      try {
        int backgroundColor = TTUtils.getAndroidBackgroundColor(view);
        isBackgroundOpaque = backgroundColor != -2;

        TTLog.logInfo("TTHitTestInteractivity: Background color is " + backgroundColor);
      } catch (Exception e) {
        TTLog.logInfo("TTHitTestInteractivity: Unable get Background color of " + view, e);
      }
    }

    TTLog.debug("TTHitTestInteractivity: isViewOpaque=" + isViewOpaque + ", isBackgroundOpaque=" + isBackgroundOpaque + " for " + view);
    return isBackgroundOpaque;
  }

  /**
   * Hidden views are never interactive. For others the checks run in this order and stop at the
   * first that passes: button type, the cached onTouchEvent search, then click, touch and
   * long-click listeners.
   */
  public static boolean isInteractive(View view) {
    if (view.isShown()) {
      boolean result = false;

      if (view instanceof ImageButton || view instanceof Button) {
        result = true;
      } else {
        Boolean hit = interactiveCache.get(view.getClass());

        if (hit == null) {

          hit = false;

          // Walks from the runtime class up to View, not including it; for a class MyView extends
          // FrameLayout it checks MyView, FrameLayout and ViewGroup.
          Class currentClass = view.getClass();

          TTLog.debug("TTHitTestInteractivity: inspecting " + currentClass.getName() + "...");

          try {
            while (!View.class.equals(currentClass)) {
              try {

                // Look for an onTouchEvent declared by this class itself
                currentClass.getDeclaredMethod("onTouchEvent", MotionEvent.class);

                hit = true;

                break;

              } catch (NoSuchMethodException e) {

              } catch (Exception e) {
                TTLog.log("Unexpected error during hitTest", e);
              } finally {
                TTLog.debug("TTHitTestInteractivity: " + currentClass.getName() + " interactive : " + hit);
              }
              currentClass = currentClass.getSuperclass();
            }
          } finally {
            // The finally stores the result even when an error ends the walk, so later views of
            // the same class skip the search.
            interactiveCache.put(view.getClass(), hit);
          }
        }

        // A true result means some class in the chain declares onTouchEvent; otherwise this
        // instance's listeners decide, since they differ from view to view.
        if (hit != null && hit) {
          result = true; // At least, the onTouchEvent method is overriden
        } else {
          if (hasClickListener(view)) {
            result = true;
          } else {
            if (hasTouchListener(view)) {
              result = true;
            } else {
              if (hasLongClickListener(view)) {
                result = true;
              } else {
                TTLog.debug("TTHitTestInteractivity: " + view.getClass().getName() + " interactive : " + result);
              }
            }
          }
        }
      }

      return result;
    }
    return false;
  }

  private static boolean hasClickListener(View currentView) {
    // API 15 and up asks View.hasOnClickListeners through reflection; older releases read the
    // mOnClickListener field directly. Any exception is logged and the check falls through to
    // false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      if (hasOnClickListenersMethod == null) {
        try {
          hasOnClickListenersMethod = View.class.getDeclaredMethod("hasOnClickListeners", null);
          hasOnClickListenersMethod.setAccessible(true);
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }

      if (hasOnClickListenersMethod != null) {
        try {
          if ((Boolean) hasOnClickListenersMethod.invoke(currentView, (Object[]) null)) {
            TTLog.debug("TTHitTestInteractivity: " + currentView + " has OnClickListener, it is interactive");

            return true;
          }
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }
    } else {
      if (onClickListenerField == null) {
        try {
          onClickListenerField = View.class.getDeclaredField("mOnClickListener");
          onClickListenerField.setAccessible(true);
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }

      if (onClickListenerField != null) {
        try {
          if (onClickListenerField.get(currentView) != null) {
            TTLog.debug("TTWatchdogRecorder: " + currentView + " has OnClickListener, it is interactive");

            return true;
          }
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }

    }

    return false;
  }

  private static boolean hasTouchListener(View currentView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      // Both handles are looked up together using this view; the field comes from the runtime
      // class of the object that getListenerInfo returns.
      if (onTouchListenerField == null || getListenerInfoMethod == null) {
        try {
          getListenerInfoMethod = View.class.getDeclaredMethod("getListenerInfo", null);
          getListenerInfoMethod.setAccessible(true);
          onTouchListenerField = getListenerInfoMethod.invoke(currentView).getClass().getDeclaredField("mOnTouchListener");
          onTouchListenerField.setAccessible(true);
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }

      if (onTouchListenerField != null && getListenerInfoMethod != null) {
        try {
          // getListenerInfo is invoked again on each check, so the field is read from this view's
          // own listener holder.
          if (onTouchListenerField.get(getListenerInfoMethod.invoke(currentView)) != null) {
            TTLog.debug("TTHitTestInteractivity: " + currentView + " has OnTouchListener, it is interactive");

            return true;
          }
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }
    } else {
      if (onTouchListenerField == null) {
        try {
          onTouchListenerField = View.class.getDeclaredField("mOnTouchListener");
          onTouchListenerField.setAccessible(true);
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }

      if (onTouchListenerField != null) {
        try {
          if (onTouchListenerField.get(currentView) != null) {
            TTLog.debug("TTHitTestInteractivity: " + currentView + " has OnTouchListener, it is interactive");

            return true;
          }
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }
    }

    return false;
  }

  /**
   * Same scheme as hasTouchListener, but reading mOnLongClickListener.
   */
  private static boolean hasLongClickListener(View currentView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      if (onLongClickListenerField == null || getListenerInfoMethod == null) {
        try {
          getListenerInfoMethod = View.class.getDeclaredMethod("getListenerInfo", null);
          getListenerInfoMethod.setAccessible(true);
          onLongClickListenerField = getListenerInfoMethod.invoke(currentView).getClass().getDeclaredField("mOnLongClickListener");
          onLongClickListenerField.setAccessible(true);
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }

      if (onLongClickListenerField != null && getListenerInfoMethod != null) {
        try {
          if (onLongClickListenerField.get(getListenerInfoMethod.invoke(currentView)) != null) {
            TTLog.debug("TTHitTestInteractivity: " + currentView + " has OnLongClickListener, it is interactive");

            return true;
          }
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }
    } else {
      if (onLongClickListenerField == null) {
        try {
          onLongClickListenerField = View.class.getDeclaredField("mOnLongClickListener");
          onLongClickListenerField.setAccessible(true);
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }

      if (onTouchListenerField != null) {
        try {
          if (onLongClickListenerField.get(currentView) != null) {
            TTLog.debug("TTHitTestInteractivity: " + currentView + " has OnLongClickListener, it is interactive");

            return true;
          }
        } catch (Exception e) {
          TTLog.log("TTHitTestInteractivity: unexpected error", e);
        }
      }
    }

    return false;
  }
}
