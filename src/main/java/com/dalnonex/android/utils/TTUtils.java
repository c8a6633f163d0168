/*
 * Static helpers for measuring views: the angle between two vectors, a view's alpha, a coded
 * background color and a view's rectangle in window coordinates. The background color code depends
 * on the alpha, and both go through reflective helpers that cache looked-up fields and methods in
 * static maps shared by every caller.
 */
package com.dalnonex.android.utils;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods
 *
 */
public class TTUtils {

    /**
     * Keyed by field name alone, so the first Field found for a name is reused for every later
     * lookup of that name.
     */
    private static Map<String, Field> fieldCache = new HashMap<String, Field>();
    private static Map<String, Method> methodCache = new HashMap<String, Method>();
    /**
     * Three states: null means the Titanium alpha field has not been tried yet, true means a read
     * succeeded, and false means a read failed so the Titanium check is skipped from then on.
     */
    private static Boolean alphaCompatSupported = null;
    
    public static double
    getAngleRadian (
        PointF v1, PointF v2) {
    
        float x1 = v1.x, y1 = v1.y;
        float x2 = v2.x, y2 = v2.y;
    
        double norm1 = Math.sqrt (x1 * x1 + y1 * y1);
        double norm2 = Math.sqrt (x2 * x2 + y2 * y2);
    
        // Cosine of the angle is the dot product divided by the product of lengths; for (1,0) and
        // (0,1) the dot is 0, so acos(0) gives pi/2, and a zero-length vector makes 0/0 and the
        // result NaN.
        return Math.acos (((x1 * x2) + (y1 * y2)) / (norm1 * norm2));
    }

    public static double
    getAngleDegrees (
        PointF v1, PointF v2) { 
 
        // Converts radians to degrees, so pi/2 from the example above becomes 90.
        return getAngleRadian (v1, v2) * 180 / Math.PI;
    }

    /**
     * This method returns the alpha value of a given view
     *
     * We first check if we are using Titanium. If we are then we read the "alpha" field of
     * TiCompositeLayout; a value of 0 is returned directly.
     *
     * For Android 3.0 api (HONEYCOMB) >= we call getAlpha(). For < 3.0 api level we hardcode the
     * value to 1.0f.
     *
     * @param view  view we want to know alpha of
     * @return      alpha, defaults to 1.0f
     * @throws Exception
     */

    public static float getAlpha(View view) throws Exception {
        float alpha = 1.0f;

        if (alphaCompatSupported == null || alphaCompatSupported) {
            Class<?> tiCompositeLayoutClass = TTClassHelper.getViewClassOrNull("org.appcelerator.titanium.view.TiCompositeLayout");
            if (tiCompositeLayoutClass != null) {
                if (tiCompositeLayoutClass.isAssignableFrom(view.getClass())) {
                    // This must be titanium
                    try {
                        // The cast assumes the field holds a Float value.
                        alpha = (Float) getFieldValue(tiCompositeLayoutClass, view, "alpha");
                        TTLog.log("org.appcelerator.titanium.view.TiCompositeLayout" + " alphaCompat is " + alpha);
                        alphaCompatSupported = true;
                        // Only a zero Titanium alpha is returned here; any other value is replaced
                        // by the platform alpha below.
                        if (alpha == 0.0f) {
                            return alpha;
                        }
                    } catch (Exception e) {
                        alphaCompatSupported = false;
                        if (TTLog.s_debug) {
                            TTLog.log("Unable to access " + "alpha" + " on "
                                    + "org.appcelerator.titanium.view.TiCompositeLayout", e);
                        } else {
                            TTLog.log("Unable to access " + "alpha" + " on "
                                    + "org.appcelerator.titanium.view.TiCompositeLayout");
                        }
                    }
                }
            }
        }

        // getAlpha is called by reflection, and below that API level alpha stays fixed at 1.0f.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alpha = (Float) invokeMethod(view,  "getAlpha");
        } else {
            alpha = 1.0f;
        }

