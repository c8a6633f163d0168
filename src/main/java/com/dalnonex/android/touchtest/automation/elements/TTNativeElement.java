/*
 * Wraps a single Android View so that a test driver can inspect it, search beneath it and play
 * gestures on it. elementWithView picks a specialised wrapper by the view's runtime type, and
 * every tree walk here (locator search, counting, text gathering, hierarchy dumps and XML export)
 * builds fresh child wrappers through it, passing the mainWindowChild flag down. Visibility checks
 * combine view flags, measured size and hit tests at the view's centre in the current activity's
 * decor view. Gestures are either delegated to TTToucher or built as MotionEvent arrays and
 * dispatched one by one on the UI thread, paced by their event times, with TTAppActionStatus
 * cleared while playback runs and set again at the end. The XML export assigns per-view ids
 * through TouchTestDriver, and the XPATH locator strategy reads those ids back, so the export has
 * to run before such a match.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTDebugHudView;
import com.dalnonex.android.touchtest.automation.TTToucher;
import com.dalnonex.android.touchtest.automation.TTToucher.TTMotionEventPlayer;
import com.dalnonex.android.touchtest.automation.TTToucher.TTMultiTouchMotionEventPlayer;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.Locator.Strategy;
import com.dalnonex.android.touchtest.locator.LocatorQuery;
import com.dalnonex.android.touchtest.locator.ParsedLocator;
import com.dalnonex.android.touchtest.motionjson.MotionEventJson;
import com.dalnonex.android.touchtest.recording.decorview.DecorViewHitTestHud;
import com.dalnonex.android.touchtest.recording.decorview.HitTest;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.MultiTouchSnapshot;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.PointerData;
import com.dalnonex.android.utils.TTUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only the wrapped view and the main-window flag. Traversals here create new child wrappers
 * on each call, so no per-element state survives from one query to the next.
 */
public class TTNativeElement {

	
    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Serialises both rootElement variants, so that concurrent callers build root wrappers one at
     * a time.
     */
    private static final Object rootLock = new Object();
	
	/**
	 * Passed unchanged to every child wrapper created during traversals. createPickerElement and
	 * the parent wrapper in getXPathFromParent use true instead.
	 */
	private boolean mainWindowChild = true;
	
	View view;
	
	/**
	 * Passed as the speed argument to the MotionEventJson pan, pinch and swipe builders.
	 */
	public static final int pixelSpeed = 10;

	/**
	 * Passed as the interval argument to the same MotionEventJson builders; playback timing itself
	 * comes from the generated events' times.
	 */
	public static final long gestureInterval = 20;

	protected TTNativeElement(View theView, Boolean isMainWindowChild) {
		view = theView;
		mainWindowChild = isMainWindowChild;
	}
		
	/**
	 * The order of checks matters because several widget types are subclasses of others. EditText
	 * and CompoundButton extend TextView, and SeekBar and RatingBar extend ProgressBar, so those
	 * checks must come before the TextView and ProgressBar checks. Otherwise they would get the
	 * more general wrapper. Any view that matches no check gets a plain TTNativeElement.
	 */
	public static TTNativeElement elementWithView(View view, boolean isMainWindowChild) {
		if (view instanceof EditText) {
			return new TTNativeEditTextElement((EditText) view, isMainWindowChild);
        }
        if (view instanceof Gallery) {
        	return new TTNativeGalleryElement((Gallery) view, isMainWindowChild);
        }
        if (view instanceof ScrollView){
            return new TTNativeScrollViewElement((ScrollView) view, isMainWindowChild);
        }
        if (view instanceof CompoundButton){
            return new TTNativeCompoundButtonElement((CompoundButton) view, isMainWindowChild);
        }

        if(view instanceof TextView){
            return new TTNativeTextViewElement((TextView)view, isMainWindowChild);
        }
        if(view instanceof AbsListView){
            return new TTNativeListViewElement((AbsListView) view, isMainWindowChild);
        }
        if(view instanceof RatingBar) {
            return new TTNativeRatingBarElement((RatingBar) view, isMainWindowChild);
        }
        if(view instanceof SeekBar){
            return new TTNativeSeekBarElement((SeekBar)view, isMainWindowChild);
        }
        if(view instanceof ProgressBar){
        	return new TTNativeProgressBarElement((ProgressBar)view, isMainWindowChild);
        }
        // Compares the exact class name, so a subclass of NumberPicker does not take this branch.
        // The picker wrapper is also built with the main-window flag set to true whatever the
        // caller passed.
        if(view.getClass().getName().equals("android.widget.NumberPicker")){
            return createPickerElement(view);
        }
        if(view instanceof WebView){
            return new TTNativeWebViewElement((WebView)view, isMainWindowChild);
        }
        if(isMapView(view)){
            return new TTNativeMapViewElement(view, isMainWindowChild);
        }

        return new TTNativeElement(view, isMainWindowChild);
	}
	
	/**
	 * Looks up the maps class by name, so this works without that library at compile time. It
	 * returns false when the class cannot be loaded, and true for MapView and any of its
	 * subclasses.
	 */
	public static boolean isMapView(View view){
	    try{
	        Class<?> mapViewClass = Class.forName("com.google.android.maps.MapView");
	        return mapViewClass.isAssignableFrom(view.getClass());
	    } catch (ClassNotFoundException cne){
	        return false;
	    }
	}

    /**
     * Loads the picker wrapper reflectively through its (View, Boolean) public constructor. Any
     * reflection failure is printed and yields null, so elementWithView can return null for a
     * NumberPicker.
     */
    private static TTNativeElement createPickerElement(View view) {
        try {
            Class<?> cls = Class.forName("com.dalnonex.android.touchtest.automation.elements.TTNativePickerElement");
            Class<?>[] constructorTypes = { View.class, Boolean.class };
            Constructor<?> constructor = cls.getConstructor(constructorTypes);
            
            Object[] constructorArgs = { view, Boolean.valueOf(true) };
            return (TTNativeElement)constructor.newInstance(constructorArgs);
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();

        }
        catch (SecurityException e) {
            e.printStackTrace();

        }
        catch (InstantiationException e) {
            e.printStackTrace();

        }
        catch (IllegalAccessException e) {
            e.printStackTrace();

        }
        catch (InvocationTargetException e) {
            e.printStackTrace();

        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();

        }
        return null;
    }
    /**
     * Chooses the AlertDialog-specific wrapper when it applies; any other dialog gets the generic
     * dialog wrapper. Both creations are logged.
     */
    public static TTNativeDialogElement elementWithDialog(Dialog dialog, boolean isMainWindowChild){
    	TTNativeDialogElement dialogElement = null;
    	if(dialog instanceof AlertDialog){
    		TTLog.log("Creating new TTNativeAlertDialogElement for " + dialog);
        	dialogElement = new TTNativeAlertDialogElement(dialog, isMainWindowChild);
    	} else {
    		TTLog.log("Creating new TTNativeDialogElement for " + dialog);
    		dialogElement = new TTNativeDialogElement(dialog, isMainWindowChild);
    	}
    	return dialogElement;
    }


    
    /**
     * Without a window, this delegates to the activity manager's root. With a window, it starts
     * from the decor view and climbs to the topmost ancestor that is still a View, then wraps that
     * view as a main-window child.
     */
    public static TTNativeElement rootElement(Window window)
    {
        TTNativeElement rootNode;
        if (window == null) {
            rootNode = rootElement();
        }
        else {
            synchronized (rootLock) {
                View rootView = window.getDecorView();
                // The climb stops at the first parent that is not a View, such as the window's
                // view root, so rootView ends as the highest View in the chain.
                while (rootView.getParent() != null && rootView.getParent() instanceof View) {
                    rootView = (View) rootView.getParent();
                }
                rootNode = elementWithView(rootView, true);
            }
        }
        
        return rootNode;
    }
	
    /**
     * Holds rootLock while the activity manager builds its root element, the same lock the window
     * variant uses.
     */
    public static TTNativeElement rootElement()
    {
        synchronized (rootLock) {
            return TTActivityManager.getInstance().rootElement();
        }
    }
	
	
	public View getView() {
		return view;
	}

	
    public int getID()
    {
        return view.getId();
    }
	
	/**
	 * Passes only when the view is shown, its own visibility is VISIBLE, and isRendered reports a
	 * positive measured size. The hierarchy dump is produced just for logging.
	 */
	private boolean isBasicVisibilityOk()
	{
        boolean passed = false;
        View view = getView();


        // getViewHierarchy can throw through reflection and colour lookups, so a failure there is
        // logged and the visibility test still goes on.
        try {
			TTLog.log("performBasicVisibilityTest for View: " + view + " when the hierarchy looks like - "+getViewHierarchy());
		} catch (Exception e) {
			TTLog.log("performBasicVisibilityTest for "+ view,e);
		}
        if (view.isShown() && view.getVisibility() == View.VISIBLE) {
            if (!isRendered()) {
                TTLog.log("performBasicVisibilityTest: View was never rendered.");
            } else {
                passed = true;
            }
        } else {
            TTLog.log("performBasicVisibilityTest: View is not Visible (view.getVisibility()=" + view.getVisibility() + ").");
        }
        
        return passed;
	}

