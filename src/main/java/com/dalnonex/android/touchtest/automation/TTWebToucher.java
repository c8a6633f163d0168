/*
 * Turns a locator for an element inside a WebView into screen taps and pans. getViewLocationFromJS
 * runs the page's TouchTestLocator script on the UI thread, parses the returned JSON box and
 * scales it by the WebView zoom into a touch point kept in a TTResultHolder; webTap and webPan
 * then pass that point to TTToucher. Callers must be on a background thread, because the lookup
 * throws when run on the main looper.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TTWebToucher {

    /**
     * Combines the element's location, the WebView scale read on the UI thread, and the ratio of
     * the visible window frame width to the display width. A 540-pixel frame on a 1080-pixel
     * display gives 0.5, which goes to TTToucher.pan as its first argument.
     */
    public static void webPan(WebView view, String locator, float x, float y, String precision) throws Exception {
        TTAbstractScreenShot.TTResultHolder holder = TTWebToucher.getViewLocationFromJS(view, locator, x, y);
        final WebView webView = view;

        final TTAbstractScreenShot.TTResultHolder webScaleHolder = new TTAbstractScreenShot.TTResultHolder();
        TouchTestHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webScaleHolder.floatValue = webView.getScale();
            }
        });

        // The precision string is parsed with the current WebView scale into the motion event
        // players that make up the pan.
        LinkedList<TTToucher.TTMotionEventPlayer> processedPrecision =
                TTNativeElement.parsePrecisionData(precision, webScaleHolder.floatValue);

        DisplayMetrics metrics = new DisplayMetrics();
        Rect rect = new Rect();
        Activity currentActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
        Display display = currentActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        view.getWindowVisibleDisplayFrame(rect);
        float scaledDensity = (float) rect.width() / metrics.widthPixels;
        TTToucher.pan(scaledDensity, view, holder.point, processedPrecision);
    }

    /**
     * Taps the element's center, since both offsets are -1. Returns the "type" field of the
     * locator's JSON, or an empty string when that JSON can't be parsed or has no such field.
     */
    public static String webTap(WebView view, String locator, int tapCount) {
        TTAbstractScreenShot.TTResultHolder holder = TTWebToucher.getViewLocationFromJS(view, locator, -1, -1);
        TTToucher.tap(1.0f, view, holder.point, 20L, tapCount);
        String type = "";
        try {
            JSONObject json = new JSONObject(new JSONTokener(holder.string));
            type = json.getString("type");
        } catch (JSONException e) {
        }

        return type;
    }

    /**
     * Works like the other overload, but taps at x, y page units from the element's top-left
     * corner, scaled by the WebView zoom.
     */
    public static String webTap(WebView view, String locator, float x, float y, int tapCount) {
        TTAbstractScreenShot.TTResultHolder holder = TTWebToucher.getViewLocationFromJS(view, locator, x, y);
        TTToucher.tap(1.0f, view, holder.point, 20L, tapCount);

        String type = "";
        try {
            JSONObject json = new JSONObject(new JSONTokener(holder.string));
            type = json.getString("type");
        } catch (JSONException e) {
        }

        return type;
    }

    /**
     * Throws when called on the main thread. Otherwise the holder is returned: its point is not
     * set when the script returns null or the JSON can't be handled, and its exception holds any
     * failure thrown by runOnUiThread.
     */
    public static TTAbstractScreenShot.TTResultHolder getViewLocationFromJS(final WebView view, final String locator,
                                                                            final float x, final float y) {
        final TTAbstractScreenShot.TTResultHolder holder = new TTAbstractScreenShot.TTResultHolder();
        Runnable getViewLocationFromJSRunnable = new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote escapes the locator, so quotes or backslashes in it can't break
                // the generated JavaScript call.
                holder.string = TTAUTJavaScriptEvaluator.getInstance().execute(view,
                        "javascript:window.TouchTestLocator.inspectWithLocator(" + JSONObject.quote(locator) + ");");

                TTLog.log("webTap element bounded by rect " + holder.string);
                if (holder.string != null) {
                    float webScale = view.getScale();
                    try {
                        TTLog.debug("Webview scale at " + webScale);
                        TTLog.debug("Webview scrolled at " + view.getScrollX() + ", " + view.getScrollY());
                        // Failures while parsing or showing the debug overlay are only logged, so
                        // point stays unset instead of the caller failing.
                        PointF touchPoint = TTWebToucher.computeTouchPoint(holder.string, webScale, x, y);
                        TTLog.debug("Action starting at " + touchPoint.x + ", " + touchPoint.y);
                        Activity topActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
                        TTDebugHudView.show(topActivity, touchPoint, view);
                        holder.point = touchPoint;
                    } catch (Exception e) {
                        TTLog.log("Caught Exception: ", e);
                    }
                } else {
                    TTLog.log("No result from TouchTestLocator");
                }
            }
        };
        // just checking that we are not on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new TouchTestDriverException("This should not run on the main thread",
                    new RuntimeException("This should not run on the main thread"));
        }

        // go to the UI thread via TouchTestHelper
        try {
            TouchTestHelper.runOnUiThread(getViewLocationFromJSRunnable);
        } catch (Exception e) {
            holder.exception = e;
        }

        return holder;

    }

    /**
     * Example: x=10, y=20, w=100, h=40 at scale 2 with both offsets -1 gives (20+100, 40+40) =
     * (120, 80). An x offset of 5 instead gives 20+10 = 30. An offset of exactly -1 always means
     * center.
     */
    private static PointF computeTouchPoint(String info, float scale, float x, float y)
            throws Exception {

        final float defaultScaledX = 0f;
        final float defaultScaledY = 0f;

        JSONObject json = new JSONObject(new JSONTokener(info));

        float h = (float) (json.getDouble("h") * scale);
        float w = (float) (json.getDouble("w") * scale);
        float scaledX = (float) (json.getDouble("x") * scale);
        float scaledY = (float) (json.getDouble("y") * scale);

        float startingX = scaledX + defaultScaledX;
        float startingY = scaledY + defaultScaledY;
        startingX += (x != -1) ? (x * scale) : w / 2;
        startingY += (y != -1) ? (y * scale) : h / 2;

        return new PointF(startingX, startingY);
    }

}
