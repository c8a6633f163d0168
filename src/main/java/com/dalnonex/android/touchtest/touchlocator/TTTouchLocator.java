/*
 * Holds the static state of an on-screen locator tool and finds the views under a touch point.
 * setEnabled picks a mode from the output and validation names and shows or hides a
 * TTTouchLocatorView on the UI thread. The actions object must be set first, since it supplies the
 * activity and the default root view. findViewsAt walks the view tree depth first, parent before
 * children, collecting the views the condition accepts, while collectViewsAt also records the view
 * that the findFirstViewAt overloads return.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;

import java.util.LinkedList;
import java.util.List;

public class TTTouchLocator {

    public enum TouchTestLocatorMode {
        TouchTestLocatorTextMode, TouchTestLocatorActionMode, TouchTestLocatorAllMode,
        TouchTestLocatorOutputScreenshotMode, TouchTestLocatorOutputWebScreenshotMode,
        TouchTestLocatorValidationScreenshotMode, TouchTestLocatorValidationWebScreenshotMode
    }
    
    private static TouchTestLocatorMode mode = TouchTestLocatorMode.TouchTestLocatorAllMode; // Initial mode
    private static TTTouchLocatorView locatorView;
    private static boolean enabled = false;
    private static TTTouchLocatorActions actions = null;
    /**
     * Null until the first walk, then fixed for all later walks, since nothing resets it.
     */
    private static Boolean touchTestWeb = null;
    /**
     * Written during a walk and read by findFirstViewAt once the walk returns.
     */
    private static View foundView = null;
    private static String uid = null;
    private static String name = null;
    private static String captureMode = null;

    private static final TTTouchLocatorCondition defaultCondition = new TTTouchLocatorCondition(){
        @Override
        public boolean accept(View v) {
            return true;
        }
    };

    public static TouchTestLocatorMode getMode(){
        return mode;
    }

    public static String getUid() {
    	return uid;
    }
    
    public static String getName() {
    	return name;
    }
    
    public static String getCaptureMode() {
    	return captureMode;
    }
    
    public static void setTouchLocatorActions(TTTouchLocatorActions actions) {
        TTTouchLocator.actions = actions;
    }

    public static TTTouchLocatorActions getTouchLocatorActions() {
        return TTTouchLocator.actions;
    }

    public static void setEnabled(final boolean enabled, final String action, final String output, final String validation, final String uid, final String name, final String captureMode){
   
        // When the requested state equals the current one nothing happens, not even storing uid,
        // name and captureMode. The flag itself changes only when the runnable runs.
        if (TTTouchLocator.enabled != enabled){
        	
        	TTTouchLocator.uid = uid;
        	TTTouchLocator.name = name;
        	TTTouchLocator.captureMode = captureMode;

        	final String outputOrEmpty = output == null ? "" : output;
			final String validationOrEmpty = validation == null ? "" : validation;

        	Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    if (enabled) {
                    	
                    	 // The checks run in order, so a 'text' substring in either name wins:
                    	 // output "captureScreenshot" with validation "getText" gives text mode.
                    	 // captureScreenshot maps to the native screenshot modes unless
                    	 // TouchTestDriver reports a web app; in that case it maps to the web
                    	 // modes, like webCaptureScreenshot.
                    	 if(outputOrEmpty.contains("text") || outputOrEmpty.contains("Text") || validationOrEmpty.contains("text") || validationOrEmpty.contains("Text")){
                         	mode = TouchTestLocatorMode.TouchTestLocatorTextMode;
                         }
                    	 else if (outputOrEmpty.equals("captureScreenshot") && TouchTestDriver.getInstance().isTouchTestWeb() == false){
 	                		mode = TouchTestLocatorMode.TouchTestLocatorOutputScreenshotMode;
 	                	}
                         else if(validationOrEmpty.equals("captureScreenshot") && TouchTestDriver.getInstance().isTouchTestWeb() == false){
                        	mode = TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode;
                         }
                         else if(outputOrEmpty.equals("webCaptureScreenshot") || ((TouchTestDriver.getInstance().isTouchTestWeb() == true) && (outputOrEmpty.equals("captureScreenshot")))){
                        	mode = TouchTestLocatorMode.TouchTestLocatorOutputWebScreenshotMode;
                         }
 	                	else if(validationOrEmpty.equals("webCaptureScreenshot") || ((TouchTestDriver.getInstance().isTouchTestWeb() == true) && (validationOrEmpty.equals("captureScreenshot")))){
 	                		mode = TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode;
 	                	}
                         else {
                         	mode = TouchTestLocatorMode.TouchTestLocatorAllMode;
                         }

                        // The view is built once and reused while the tool stays enabled.
                        // Disabling drops it, so the next enable builds a new one from the current
                        // activity.
                        if (locatorView == null) {
                            locatorView = new TTTouchLocatorView(TTTouchLocator.getTouchLocatorActions().getCurrentActivity());
                        }
                        else {
                            locatorView.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (locatorView != null) {
                        locatorView.setVisibility(View.INVISIBLE);
                        locatorView = null;
                    }
                    TTTouchLocator.enabled = enabled;
                }
            };

            // Off the main thread the change goes through TouchTestHelper.runOnUiThread; any
            // exception from that call is only logged.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()){
                try {
                    TouchTestHelper.runOnUiThread(runnable);
                }
                catch(Exception e){
                    TTLog.log("Unexpected error while set enable=" + enabled + " on the locator tool", e);
                }
            }
            else{
                runnable.run();
            }
        }
    }

    public static boolean isEnabled(){
        return TTTouchLocator.enabled;
    }

    // Checks whether a screen point lies within the view's bounds
    public static boolean pointInside(float x, float y, View v) {

        int location[] = new int[2];
        v.getLocationOnScreen( location );

        boolean result = false;

        // Bounds are inclusive on all sides and in screen coordinates. A view at (100, 200) sized
        // 50 by 40 contains x from 100 to 150 and y from 200 to 240, so (150, 240) is inside.
        if ((y >= location[1]) && (y <= location[1]+v.getHeight())) {
            if ((x >= location[0]) && (x <= location[0] + v.getWidth())) {
                result = true;
            }
        }

        if (result){
            TTLog.log("isAccessible : point {"+x+","+y+"} in the view "+v);
        }
        else{
            TTLog.log("isAccessible : point {"+x+","+y+"} not in the view "+v);
        }

        return result;
    }

    public static List<View> findViewsAt(View root, float x, float y, TTTouchLocatorCondition condition){
        // A null root searches the actions' root view, so setTouchLocatorActions must have been
        // called first. A null condition accepts every view.
        View rootView = root == null ? getTouchLocatorActions().getRootView() : root;
        List<View> list = new LinkedList<View>();
        collectViewsAt(x, y, rootView, list, condition == null ? defaultCondition : condition);
        return list;
    }

    public static View findFirstViewAt(float x, float y, TTTouchLocatorCondition condition) {
        return findFirstViewAt(null, x, y, condition);
    }

    public static List<View> findViewsAt(float x, float y) {
        return findViewsAt(null, x, y, null);
    }

    public static View findFirstViewAt(View root, float x, float y, TTTouchLocatorCondition condition) {
        // Reset so that a walk with no qualifying view returns null. Each qualifying view
        // overwrites it, so the result is the last one in depth-first, parent-before-child order.
        foundView = null;
        findViewsAt(root, x, y, condition == null ? defaultCondition : condition);
        return foundView;
    }


    public static View findFirstViewAt(float x, float y) {
        return findFirstViewAt(null, x, y, null);
    }

    /**
     * Adds each accepted view to list in depth-first, parent-before-child order and updates
     * foundView. With TTTouchLocatorConditionDefault, x and y are never tested here; its accept
     * uses the point given to its getInstance.
     */
    private static void collectViewsAt(float x, float y, View v, List<View> list, TTTouchLocatorCondition condition) {

        if (touchTestWeb == null && v != null) {
            // Cache whether this is a TouchTest Web app
            touchTestWeb = TouchTestHelper.isTouchTestWeb(v.getContext());
        }

        // Skips views whose class is under com.dalnonex, and their subtrees. For conditions other
        // than the default, views not containing the point are also skipped; the default condition
        // does its own hit test in accept.
        if (!((v.getClass().getName().startsWith("com.dalnonex")) || (!(condition instanceof TTTouchLocatorConditionDefault) && (!pointInside(x, y, v))))) {

            // Condition apply to specific view
            if (condition.accept(v)) {

                list.add(v);

                // A view qualifies for foundView when any of these holds: the condition is not
                // TTTouchLocatorConditionDefault, the view is not a ViewGroup, it is a WebView
                // under the default condition, or its parent is an AbsListView or FrameLayout. So
                // under the default condition a plain container is listed but not chosen.
                if ((v instanceof WebView && (condition instanceof TTTouchLocatorConditionDefault)) ||
                    (!(condition instanceof TTTouchLocatorConditionDefault && (v instanceof ViewGroup)) || (v.getParent() instanceof AbsListView || v.getParent() instanceof FrameLayout))) {
                    // In a web app only WebViews are chosen; in other apps any view passing the
                    // test above is chosen.
                    if (touchTestWeb)  {
                        if (v instanceof WebView) {
                            foundView = v;
                        }
                    }
                    else {
                        foundView = v;
                    }
                }
            }
            else {
                // A view rejected by the default condition prunes its whole subtree, while other
                // conditions still search its children.
                if (condition instanceof TTTouchLocatorConditionDefault) {
                    return;
                }
                TTLog.debug("isAccessible : not candidate "+v);
            }

            // continue even when condition accepted the view
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                synchronized(group) {
                    for(int i=0; i < group.getChildCount(); i++){
                        collectViewsAt(x, y, group.getChildAt(i), list, condition);
                    }
                }
            }
        }
    }
}