	/**
	 * Decides visibility by hit-testing the point at the view's centre. The view counts as
	 * displayed when the hit lands on it, on a sibling that does not fully enclose it, or on one
	 * of its ancestors or descendants. The checks after that look at how the hit view and its
	 * parents cover this view.
	 */
	public boolean isDisplayed() {
		TTLog.log("isDisplayed: Performing isDisplayed Test for " + view);
		boolean displayed = false;
		if (! isBasicVisibilityOk()) {
			TTLog.log("isDisplayed: View did not pass BasicVisibilityTest");
			return false;
		}

		
		// The centre is in window coordinates. For example, a view at window position (40, 100)
		// measuring 200x60 is tested at (140, 130).
		int[] xy = new int[2];
		getView().getLocationInWindow(xy);
		int hitTestX = xy[0] + getView().getMeasuredWidth() / 2;
		int hitTestY = xy[1] + getView().getMeasuredHeight() / 2;
		TTLog.log("isDisplayed: Performing HitTest at " + hitTestX + " " + hitTestY);

        View view = getView();
       
        // A null hit means nothing visible lies under the centre point, and the view is then
        // reported as not displayed.
        View hitTestView = HitTest.getInstance().hitTestVisible(TTActivityManager.getInstance().getCurrentActivity().getDecorView(), hitTestX, hitTestY);
        if (hitTestView == null) {
        	TTLog.debug("isDisplayed: no hitTestView, not visible");
        	return false;
        }

        TTLog.log("isDisplayed: hitTestView is " + hitTestView);
        
    	if (hitTestView == view) {
    		TTLog.log("isDisplayed: hittest and view match, we are displayed.");
    		return true;
		} else if(hitTestView.getParent() == view.getParent()){
    		if(!TTUtils.getBounds(hitTestView).contains(TTUtils.getBounds(view))){
        		TTLog.log("isDisplayed: hittest's parent and view's parent match and view is not entirely covered, thus we are visible.");
        		return true;
        	}
    	}

        if (hitTestView != null && view != hitTestView) {
            // findCommonAncestor can return a non-View parent such as the window root; such a
            // value is replaced by null here, so only View ancestors take part in the comparisons
            // below.
            Object commonParent = findCommonAncestor(view, hitTestView);
            if(commonParent instanceof View ){
                commonParent = (View)commonParent;
            }
            else{
                commonParent = null;
            }
            TTLog.debug("isDisplayed: commonParent is " + commonParent);
            // If the nearest shared node is one of the two views, one view contains the other, so
            // the hit landed inside this view or on something that holds it.
            if ((commonParent == view) || (commonParent == hitTestView)) {
                TTLog.log("isDisplayed: We are one of the ancestors or child of the hitTestView, thus we are visible.");
                return true;
            }

            if (isViewCoveredBy(view, hitTestView)) {
                TTLog.log("isDisplayed: hitTestView is covering our View.");
                return false;
            }

            if (commonParent == null) {
                TTLog.log("isDisplayed: We do not have a common parent with the hitTestView, our view is definitely not visible.");
                return false;
            }
            else if (commonParent == view) {
                TTLog.log("isDisplayed: We are one of the ancestors of the hitTestView, thus we are visible.");
                return true;
            }

            // Walks from the hit view's parent up to, but not including, the common ancestor. On
            // each View parent it reads the background colour and checks whether that parent
            // covers this view.
            ViewParent viewParent = hitTestView.getParent();
            while (viewParent != null && viewParent != commonParent) {
                boolean transparent = false;
                if(viewParent instanceof View){
                    try{
                        transparent = TTUtils.getAndroidBackgroundColor((View)viewParent) == -2 ;
                    }
                    catch(Exception e){
                        TTLog.log("isDisplayed: Unable to get BackgroundColor of hitTestView's parent.", e);
                    }
                    if(isViewCoveredBy(view, (View)viewParent) && transparent == false){
                        TTLog.log("isDisplayed: We are checking visibility on an invisible view and one of the parents is visible, so we are visible.");
                        return true;
                    }

                }

                
                viewParent = viewParent.getParent();
            }

        }
			
        
        TTLog.log("isDisplayed: no");
        return displayed;

	}
	