        return alpha;
    }

    public static String getBackgroundColor (View view) throws Exception {
        int color = getAndroidBackgroundColor(view);
        // Maps the unknown code -1 to null; any other value, including the transparent code -2,
        // becomes its decimal text, so -2 gives "-2".
        return color == -1 ? null : Integer.toString(color);
    }

    @SuppressWarnings("rawtypes")
    private static Object getFieldValue(Class clazz, Object obj, String fieldName) throws Exception {
        // On a miss the field is looked up among the declared fields of the given class and made
        // accessible, so non-public fields can be read.
        Field field = fieldCache.get(fieldName);
        if (field == null) {
            field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            fieldCache.put(fieldName, field);
        }
        return field.get(obj);
    }

    private static Object invokeMethod(Object obj, String methodName, Object...args) throws Exception {
        Method method = methodCache.get(methodName);
        if (method == null) {
            // Parameter types are taken from the runtime classes of the arguments, so each
            // argument must be non-null; with no arguments the array is empty and a no-argument
            // method is looked up.
            Class[] types = new Class[args.length];
            for (int i = 0 ; i < args.length ; i++) {
                types[i] = args[i].getClass();
            }
            method = obj.getClass().getMethod(methodName, types);
            // Keyed by method name alone, so a later call with the same name reuses this Method
            // even on another class or with other arguments.
            methodCache.put(methodName, method);
        }
        return method.invoke(obj, args);
    }

    /**
     * Returns the background color of the view, -2 if it is assumed transparent,
     * or -1 if it cannot be determined.
     */
    public static int getAndroidBackgroundColor (View view) throws Exception {

        // Starts as -1 (unknown) and keeps that value for bitmap or other drawables and for color
        // drawables below the API level.
        int color = -1;

        Drawable background = view.getBackground();
        float alpha = getAlpha(view);

        // A zero alpha is checked first, so an invisible view counts as transparent whatever its
        // background is.
        if (alpha == 0.0f) {
            TTLog.debug("TTUtils: Alpha is transparent " + view + ", we assume it transparent");
            color = -2;
        } else if (background == null) {
            TTLog.debug("TTUtils: No background for element " + view + ", we assume it transparent");
            color = -2;
        } else {
            // getCurrent gives the drawable for the current state, such as the pressed image of a
            // state list.
            Drawable currBackground = background.getCurrent();
            if (currBackground == null) {
                TTLog.debug("TTUtils: No current background for element " + view + ", we assume it transparent");
                color = -2;
            } else {
                if (currBackground instanceof ColorDrawable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ColorDrawable colorDrawable = (ColorDrawable) currBackground;
                        color = (Integer) invokeMethod(colorDrawable, "getColor");
                        // A color of 0 is fully transparent black in ARGB, so it is reported as
                        // the transparent code -2.
                        if (color == 0) {
                            TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is transparent");
                            color = -2;
                        } else {
                            TTLog.debug("TTUtils: Current background ColorDrawable for element " + view
                                    + " is " + color);
                        }
                    } else {
                        TTLog.debug("TTUtils: Current background is unknown for element " + view
                                + ", (" + currBackground
                                + "), we assume it is opaque");

                    }
                } else if (currBackground instanceof BitmapDrawable) {
                        TTLog.debug("TTUtils: Current background is a bitmap for element " + view
                            + ", (" + currBackground
                            + "), we assume it is opaque");
                    } else {
                        TTLog.debug("TTUtils: Cannot determine the current background color for element " + view
                                + ", returning null (background is " + currBackground
                                + "), we assume it is opaque");
                    }
            }
        }

        return color;
    }

    public static Rect getBounds (View view) {
        // Retrieve the bounds
        Rect bounds = null;
        if (view != null) {
            int[] locationArray = new int[2];
            view.getLocationInWindow(locationArray);
            int locationXPosition = locationArray[0];
            int locationYPosition = locationArray[1];
            int width = view.getWidth();
            int height = view.getHeight();
            // Right and bottom are exclusive edges; a view at (10,20) with width 100 and height 50
            // gives Rect(10,20,110,70), while a null view gives null.
            bounds = new Rect (locationXPosition,
                               locationYPosition,
                               (locationXPosition + width),
                               (locationYPosition +height));
        }

        return bounds;
    }

}
