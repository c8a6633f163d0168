/*
 * Decides whether a view would receive a touch at a shared point by calling two non-public
 * ViewGroup methods through reflection. getInstance stores the point in static fields and returns
 * the single instance. A getInstance call must therefore precede each search, and the latest call
 * sets the point for every user.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverCommonException;

import java.lang.reflect.Method;

public class TTTouchLocatorConditionDefault implements TTTouchLocatorCondition {

    /**
     * TouchTestDriverCommonException is unchecked, so a failed method lookup here surfaces as
     * ExceptionInInitializerError when the class is first used.
     */
    private static TTTouchLocatorConditionDefault instance = new TTTouchLocatorConditionDefault ();
    private static float touchX = 0;
    private static float touchY = 0;
    private Method transformedPointMethod;
    private Method canReceiveEventsMethod;

    public static TTTouchLocatorConditionDefault getInstance(float x, float y) {
        touchX = x;
        touchY = y;
        return instance;
    }

    private TTTouchLocatorConditionDefault() throws TouchTestDriverCommonException {

        try {

            transformedPointMethod = ViewGroup.class.getDeclaredMethod("isTransformedTouchPointInView", float.class, float.class, View.class, PointF.class);
            // Neither method is public, so setAccessible is needed before invoke can call them.
            transformedPointMethod.setAccessible(true);

            canReceiveEventsMethod = ViewGroup.class.getDeclaredMethod("canViewReceivePointerEvents", View.class);
            canReceiveEventsMethod.setAccessible(true);

        }
        catch(Exception e){
            throw new TouchTestDriverCommonException("TouchTestDriverException.CannotInstanciateTouchLocatorConditionDefault", e);
        }
    }

    @Override
    public boolean accept(View v) {

        // A view whose parent is not a ViewGroup, such as a root, is accepted without testing.
        boolean result = true;

        if (v.getParent() instanceof ViewGroup) {
            try {
                int location[] = new int[2];
                ((View)v.getParent()).getLocationInWindow(location);
                // canViewReceivePointerEvents is static, hence the null receiver.
                boolean canReceiveEvents = (Boolean)canReceiveEventsMethod.invoke(null, v);
                // The touch point is shifted by the parent's window position: with the parent at
                // (0, 100), a touch at (30, 250) is tested as (30, 150). The null last argument
                // asks for no local point back.
                boolean touchPointInView = (Boolean)transformedPointMethod.invoke( v.getParent(), touchX - location[0], touchY - location[1], v, null);
                // A WebView also counts as hit when the point lies within its screen bounds.
                boolean webViewHit = (v instanceof WebView ? TTTouchLocator.pointInside(touchX, touchY, v) : false);

                TTLog.debug("TJ hittest("+v+" / "+location[0] +", "+location[1]+") = "+(canReceiveEvents && (touchPointInView || webViewHit))+" "+ (v instanceof TextView ? ((TextView)v).getText() : ""));

                result = canReceiveEvents && (touchPointInView || webViewHit);
            }
            catch(Exception e){
                throw new TouchTestDriverCommonException("TouchTestDriverException.CannotExecuteTouchLocatorConditionDefault", e);
            }
        }

        return result;
    }
}