	private boolean isViewCoveredBy(View viewToCheck, View coveringView){
		if(coveringView.getLeft() <= viewToCheck.getLeft() &&
		   coveringView.getTop() <= viewToCheck.getTop() &&
		   coveringView.getWidth() >= viewToCheck.getWidth() &&
		   coveringView.getHeight() >= viewToCheck.getHeight()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Collects each view's chain from the view itself up to the last parent. It returns the first
	 * entry of view1's chain that also appears in view2's chain, which is the nearest shared node
	 * as seen from view1. Nodes are compared by identity, and the result is null when the chains
	 * share nothing.
	 */
	private Object findCommonAncestor(View view1, View view2){
		List<Object> view1Ancestors = new ArrayList<Object>();
		view1Ancestors.add(view1);
		ViewParent parent1 = view1.getParent();
	    while (parent1 != null) {
	    	view1Ancestors.add(parent1);
	        parent1 = parent1.getParent();
	    }

	    List<Object> view2Ancestors = new ArrayList<Object>();
	    view2Ancestors.add(view2);
	    ViewParent parent2 = view2.getParent();
	    while (parent2 != null) {
	    	view2Ancestors.add(parent2);
	        parent2 = parent2.getParent();
	    }

	    Iterator<?> iter1 = view1Ancestors.iterator();
	    while (iter1.hasNext()) {
	        Object o1 = iter1.next();
	        Iterator<?> iter2 = view2Ancestors.iterator();
	        while (iter2.hasNext()) {
	            Object o2 = iter2.next();
	            if (o1 == o2) {
	                return o1;
	            }
	        }
	    }
	    return null;
	    
	}
	
    /**
     * Reports true only when both measured width and height are positive. A view with both sizes
     * zero returns false without logging. A view with exactly one size zero is logged with its
     * position and the display size, then returns false.
     */
    public boolean isRendered() {
        View view = getView();

        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        if (measuredWidth != 0 || measuredHeight != 0) {
            // Needs a current activity, because the display size in the log is read from its
            // window manager.
            Display display = TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay();
            int[] xy = new int[2];
            view.getLocationInWindow(xy);
            int x = xy[0];
            int y = xy[1];
            StringBuilder sb = new StringBuilder();
            sb.append("isRendered. View info for (");
            sb.append(view);
            sb.append(") : {");
            sb.append(x);
            sb.append(", ");
            sb.append(y);
            sb.append("-");
            sb.append(measuredWidth);
            sb.append(", ");
            sb.append(measuredHeight);
            sb.append("} on dispay : ");
            sb.append(display.getWidth());
            sb.append("x");
            sb.append(display.getHeight());
            TTLog.log(sb.toString());

            if (measuredWidth > 0 && measuredHeight > 0) {
                sb = new StringBuilder();
                sb.append("isRendered (true) View info for (");
                sb.append(view);
                sb.append(") : at {");
                sb.append(x);
                sb.append(", ");
                sb.append(y);
                sb.append("}");
                TTLog.log(sb.toString());
                return true;
            }
            sb = new StringBuilder();
            sb.append("isRendered (false) View info for (");
            sb.append(view);
            sb.append(") : not rendered");
            TTLog.log(sb.toString());
        }

        return false;
    }
	public boolean isEnabled() {
		return view.isEnabled();
	}

	public boolean isOpaque() {
		return view.isOpaque();
	}
	
	/**
	 * Returns the tag's toString, or null when no tag is set.
	 */
	public String getTag() {
		Object tag = view.getTag();
		return (tag == null) ? null : tag.toString();
	}
	
	/**
	 * Gives a value only for TextView instances that have a hint; every other case yields null.
	 */
	public String getHint(){
		String hint = null;
		if( view!= null && view instanceof TextView){  
			TextView tt= (TextView)getView();		
			hint = tt.getHint() == null ? null : tt.getHint().toString();
		}

		return hint;
	}
	
	/**
	 * The base element has no text. Locator text matching and the XPath builders rely on this, so
	 * they match nothing by text on plain views.
	 */
	public String getText(){
		return null;
	}
	
	/**
	 * Concatenates, depth first, the inner text of every descendant. A leaf returns its own
	 * getText. A ViewGroup with no text anywhere below it returns an empty string rather than
	 * null. Each child's inner text is computed twice, once for the null check and once to append.
	 */
	public String getInnerText(){
			StringBuilder innerTextSb = new StringBuilder();
			if(view instanceof ViewGroup){
				ViewGroup parent = (ViewGroup)view;
				for(int i = 0; i < parent.getChildCount(); i++){
					TTNativeElement childElement = TTNativeElement.elementWithView(parent.getChildAt(i), mainWindowChild);
					if(childElement.getInnerText() != null){
						innerTextSb.append(childElement.getInnerText());
					}
				}
			}
			else{
				return getText();
			}
		
		return innerTextSb.toString();
	}
	
	public String getValue(){
		return null;
	}
	
    public String getTouchTestId(){    
            return TouchTestDriver.getInstance().getTouchTestId(this.getView());
    }
	
	public float getAlpha() throws Exception {
		return TTUtils.getAlpha(view);
	}
	
    public String getColor() throws Exception{
        return TTUtils.getBackgroundColor(view);
      }
	
    public String getBackgroundColor() throws Exception{
    	return TTUtils.getBackgroundColor(view);
    }
    
    /**
     * Uses window coordinates, unlike getRect and getFrame, which use the view's position within
     * its parent. The result is formatted as "{x, y}".
     */
    public String getCenter(){

        int[] xy = new int[2];
        getView().getLocationInWindow(xy);
        int hitTestX = xy[0] + getView().getMeasuredWidth() / 2;
        int hitTestY = xy[1] + getView().getMeasuredHeight() / 2;

        return formatPoint(hitTestX, hitTestY);
    }

    /**
     * Origin fixed at zero: a 300x120 view gives "{{0, 0}, {300, 120}}".
     */
    public String getBounds(){
    	return formatRect(0, 0, view.getWidth(), view.getHeight());
    }

	public String getRect(){
        // Left and top are relative to the parent: left 10, top 20, 100 wide and 50 high gives
        // "{{10, 20}, {100, 50}}".
        return formatRect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}

	public String getFrame(){
        return formatRect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}

    public String getHitPoint(){
        return getCenter();
    }

    public boolean isExclusiveTouch(){
        return false;
    }

    public boolean isMultipleTouchEnabled(){
    	return true;
    }

    /**
     * Counts the view as interactive when any one of the four flags is set; haptic feedback alone
     * is enough.
     */
    public boolean isUserInteractionEnabled(){
    	return view.isClickable() || view.isFocusable() || view.isHapticFeedbackEnabled() || view.isLongClickable();
    }
    
	/**
	 * Invokes, through reflection, every public no-argument method on the view whose name starts
	 * with "get" or "is". Each one is written as a "Name=value" line with the prefix stripped, and
	 * a null result is shown as "(null)". Any exception thrown by such a method propagates to the
	 * caller.
	 */
	public String logElement() throws Exception {
        StringBuilder sb = new StringBuilder();
		sb.append(view.getClass().getName()).append(":").append(view).append(lineSeparator);

		for (Method method : view.getClass().getMethods()) {
    		String methodName = method.getName();
    		if ((methodName.startsWith("get") || methodName.startsWith("is")) && method.getParameterTypes().length == 0 && (method.getReturnType() != Void.class)) {
    	        if (methodName.startsWith("is")) {
    	        	methodName = methodName.substring(2);
				} else if(methodName.startsWith("get")){
    	        	methodName = methodName.substring(3);
	    	    }
    			sb.append(methodName).append("=");
		        Object result = method.invoke(view);
    			if(result == null){
        			sb.append("(null)");
    			} else {
    				sb.append(result);
        		}
    			sb.append(lineSeparator);
    		}
    	}

        return sb.toString();
	}
	
	
	/**
	 * A root element starts at level -1, and appendHierarchy skips the root's own line.
	 */
	public String getViewHierarchy() throws Exception {
        StringBuilder sb = new StringBuilder();
        appendHierarchy(sb, (this instanceof TTActivityManager.TTRootElement) ? -1 : 0);

        return sb.toString();
	}

    /**
     * Prints one line for each view except the root element and the two debug overlay view types.
     * Those are skipped, but their children are still visited. Each line shows frame, alpha,
     * opacity, visibility and text, indented by "   | " per level, and children are appended depth
     * first.
     */
    private void appendHierarchy(StringBuilder sb, int level) throws Exception {
        if (!(this instanceof TTActivityManager.TTRootElement) && !(getView() instanceof TTDebugHudView) && !(getView() instanceof DecorViewHitTestHud)) {
            for (int i = 0; i < level; i++) {
                sb.append("   | ");
            }

            sb.append("<").append(view.getClass().getName())
                    .append(": ").append(view)
                    .append("; frame = ").append(getFrame())
                    .append("; alpha = ").append(getAlpha())
                    .append("; opaque = ").append(isOpaque())
                    .append("; shown = ").append(view.isShown())
                    .append("; visibility = ").append(view.getVisibility())
                    .append("; windowVisibility = ").append(view.getWindowVisibility());
            String text = getText();
            if (text != null) {
                sb.append("; text = '").append(text).append("'");
            }
            sb.append(">").append(lineSeparator);
            level++;
        }

        if(view instanceof ViewGroup){
            ViewGroup parent = (ViewGroup)view;
            for(int i = 0; i < parent.getChildCount(); i++){
                TTNativeElement childElement = TTNativeElement.elementWithView(parent.getChildAt(i), mainWindowChild);
                childElement.appendHierarchy(sb, level);
            }
        }
    }
    
    
    /**
     * Builds a relative path of simple class names from this view up to, but not including,
     * parentView. The climb also stops where the parent is not a View, and each step is put in
     * front of the path built so far. A step gets a text predicate only when the parent reports an
     * index above one for it.
     */
    public String getXPathFromParent(View parentView){
        String xpath = "";
        List<String> attributeList = new ArrayList<String>();
        View currentView = getView();
        while(currentView != null && currentView.getParent() instanceof View && currentView != (View)currentView.getParent() && currentView != parentView){
            TTNativeElement parentElement = TTNativeElement.elementWithView((View)currentView.getParent(), true);
            TTNativeElement currentElement = TTNativeElement.elementWithView(currentView, mainWindowChild);
            String attribute = ""; 
            String className = currentView.getClass().getSimpleName();
            if(parentElement.getXPathIndexForChildView(currentView) > 1){
                       String currentText = currentElement.getText();
                       String childInnerText = null;
                       // The step's own text is used when it is non-empty and not used yet.
                       // Otherwise the first child whose inner text is non-empty and unused
                       // becomes a descendant predicate. attributeList keeps the same text from
                       // being used for two steps.
                       if(currentText == null || currentText.trim().isEmpty() || attributeList.contains(currentText)){
                           List<TTNativeElement> childElements = currentElement.getChildElements();
                           for(TTNativeElement child: childElements){
                               childInnerText = child.getInnerText();
                               if(childInnerText != null && !childInnerText.trim().isEmpty() && !attributeList.contains(childInnerText)){
                                   attribute = "[.//*[@text='"+childInnerText+"']]";
                                   attributeList.add(childInnerText);
                                   break;
                               }
                           }
                           
                       }
                       else{
                           attribute = "[@text='"+currentText+"']";
                           attributeList.add(currentText);
                           
                       }
                       
                
                    className += attribute;
            }
            // Builds the path from the bottom up. With this view "TextView[@text='OK']" and its
            // parent "LinearLayout", the path becomes "LinearLayout/TextView[@text='OK']".
            xpath = xpath.length() == 0 ? className : className+"/"+xpath; 
            currentView = (View)currentView.getParent();
            
        }
        
    return xpath;
    }
    
    public int getXPathIndexForChildView(View v){
        int index = 1;

        String className = v.getClass().getSimpleName();
        if(getView() instanceof ViewGroup){
            int i = 0;
            while(index < ((ViewGroup)getView()).getChildCount()){
                View childView = ((ViewGroup)getView()).getChildAt(i);
                if(childView.equals(v)){
                    break;
                }
                else if(childView.getClass().getSimpleName().equals(className)){                   
                        index++;
                }
                i++;
            }
        }
        return index;
    }
    
    /**
     * Writes the hierarchy under an "XmlHierarchy" root element. As a side effect, it registers a
     * fresh numeric id with TouchTestDriver for each included view.
     */
    public String getInternalXmlHierarchy() throws Exception{
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true); 
                    serializer.startTag("", "XmlHierarchy");
                        writeInternalXml(serializer);
                    serializer.endTag("", "XmlHierarchy");
                serializer.endDocument();
        
        return writer.toString();
    }

    private void writeInternalXml(XmlSerializer xmlSerializer) throws Exception{

        boolean includeElement = false;
        if (!(this instanceof TTActivityManager.TTRootElement) && !(getView() instanceof TTDebugHudView) && !(getView() instanceof DecorViewHitTestHud)) {
            includeElement = true;
        }
        
        if(includeElement){
            
            // The XPATH case of matchesBy compares locator values against the id stored here, so
            // an XPath match depends on this export having run over the same views first.
            int attributeID = TouchTestDriver.getInstance().getNextXPathId();
            TouchTestDriver.getInstance().setXPathId(this.view, String.valueOf(attributeID));
            
            // getSimpleName is empty for anonymous classes, so those views are written as
            // "AnonymousView". The closing tag repeats this computation, so the opening and
            // closing names match.
            String tagName = view.getClass().getSimpleName() != null && !view.getClass().getSimpleName().isEmpty() ? view.getClass().getSimpleName() : "AnonymousView";
            xmlSerializer.startTag("", tagName);
            xmlSerializer.attribute("", "__internal_xpath_id__", String.valueOf(attributeID));

            if(view instanceof TextView){
                xmlSerializer.attribute("", "text", ((TextView)view).getText().toString());
            }
            String id = TouchTestDriver.getInstance().getTouchTestId(view);
            if(id == null || id.isEmpty()){
                // Without a driver id, the resource entry name is used if it
                // resolves to a non-empty string; otherwise no touchTestId attribute is written.
                if(view.getId() != View.NO_ID){
                    String uniqueID = TTR.getString("id",view.getId());
                    if(uniqueID != null && !"".equals(uniqueID)){
                        xmlSerializer.attribute("", "touchTestId", uniqueID);
                    }
                }
            }
            else{
                
                xmlSerializer.attribute("", "touchTestId", id);
            }

        }
        
        // Children are written before the closing tag, so the XML nests like the view tree.
        // Excluded wrappers still pass their children through at the same level.
        if(view instanceof ViewGroup){
                ViewGroup parent = (ViewGroup)view;
                for(int i = 0; i < parent.getChildCount(); i++){
                        TTNativeElement childElement = TTNativeElement.elementWithView(parent.getChildAt(i), mainWindowChild);
                        childElement.writeInternalXml(xmlSerializer);
                    }
            }
            if(includeElement){
                String tagName = view.getClass().getSimpleName() != null && !view.getClass().getSimpleName().isEmpty() ? view.getClass().getSimpleName() : "AnonymousView";
                xmlSerializer.endTag("", tagName);
            }
    } 
    
	/**
	 * Serialises the tree under an "XmlHierarchy" root. includeAttrs picks which public fields of
	 * each view are added as attributes; findElementCount passes an empty list, which adds none.
	 */
	public String getXmlHierarchy(List<String> includeAttrs) throws Exception	{
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "XmlHierarchy");
			writeXmlHierarchy(xmlSerializer, includeAttrs);
			xmlSerializer.endTag("", "XmlHierarchy");
		xmlSerializer.endDocument();
		
		return writer.toString();
	}

	public void writeXmlHierarchy(XmlSerializer xmlSerializer, List<String> includeAttrs) throws Exception{

		boolean includeElement = false;
		if (!(this instanceof TTActivityManager.TTRootElement) && !(getView() instanceof TTDebugHudView) && !(getView() instanceof DecorViewHitTestHud)) {
			includeElement = true;
		}
		
		if(includeElement){
			
			String tagName = view.getClass().getSimpleName() != null && !view.getClass().getSimpleName().isEmpty() ? view.getClass().getSimpleName() : "AnonymousView";
			xmlSerializer.startTag("", tagName);
	
			if(view instanceof TextView){
				xmlSerializer.attribute("", "text", ((TextView)view).getText().toString());
			}
			// The touchTestId falls back in order: the driver id, then the resource entry name for
			// the view id, then the numeric id as a decimal string. A view with NO_ID and no
			// driver id gets no touchTestId attribute.
			String id = TouchTestDriver.getInstance().getTouchTestId(view);
			if(id == null || id.length() <= 0){
				if(view.getId() != View.NO_ID){
					String uniqueID = TTR.getString("id",view.getId());
					if(uniqueID != null){
						xmlSerializer.attribute("", "touchTestId", uniqueID);
					} else {
						xmlSerializer.attribute("", "touchTestId", String.valueOf(view.getId()));
					}
				}
			} else {
				xmlSerializer.attribute("", "touchTestId", id);
			}
			
	
			// "all" writes every public field with a non-null value. Otherwise only the named
			// public fields are written, and names the view class does not have are ignored.
			if(includeAttrs.contains("all")){
				for(Field field : view.getClass().getFields()){
					Object fieldValue = field.get(view);
					if(fieldValue != null){
						xmlSerializer.attribute("", field.getName(), fieldValue.toString());
					}
				}
			}
			else {
				for(String fieldName : includeAttrs){
					try{
						Field field = view.getClass().getField(fieldName);
						Object fieldValue = field.get(view);
						if(fieldValue != null){
							xmlSerializer.attribute("", field.getName(), fieldValue.toString());
						}
			    	}
		    		catch(NoSuchFieldException nsfEx){
		    		}
				    catch (SecurityException ex) {
				    }
				}
			}
		}
		
		if(view instanceof ViewGroup){
			ViewGroup parent = (ViewGroup)view;
			for(int i = 0; i < parent.getChildCount(); i++){
				TTNativeElement childElement = TTNativeElement.elementWithView(parent.getChildAt(i), mainWindowChild);
				childElement.writeXmlHierarchy(xmlSerializer, includeAttrs);
			}
		}
		if(includeElement){
			String tagName = view.getClass().getSimpleName() != null && !view.getClass().getSimpleName().isEmpty() ? view.getClass().getSimpleName() : "AnonymousView";
			xmlSerializer.endTag("", tagName);
		}
	}	

	
	private String formatPoint(int x, int y){
		return "{" + x + ", " + y + "}";
	}
	
	private String formatRect(int x, int y, int w, int h){
		return "{" + formatPoint(x, y) + ", " + formatPoint(w, h) + "}";
	}
	
	/**
	 * Turns a null result from findElements into an empty list, so callers always receive a list
	 * from this method.
	 */
	public List<TTNativeElement> findAllElements(ParsedLocator locator) throws Exception{
            List<TTNativeElement> list = new ArrayList<TTNativeElement>();

            List<TTNativeElement> matches = findElements(locator.getQueries(), true);
            if (matches != null) {
                list.addAll(matches);
            }
            else {
                TTLog.log("No elements found that matched the given locator parts, return is null.");
            }

            return list;
        }
        
        /**
         * Returns the first element from the non-find-all search, or null when nothing matches.
         */
        public TTNativeElement findElement(ParsedLocator locator) throws Exception{
            List<TTNativeElement> matches = findElements(locator.getQueries(), false);
            if (matches != null && !matches.isEmpty()) {
                return matches.get(0);
            }

            return null;
        }
	
	/**
	 * Resolves a locator chain one query at a time. The first query is matched in this element's
	 * subtree, including this element itself. The remaining queries are then resolved inside each
	 * match in turn, and the first match that yields anything supplies the result. The method
	 * returns null when no element satisfies the chain.
	 */
	private List<TTNativeElement> findElements(List<LocatorQuery> queries, boolean findAll) throws Exception {
            LocatorQuery rootQuery = queries.get(0);
            // An early stop on the first match is allowed only for a single query with no index
            // that does not ask for all matches. An index needs the matches counted in order, and
            // a chain may need later candidates.
            boolean findFirst = !findAll && !rootQuery.hasIndex() && queries.size() == 1;

            List<LocatorQuery> lookupQueries = new ArrayList<LocatorQuery>();
            // A sub-query is checked against the same element as its root query, so both
            // conditions must hold at once.
            if (rootQuery.hasSubQuery()) {

                lookupQueries.add(rootQuery);
                lookupQueries.add(rootQuery.getSubQuery());
            }
            else {
                lookupQueries.add(rootQuery);
            }

            TTLog.log("findElementsWithParts condition count: " + lookupQueries.size());

            List<TTNativeElement> matches = findElementsRecursive(lookupQueries, findFirst, rootQuery.getIndex());

            if (matches != null && !matches.isEmpty()) {
                List<TTNativeElement> tempList = new ArrayList<TTNativeElement>();
                List<TTNativeElement> nextMatches = new ArrayList<TTNativeElement>();
                if (queries.size() == 1) {
                    TTLog.log("findElementsWithParts -  END NODE, " + matches.size());
                    // The index is zero-based over the matches in pre-order, so index 1 with
                    // matches [a, b, c] selects b. An index beyond the match count falls through
                    // to returning all matches, or only the first one.
                    if (rootQuery.hasIndex() && matches.size() > rootQuery.getIndex().intValue()) {
                        nextMatches.add(matches.get(rootQuery.getIndex().intValue()));
                    }
                    else if (findAll) {
                        tempList.addAll(matches);
                        return tempList;
                    }
                    else {
                        nextMatches.add(matches.get(0));
                    }
                    return nextMatches;
                }
                else {
                    TTLog.log("findElementsWithParts - NOT the END NODE, " + matches.size());
                    // Copies the chain minus its head for each candidate element; the caller's
                    // list is left unchanged.
                    List<LocatorQuery> nextQueries = new ArrayList<LocatorQuery>(queries);
                    nextQueries.remove(0);
                    for (TTNativeElement element : matches) {
                        nextMatches = element.findElements(nextQueries, findAll);
                        if (nextMatches != null && nextMatches.size() > 0) {
                            return nextMatches;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * XPath locators are evaluated with javax.xml.xpath against the XML from getXmlHierarchy,
         * and the count is the size of the resulting node set. Any other strategy is counted by
         * countElements, and a locator that parses to no queries counts as 0.
         */
        public int findElementCount(String locator) throws Exception{
            ParsedLocator parsedLocator = ParsedLocator.parse(locator);

            int count = 0;

            if (parsedLocator.getQueries().size() > 0) {
                if (parsedLocator.getQueries().get(0).getStrategy() == Strategy.XPATH) {
                    TTLog.log("Finding element with xpath: " + parsedLocator.getQueries().get(0).getValue());
                    String xml = getXmlHierarchy(new ArrayList<String>());
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    NodeList nodes = (NodeList) xPath.evaluate(parsedLocator.getQueries().get(0).getValue(), new InputSource(new StringReader(xml)), XPathConstants.NODESET);
                    count = nodes != null ?  nodes.getLength() : 0;
                } 
                else {
                    count = countElements(parsedLocator.getQueries());
                }
            }
            else {
                TTLog.log("Invalid locator \"" + locator + "\"; returning 0 for element count.");
            }

            return count;
        }
        
        /**
         * Returns null for the path-based strategies PARENT_PATH, XPATH_CLASSNAME and XPATH_ID.
         * Any other strategy is turned into a "name=value" query and used to collect every
         * matching element beneath and including this one.
         */
        public List<TTNativeElement> findElementsBy(Strategy by, String value) {
            if (by == Strategy.PARENT_PATH || by == Strategy.XPATH_CLASSNAME || by == Strategy.XPATH_ID) {
                return null;
            }
            else {
                String locatorPart = Locator.getStrategyName(by) + "=" + value;
                List<LocatorQuery> queries = new ArrayList<LocatorQuery>();
                queries.add(LocatorQuery.parse(locatorPart));
                return findElementsRecursive(queries, false, null);
            }
        }

	/**
	 * Follows the same chain rules as findElements, but adds up the results instead of stopping at
	 * the first hit. For a chain, the counts below every match are summed. For a single indexed
	 * query, the count is 1 when the index falls inside the matches: index 2 with three matches
	 * gives 1, and with two matches gives 0.
	 */
	private int countElements(List<LocatorQuery> queries) throws Exception{
            LocatorQuery rootQuery = queries.get(0);

            List<LocatorQuery> lookupQueries = new ArrayList<LocatorQuery>();
            if (rootQuery.hasSubQuery()) {


                lookupQueries.add(rootQuery);
                lookupQueries.add(rootQuery.getSubQuery());
            }
            else {
                lookupQueries.add(rootQuery);
            }
            
            List<TTNativeElement> matches = findElementsRecursive(lookupQueries, false, rootQuery.getIndex());

            int count = 0;
            if (queries.size() != 1) {
                List<LocatorQuery> nextQueries = new ArrayList<LocatorQuery>(queries);
                nextQueries.remove(0);
                for (TTNativeElement element : matches) {
                    count += element.countElements(nextQueries);
                }
            }
            else {
                if (rootQuery.hasIndex()) {
                    if (matches.size() > rootQuery.getIndex().intValue()) {
                        ++count;
                    }
                }
                else {
                    count = matches.size();
                }
            }

            return count;
        }
        
	/**
	 * Walks the subtree in pre-order, adding this element first when all queries match it. With
	 * findFirst, the walk returns as soon as anything matches. With an index, it stops visiting
	 * further children once the number of matches exceeds the index.
	 */
	private List<TTNativeElement> findElementsRecursive(List<LocatorQuery> queries, boolean findFirst, Integer index) {
            List<TTNativeElement> matches = new ArrayList<TTNativeElement>();

            if (view != null) {
                boolean isMatch = true;

                for (LocatorQuery query : queries) {
                    if (!matchesBy(query.getStrategy(), query.getValue())) {
                        isMatch = false;
                    }
                }

                if (isMatch) {
                    matches.add(this);
                    if (findFirst) {
                        return matches;
                    }
                }
            }

            List<TTNativeElement> childMatches;
            List<TTNativeElement> children = getChildElements();
            for (TTNativeElement child : children)
            {
                childMatches = child.findElementsRecursive(queries, findFirst, index);
                matches.addAll(childMatches);
                // For example, with index 1 the loop breaks once two matches have been collected,
                // which is enough to pick the second match.
                if ((findFirst && matches.size() > 0) || (index != null && !(matches.size() <= index.intValue()))) {
                    break;
                }
            }

            return matches;
        }
        
	/**
	 * Tests one locator condition against the wrapped view. Text conditions use getText, so they
	 * match nothing on element types that return null. Strategies not handled here return false.
	 */
	private boolean matchesBy(Strategy strategy, String value) {
            switch (strategy) {
                case CLASSNAME:
                {
                    // Compares the full class name exactly. A bare name such as "Button" is first
                    // qualified to "android.widget.Button", and subclasses do not match; KINDOF is
                    // the strategy that accepts them.
                    String className = qualifyWidgetName(value);
                    return view.getClass().getName().equals(className);
                }
                    
                case ACCESSIBILITY_LABEL:{
                        return view.getContentDescription() != null ? view.getContentDescription().toString().equals(value) : false; 
                }

                case TEXT_STARTS_WITH:
                    return getText() != null ? getText().startsWith(value) : false;

                case TEXT_ENDS_WITH:
                    return getText() != null ? getText().endsWith(value) : false;

                case PARTIAL_TEXT:
                    return getText() != null ? getText().indexOf(value) >= 0 : false;

                case TITLE:
                case TEXT:
                    return value.equals(getText());

                case PLACEHOLDER:
                {
                    String hint = getHint();
                    return hint != null ? hint.equals(value) : false;
                }

                case XPATH:
                {
                    // The stored id is trimmed of its first three characters when it is longer
                    // than three, and the trimmed value is what the locator value must equal.
                    String attr = TouchTestDriver.getInstance().getXPathId(view);
                    if(attr != null && attr.length() > 3){
                        attr = attr.substring(3);
                    }
                    return value.equals(attr);
                }

                case TAG:
                    // String.equals is used against the tag object, so only a tag that is an equal
                    // String matches.
                    return value.equals(view.getTag());

                case ID:
                {
                    // Accepts any of four forms: the driver-assigned id, the decimal view id, or
                    // the resource entry name of the id looked up as either a "string" or an "id"
                    // resource.
                    return this.matchesTouchTestId(value) || value.equals(Integer.toString(view.getId())) || value.equals(TTR.getString("string", view.getId())) || value.equals(TTR.getString("id", view.getId()));
                }
					
                case KINDOF:
                {
                    // This one web view class is excluded from KINDOF matching. For everything
                    // else, the qualified name is loaded and accepted when the view is an instance
                    // of it, and a name that does not resolve to a class matches nothing.
                    if(view.getClass().getName().equals("com.dalnonex.android.touchtest.TouchTestWebDriver$TouchTestDriverWebView")) return false;
                    try{
                        return (Class.forName(qualifyWidgetName(value)).isAssignableFrom(view.getClass()));
                    }catch(ClassNotFoundException cnfe){
                        return false;
                    }
                     
                }
                default:
                    break;
            }

            return false;
        }
    

	private boolean matchesTouchTestId(String value) {
		String id = TouchTestDriver.getInstance().getTouchTestId(view);
		if (id != null) { 
            return value.equals(id);
        } 
	        
		return false;
	}

	/**
	 * Adds the android.widget prefix when the name has no dot, or when its first dot is at
	 * position 0. A name that is already qualified, such as "com.x.Y", is kept as is.
	 */
	private String qualifyWidgetName(String in_str) {
		String result = in_str;
		if (in_str.indexOf('.') <= 0 ) {
			result = "android.widget." + in_str;
		}
		return result;
	}

    /**
     * Wraps each direct child in a fresh element with this element's main-window flag. A view that
     * is not a ViewGroup, or a null view, has no children.
     */
    protected List<TTNativeElement> getChildElements(){
        List<TTNativeElement> children = new ArrayList<TTNativeElement>();

        if(view != null){
            if(view instanceof ViewGroup){
                ViewGroup group = (ViewGroup)view;

                // For a ViewFlipper, the displayed child is listed first. When that child is
                // itself a ViewGroup, its own children follow in place of the flipper's other
                // children.
                if(view instanceof ViewFlipper){
                    ViewFlipper curColView = (ViewFlipper)view;
                    children.add(TTNativeElement.elementWithView(curColView.getCurrentView(), mainWindowChild));

                    if(curColView.getCurrentView() instanceof ViewGroup){
                        group = (ViewGroup)curColView.getCurrentView();
                    }
                }
                for(int i = 0; i < group.getChildCount(); i++){
                    children.add(TTNativeElement.elementWithView(group.getChildAt(i), mainWindowChild));
                }
            }
        }
        
        return children;
    }
    
    /**
     * True when currentView, or any parent up its chain, is an instance of anyClass; a null view
     * gives false.
     */
    public boolean isChildOf(Class<?> anyClass, View currentView) {
        boolean result = false;
        if(currentView != null){
            if(anyClass.isInstance(currentView)){
                result = true;
            }
            else{
                ViewParent viewParent = currentView.getParent();
                while (viewParent != null) {
                    if(anyClass.isInstance(viewParent)){
                        result = true;
                        break;
                    }
                    else{
                        viewParent = viewParent.getParent();
                    }
                }
            }
        }
        return result;
    }


	public void tapWithOptions(Map<String, String> options) throws Exception{
        tapWithOptions(options, true);
	}

	/**
	 * Hides the soft keyboard first unless told not to, then reads the tapOffset, duration and
	 * tapCount options. It taps through TTToucher and, if that fails, clicks the view instead on
	 * the UI thread. The completion status is set to true at the end in both cases.
	 */
	public void tapWithOptions(Map<String, String> options, boolean shouldHideSoftKeyboard) throws Exception {
        if (shouldHideSoftKeyboard) {
            hideSoftKeyboard();
        }

		final String offsetStr = options.get("tapOffset");
		
		final String durStr = options.get("duration");
		
		final String tapCountStr = options.get("tapCount");
		
		TTLog.log("Performing tap on \"regular\" element.");
		
		final PointF offset;
		long duration = 200;
		int tapCount;
		// The duration is given in seconds and converted to milliseconds, so "1.5" becomes 1500.
		// When the option is missing or is not a number, parsing throws, and the default of 200 ms
		// stays in place.
		try {
			duration = (long) (Float.parseFloat(durStr) * 1000);
		}
		catch (Exception ex) {
		}

		// The offset must be exactly two comma-separated numbers, both non-zero, for example
		// "12,30". Anything else, including a parse error, leaves the offset null.
		if (offsetStr != null) {
			PointF offsetPoint = null;
			try {
				String[] vals = offsetStr.split(",");
				if (vals.length != 2) {
					offsetPoint = null;
				}
				else {
					offsetPoint = new PointF(Float.parseFloat(vals[0]), Float.parseFloat(vals[1]));
					if (offsetPoint.x == 0 || offsetPoint.y == 0) {
						offsetPoint = null;
					}
				}
			}
			catch (Exception ex) {
				TTLog.log("Offset parsing error (" + offsetStr + "), taking middle");
			}
			offset = offsetPoint;
		}
		else {
			offset = null;
		}

		// A missing or non-numeric tapCount becomes 1.
		if (tapCountStr != null) {
			try {
				tapCount = Integer.parseInt(tapCountStr);
			}
			catch (Exception ex) {
				TTLog.log("tapCount parsing error (" + tapCountStr + "), taking 1");
				tapCount = 1;
			}
		}
		else {
			tapCount = 1;
		}

        DisplayMetrics metrics = new DisplayMetrics();
		Rect rect = new Rect();
		Display display = TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		view.getWindowVisibleDisplayFrame(rect);
		float statusBarHeight = (float)rect.width() / (float)metrics.widthPixels;

		// The fallback climbs from the view towards an ancestor that is clickable or is a Button.
		// If on the way it meets a list or gallery parent, it performs an item click there and
		// returns. Otherwise it focuses and performClicks the view it stopped on.
		if(!TTToucher.tap(statusBarHeight, view, offset, duration, tapCount)) {
			// Fall back to a click on the nearest clickable ancestor or list/gallery item
			runOnMainThread(new Runnable() {
	             public void run() {
          	   		View curView = view;
	                 while(!curView.isClickable() && !(curView instanceof Button) && curView.getParent() instanceof View){
	                     if(curView.getParent() instanceof AbsListView){
	                         AbsListView curListView = (AbsListView) curView.getParent();
	                         // The adapter position is the first visible position plus the child
	                         // index: a first visible position of 10 and child index 2 gives
	                         // position 12.
	                         int position = curListView.getFirstVisiblePosition() + curListView.indexOfChild(curView);
	                         TTLog.log("  Tap on list view :" + curListView + " at position " + position);
                             curListView.requestFocus();
                             curListView.performItemClick(curView, position, curListView.getItemIdAtPosition(position));
                             TTAppActionStatus.setAppActionCompletionStatus(true);
	                         return;
	                     }
	                     else if(curView.getParent() instanceof Gallery){
	                         Gallery gallery = (Gallery)curView.getParent();
	                         int position = gallery.getPositionForView(curView);
	                         gallery.setSelection(position);
	                         gallery.performItemClick(curView, position, gallery.getItemIdAtPosition(position));
                             TTAppActionStatus.setAppActionCompletionStatus(true);
	                         return;
	                     }
	                     else{
                             curView = (View)curView.getParent();
                             TTLog.log("  Delegate tap to parent element :" + curView);
	                     }
	                 }
	                 curView.requestFocus();
					// setSoundEffectsEnabled is called only from API level 11, and turns off the
					// click sound for the synthetic performClick.
					if(TTDevice.getAPILevel() >= 11) {
						curView.setSoundEffectsEnabled(false);
					}
	                 curView.performClick();
	             }
	         });
		}
        TTAppActionStatus.setAppActionCompletionStatus(true);
    }
	
	public void type(String text) throws Exception {

	}
	
	/**
	 * Starts at the view's centre in parent coordinates and pans by the "dx,dy" offset given in
	 * toOffset.
	 */
	public void pan(String toOffset) throws Exception {
		
        int startX;
        int startY;
		
        startX = (view.getLeft() + view.getRight()) / 2;
        startY = (view.getBottom() + view.getTop()) / 2;
        
		String[] data = toOffset.split(",");

        MotionEvent[] events = MotionEventJson.createPan(startX, startY, Float.parseFloat(data[0]), Float.parseFloat(data[1]), pixelSpeed, gestureInterval);
        
		playMotionEvents(events);
	}

	/**
	 * Takes the third field of the first bracketed entry to be 0. It reads the centre point and
	 * the overall duration from the first entry, then parses each later entry as a gesture made of
	 * [x, y, action] points followed by that gesture's duration. All players are then run together
	 * through TTToucher around the centre, mapped to screen coordinates.
	 */
	public void multitouch(String gestures) throws Exception {
		
        TTLog.log("MTT: precision: " + gestures);
		
		// Trace for "[g,[[100,200,0],1.5],[[10,20,0],[30,40,1],0.2]]": the rewriting steps leave
		// "100,200,0],1.5]#[[10,20,0],[30,40,1],0.2]". This gives a centre of "100,200", a
		// duration of 1500 ms, and one gesture string, "[[10,20,0],[30,40,1],0.2]".
		gestures = gestures.trim().replaceAll(" ", "");
		int coordsStart = gestures.indexOf(',');
		String coords = gestures.substring(coordsStart+1);
			
		// Separate the single gestures with '#' and strip the outer brackets
		coords = ("[" + coords).replace("],[[", "]#[[");
		coords = coords.replace("[[[","");
		coords = coords.substring(0,coords.length() - 1);
		
		// The centre entry must end in ",0]," followed by the duration, and the first "]#[[" marks
		// where the duration ends. Input without these markers makes substring throw.
		int centerEnd = coords.indexOf(",0],");
		String centerStr = coords.substring(0, centerEnd);
		String durStr = coords.substring(centerEnd + 4, coords.indexOf("]#[["));
		int dur = (int) (Float.parseFloat(durStr) * 1000); 
			
		coords = coords.substring(coords.indexOf('#') + 1);
		int xEnd = centerStr.indexOf(',');
			
		PointF centerPoint = new PointF();
		centerPoint.x = Float.valueOf(centerStr.substring(0, xEnd));
		centerPoint.y = Float.valueOf(centerStr.substring(xEnd + 1));
			
		// Converts the centre, given relative to the view, into screen coordinates for the pointer
		// coordinates used by TTToucher.multitouch.
		float [] centerCoords = TTToucher.getLocationOnScreen(view, centerPoint);

		MotionEvent.PointerCoords center = new MotionEvent.PointerCoords();
		center.x = centerCoords[0];
		center.y = centerCoords[1];
		
		LinkedList<TTMultiTouchMotionEventPlayer> players = new LinkedList<TTMultiTouchMotionEventPlayer>();
		
		String[] gestureStrings = coords.split("#");
		
		for(String currentString : gestureStrings){			
			JsonParser parser = new JsonFactory().createParser(currentString);
			
			expectStartArray(parser);
			
			JsonToken nextToken = parser.nextToken();
			
			int gestureID = 0;
			List<PointerData> pointsData = new ArrayList<PointerData>();
			
			// Each inner array must hold exactly two numbers followed by an integer action;
			// anything else throws TouchTestDriverException. The loop ends at the first token that
			// is not an array, which is taken as the gesture's duration.
			while(nextToken == JsonToken.START_ARRAY){
				float curX = readFloat(parser);
				float curY = readFloat(parser);
				int curAction = readInt(parser);
				
				expectEndArray(parser);
				
				nextToken = parser.nextToken();
				
				// Points get consecutive ids in the order they appear: 0, 1, 2, and so on.
				pointsData.add(new PointerData(gestureID++, curAction, curX, curY));
			}
			
			// The trailing duration is in seconds, so 0.2 becomes 200 ms for both the snapshot and
			// its player.
			long duration = (long) (parser.getFloatValue() * 1000);

            MultiTouchSnapshot curGesture = new MultiTouchSnapshot(pointsData, getGestureType(pointsData),
                    findTouchStartIndex(pointsData),duration);
			
			players.add(new TTMultiTouchMotionEventPlayer(curGesture, duration));
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		Rect rect = new Rect();
		Display display = TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		view.getWindowVisibleDisplayFrame(rect);
		float statusBarHeight = (float)rect.width() / (float)metrics.widthPixels;

		long start = System.currentTimeMillis();
		TTToucher.multitouch(statusBarHeight, view, center, players, dur);
		TTLog.log("Playing back Multitouch gesture took " + (System.currentTimeMillis() - start) + " milliseconds");
	}

    /**
     * Returns 0 when the first point whose action is ACTION_DOWN or action code 3 has ACTION_DOWN,
     * 1 when it has action code 3, and 2 when no point has either.
     */
    private static int getGestureType(List<PointerData> pointsData){
        int gestureType = 2;
        for(PointerData pointData : pointsData){
            if(pointData.getAction() == MotionEvent.ACTION_DOWN){
                gestureType = 0;
                break;
            }
            else if(pointData.getAction() == 3){
                gestureType = 1;
				break;
		 }
	}
        return gestureType;
	}

    /**
     * Gives the index of the first point whose action is ACTION_DOWN or code 3. A single-point
     * list gives 0. When no point has either action, the loop runs to the list size and the
     * decrement gives the last index, so three points without such an action give 2.
     */
    private static int findTouchStartIndex(List<PointerData> pointsData){
        int touchStartIndex = 0;
        if(pointsData.size() == 1){
              return touchStartIndex;
        }
        for(touchStartIndex = 0; touchStartIndex < pointsData.size();  touchStartIndex++){
            if(pointsData.get(touchStartIndex).getAction() == MotionEvent.ACTION_DOWN ||
                    pointsData.get(touchStartIndex).getAction() == 3){
                 return touchStartIndex;
        }
        }
         --touchStartIndex;

         return touchStartIndex;
	}
        
	/**
	 * A summary starting with "[[[" takes the precision path, where initialPanPoint is an "x,y"
	 * offset and the summary is parsed into players for TTToucher.pan. Any other summary is
	 * decoded by MotionEventJson and played through playMotionEvents.
	 */
	public void pan(String initialPanPoint, String summaryJSON) throws Exception {
    	boolean basic = !summaryJSON.startsWith("[[[");
        if(basic){
            MotionEvent[] events = MotionEventJson.fromJson(summaryJSON, view);
            playMotionEvents(events);
        }
        else {
   		    String[] offsetArray = initialPanPoint.split(",");
   		    PointF offset = new PointF(Float.parseFloat(offsetArray[0]), Float.parseFloat(offsetArray[1]));
        	float scale = 1.0f;
        	
			LinkedList<TTMotionEventPlayer> players = parsePrecisionData(summaryJSON, scale);

            DisplayMetrics metrics = new DisplayMetrics();
			Rect rect = new Rect();
			Display display = TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			view.getWindowVisibleDisplayFrame(rect);
			float statusBarHeight = (float)rect.width() / (float)metrics.widthPixels;

            TTToucher.pan(statusBarHeight, view, offset, players);
        	
        }
	}
    
    /**
     * Reads x, y and a duration from each entry by skipping a fixed number of tokens, as the
     * inline comment says. Scale multiplies only the coordinates. The loop ends when the parser
     * runs out of tokens.
     */
    public static LinkedList<TTMotionEventPlayer> parsePrecisionData(String summaryJSON, float scale) throws Exception {
    	LinkedList<TTMotionEventPlayer> players = new LinkedList<TTMotionEventPlayer>();

		JsonParser parser = new JsonFactory().createParser(summaryJSON);
		parser.nextToken();
		parser.nextToken();
		// Each entry is read at fixed token positions: x and y, followed by a duration in seconds
		do
		{
			parser.nextToken();
			parser.nextToken();
			float X = parser.getFloatValue() * scale;
			parser.nextToken();
			float Y = parser.getFloatValue() * scale;
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();

			// Seconds become milliseconds, so 0.5 becomes a 500 ms player.
			float duration = parser.getFloatValue() * 1000;
			players.add(new TTMotionEventPlayer((long) duration, X, Y));

			parser.nextToken();
		} while (parser.nextToken() != null);
    	
    	return players;
    }

    /**
     * Scales below 1 run the stroke diagonally from the view's bottom-left corner to its top-right
     * corner. Other scales start from a 100-pixel square centred on the view: a centre of (150,
     * 200) gives start (100, 250) and end (200, 150). The coordinates are in the parent's space.
     */
    public void pinch(String scale) throws Exception {
        MotionEvent[] events;
        int xStart, yStart, xEnd, yEnd;
        if(Float.parseFloat(scale) < 1.0){
            xStart = view.getLeft();
            yStart = view.getBottom();
            xEnd = view.getRight();
            yEnd = view.getTop();
        }
        else{
            int centerX = (view.getLeft() + view.getRight()) / 2;
            int centerY = (view.getBottom() + view.getTop()) / 2;
            xStart = centerX - 50;
            yStart = centerY + 50;
            xEnd = centerX + 50;
            yEnd = centerY -50;
        }
        events = MotionEventJson.createPinch(xStart, yStart, xEnd, yEnd, Float.parseFloat(scale), pixelSpeed, gestureInterval);
        playMotionEvents(events);
	}

	public void pinch(String scale, String summaryJSON) throws Exception {
        // Both the scale argument here and the angle argument of the recorded rotate overload are
        // passed over; their events come entirely from the decoded summary.
        MotionEvent[] events = MotionEventJson.fromJson(summaryJSON, view);
        playMotionEvents(events);
	}

	public void rotate(float angle, String summaryJSON) throws Exception {
        MotionEvent[] events = MotionEventJson.fromJson(summaryJSON, view);
        playMotionEvents(events);
	}

	/**
	 * Rotates a point on a circle around the view's centre, and Math.cos and Math.sin take the
	 * rotation in radians. For a 200x100 view at left 0 and top 0: stroke 100, centre (100, 50),
	 * start point (145, 50) and radius 45. A rotation of pi/2 then ends the stroke at (100, 5).
	 */
	public void rotate(float rotation) throws Exception {
        TTLog.log("Playing back rotate(" + rotation + ")");
        
        int strokeWidth = Math.min(view.getRight() - view.getLeft(), view.getBottom() -view.getTop());
        float xCenter = (view.getRight() + view.getLeft()) / 2;
        float yCenter = (view.getBottom() + view.getTop()) / 2;
        
        float rightXBound = (xCenter + strokeWidth/2) - 5;
        float radius = rightXBound - xCenter; 
        
        Point C0 = new Point((int)xCenter, (int)yCenter);
        Point P0 = new Point((int)rightXBound, (int)yCenter);
        
        List <Point> rotatePoints = new ArrayList<Point>();
        Point P1 = new Point((int)(xCenter + radius * Math.cos(rotation)), (int)(yCenter - radius * Math.sin(rotation)));
        rotatePoints.add(P1);
        
        MotionEvent[] events = MotionEventJson.createStrokeThroughPoints(C0, P0, rotatePoints.toArray(new Point[rotatePoints.size()]));
        
        playMotionEvents(events);
	}
	
    /**
     * Dispatches each event to the current activity on the UI thread. Between events, it sleeps so
     * that each one is sent no earlier than its offset from the first event's time. While playback
     * runs, the completion status is false. An empty array leaves the status untouched.
     */
    protected void playMotionEvents(final MotionEvent [] events) throws Exception {
        if (events.length > 0) {
            TTAppActionStatus.setAppActionCompletionStatus(false);
            long initialStartedAt = SystemClock.uptimeMillis();
            long initialEventTime = events[0].getEventTime();

            for (int i = 0; i < events.length; i++) {
                final MotionEvent event = events[i];

                if (i > 0) {
                    // For example, the third event is due 40 ms after the first. If 25 ms have
                    // already passed since playback began, the loop sleeps 15 ms; if more than 40
                    // ms have passed, it does not sleep.
                    long desiredDelay = event.getEventTime() - initialEventTime;
                    long elapsedTime = SystemClock.uptimeMillis() - initialStartedAt;
                    long gap = desiredDelay > elapsedTime ? desiredDelay - elapsedTime : 0;

                    if (gap > 0) {
                        try {
                            TTLog.log("Sleeping for " + gap + " ms.");
                            Thread.sleep(gap);
                        } catch (InterruptedException e) {
                            TTLog.log("Interrupted while simulating delay between motion events.", e);
                        }
                    }
                }

                runOnMainThread(new Runnable() {

                    public void run() {

                        TTLog.log("Playing back MotionEvent: " + event);

                        // The event goes through the activity's dispatchTouchEvent, so normal
                        // touch routing decides which view receives it. Only ACTION_DOWN events
                        // are logged in detail, together with whether they went unhandled.
                        boolean nonhandled = !TTActivityManager.getInstance().getCurrentActivity().getActivity().dispatchTouchEvent(event);

                        if(event.getAction() == MotionEvent.ACTION_DOWN){

                            TTLog.log("Toucher: using context : " + TTActivityManager.getInstance().getCurrentActivity());
                            TTLog.log("Toucher: touch on " + view + "(" + getView().isInTouchMode() + " " + getView().isFocusableInTouchMode() + " " + getView().isShown() + " " + getView().isShown() + " " + getView().getVisibility() + ") at " + event.getRawX() + "," + event.getRawY());

                            if (nonhandled) {
                                TTLog.log("Toucher:   > non handled");
                            }
                        }
                    }
                });
            }
            // What the last event posted to the UI thread (a click, say) runs before playback ends.
            runOnMainThread(new Runnable() {
                public void run() {
                }
            });
            TTAppActionStatus.setAppActionCompletionStatus(true);
        }
    }

	/**
	 * Scrolls the view vertically on the UI thread and keeps its current horizontal scroll. An
	 * "x,y" offset uses only the y part, so "0,250" scrolls to y 250, and a single number is taken
	 * as y.
	 */
	public void scroll(final String offset) throws Exception {
		
        runOnMainThread(new Runnable() {
			public void run() {
                TTAppActionStatus.setAppActionCompletionStatus(false);
                String targetComponent = offset;
                	
                if (targetComponent != null && targetComponent.contains(",") && targetComponent.split(",").length == 2) {
                    targetComponent = targetComponent.split(",")[1];
                }
                                
                int scrollX = getView().getScrollX();
                int scrollY = (int) Float.parseFloat(targetComponent);
                
                getView().scrollTo(scrollX, scrollY);
                TTAppActionStatus.setAppActionCompletionStatus(true);
        	}
        });

	}
	
    public void scrollToVisible(String element, String direction) throws Exception {
        TTLog.debug("ScrollToVisible: no impl for " + getView().getClass());

    }
    
    public void setMapRegion(String data, String jsonString) throws Exception {

    }

    public void setSlider(String position) throws Exception {

    }

    public void setPicker(String amount) throws Exception {

    }

    public void setSwitch(String action) throws Exception {

    }
	
    /**
     * "RIGHT", in any letter case, swipes from 10 pixels inside the left edge to 10 pixels inside
     * the right edge. Every other direction swipes the opposite way. Both run along the vertical
     * middle, so a view spanning 0 to 300 swipes between x 10 and x 290.
     */
    public void swipe(String direction) throws Exception {
        TTLog.log("Playing back swipe(direction): swipe(" + direction + ")");

        MotionEvent[] events;
        int startX, startY, endX, endY;

        if("RIGHT".equalsIgnoreCase(direction)){
            startX = view.getLeft() + 10;
            startY = (view.getBottom() + view.getTop()) / 2;
            endX = view.getRight() - 10;
        }
        else{
            startX = view.getRight() - 10;
            startY = (view.getBottom() + view.getTop()) / 2;
            endX = view.getLeft() + 10;
        }
        endY = startY;

        events = MotionEventJson.createSwipe(startX, startY, endX, endY, pixelSpeed, gestureInterval);
        playMotionEvents(events);
    }

    public void swipe(String initialSwipePoint, String summaryJSON) throws Exception {
        TTLog.log("Playing back swipe(direction, precision)");

        MotionEvent[] events = MotionEventJson.fromJson(summaryJSON, view);
        playMotionEvents(events);
    }

    /**
     * Display pixels per page unit, the current activity's display density: 200 page units at a
     * density of 2.0 are 400 pixels.
     */
    public static float getScreenshotScaling() {
        return TTActivityManager.getInstance().getCurrentActivity().getActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * All UI-thread work in this class goes through TouchTestHelper.runOnUiThread.
     */
    protected void runOnMainThread(Runnable r) throws Exception {
    	
        TouchTestHelper.runOnUiThread(r);
    }
    
    /**
     * Asks the driver, on the UI thread, to call its cancel method for this view; a null view is
     * skipped.
     */
    protected void clearState() throws Exception {
        final TouchTestDriver instance = TouchTestDriver.getInstance();
        if (view != null) {
            runOnMainThread(new Runnable() {
                public void run() {
                    instance.callCancelMethod(view);
                }
            });
        }
    }
    
    /**
     * Posts the keyboard hide to the UI thread, then waits a fixed 400 ms on the calling thread,
     * giving the keyboard time to close before a tap. An interrupt during that wait is ignored.
     */
    protected void hideSoftKeyboard() throws Exception {
         final TouchTestDriver instance = TouchTestDriver.getInstance();
         if (view != null) {
             runOnMainThread(new Runnable() {
                 public void run() {
                     instance.hideSoftKeyboard(view);
                 }
             });

            try {
                Thread.sleep(400);
            } catch (InterruptedException e){
            }
         }
    }
    
    public boolean isMainWindowChild() {
        return mainWindowChild;
    }
    
    public boolean old_isAccessible(String locator, boolean mandatory){
        return getView().isEnabled();
        
    }
    
    public boolean isAccessible(String locator, boolean mandatory) {
        return isAccessibleFromRoot(null, locator, mandatory);
    }

    /**
     * After a fixed 500 ms wait, requires the basic visibility test to pass. It then hit-tests
     * interactive views at the view's window-space centre. The view is accessible when the hit
     * lands on it or on one of its descendants.
     */
    public boolean isAccessibleFromRoot(View root, String locator, boolean mandatory) {
        try {
            Thread.sleep(500);
        } catch (Exception e){
        }
        
        boolean result = isBasicVisibilityOk();
        
        TTLog.debug("isAccessible view is " + (result ? "" : "not") + " visible with performBasicVisibilityTest");
        
        if (result) {
            int[] xy = new int[2];
            getView().getLocationInWindow(xy);
            int hitX = xy[0] + getView().getMeasuredWidth() / 2;
            int hitY = xy[1] + getView().getMeasuredHeight() / 2;
            TTLog.log("isAccessible performing hit test at " + hitX + " " + hitY);
            
            View hitTestView = HitTest.getInstance().hitTestInteractive(TTActivityManager.getInstance().getCurrentActivity().getDecorView(), hitX, hitY);
            TTLog.log("isAccessible hitTestView is " + hitTestView);
            if (hitTestView == getView()) {
                TTLog.log("isAccessible hitTestView is the requested view: " + getView());
                result = true;
            } else if (hitTestView != null) {
                boolean foundOurView = false;
                // Climbs from the hit view through its View parents; reaching this view means the
                // touch would land inside it.
                while (foundOurView == false && hitTestView.getParent() != null && hitTestView.getParent() instanceof View) {
                    hitTestView = (View) hitTestView.getParent();
                    if (hitTestView == getView()) {
                        TTLog.log("isAccessible hitTestView is a parent of " + getView());
                        foundOurView = true;
                    }
                }
                result = foundOurView;
                // For a mandatory check that found no containment, the stricter isDisplayed test
                // decides the result.
                if (!result && mandatory){
                    result = isDisplayed();
                }
            } else {
                result = false;
            }
	}

        return result;
	}
    
    /**
     * Each JSON helper advances exactly one token and throws TouchTestDriverException when that
     * token is not the expected kind, so multitouch parsing stops at the first malformed value.
     */
    private static void expectStartArray(JsonParser parser) throws IOException {
        JsonToken token = parser.nextToken();
        if (token != JsonToken.START_ARRAY) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
        }
    }

    private static void expectEndArray(JsonParser parser) throws IOException {
        JsonToken token = parser.nextToken();
        if (token != JsonToken.END_ARRAY) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
        }
    }

    private static int readInt(JsonParser parser) throws IOException {
        JsonToken token = parser.nextToken();
        if (token == JsonToken.VALUE_NUMBER_INT) {
            return parser.getIntValue();
        }
        throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
    }

    private static long readLong(JsonParser parser) throws IOException {
        JsonToken token = parser.nextToken();
        if (token == JsonToken.VALUE_NUMBER_INT) {
            return parser.getLongValue();
        }
        throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
    }

    /**
     * Accepts integer tokens too, so a coordinate such as 10 reads as 10.0.
     */
    private static float readFloat(JsonParser parser) throws IOException {
        JsonToken token = parser.nextToken();
        if (token == JsonToken.VALUE_NUMBER_FLOAT) {
            return parser.getFloatValue();
        } else if (token == JsonToken.VALUE_NUMBER_INT) {
            return parser.getIntValue();
        }
        throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
    }
}
