/*
 * Drives a ScrollView for automation. scroll moves to an absolute vertical offset, and
 * scrollToVisible steps through the content a fixed, density-scaled distance at a time until the
 * located element is accessible. The step is 100dp, converted to pixels in the constructor using
 * the current activity's display density. Each search uses a short wait, and scrollToVisible
 * clears the shared completion flag at its start and sets it again in its finally block, whatever
 * the outcome.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;

public class TTNativeScrollViewElement extends TTNativeElement {
	/**
	 * Pixels per search step; the constructor replaces this 100.
	 */
	private float scrollStepPx=100.f;
	private final static int SCROLL_STEP_DP=100;
	
	public TTNativeScrollViewElement(ScrollView scrollView, boolean isOnMainWindow) {
		super(scrollView,isOnMainWindow);
		
		// Compute the amount we will scroll by when we ask the system to scroll
		// one increment for a scrollable view.  This is 100dp by default.
		//
		DisplayMetrics metrics = new DisplayMetrics();
		
		Activity activity=TTActivityManager.getInstance().getCurrentActivity().getActivity();
		WindowManager windowManager=activity.getWindowManager();
		Display display=windowManager.getDefaultDisplay();
		
		display.getMetrics(metrics);
		
		// A density of 2.0 gives a step of 200 pixels.
		scrollStepPx=metrics.density * SCROLL_STEP_DP;
	}
	
	@Override
	public void scroll(final String offset) throws Exception {
		runOnMainThread(new Runnable() {
			public void run() {	
				// Flag off running action
				//
				TTAppActionStatus.setAppActionCompletionStatus(false);
										
				// Scroll to the given vertical offset
				//
				((ScrollView)(getView())).smoothScrollTo(getView().getScrollX(),(int)Float.parseFloat(offset));
				
				// Flag on completion
				//
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}
		});
	}
	
	@Override
	public void scrollToVisible(String locatorToScrollTo, String direction) throws Exception {
		// A "{"-prefixed structured locator is reduced to its selector value.
		if(locatorToScrollTo.startsWith("{"))
			locatorToScrollTo=Locator.parse(locatorToScrollTo).getSelectorValue();
		
		final ScrollView scrollView=(ScrollView)getView();
		
		// If the element is already visible...
		boolean checkVisbility=false;
		
		try {
			TTAppActionStatus.setAppActionCompletionStatus(false);
			
			// Wait arguments of 1 and 1 keep this first search short before any scrolling.
			TTNativeElement childInList=TTAutomationTaskHandler.findElementWithWait(locatorToScrollTo,1,1,checkVisbility);
			verifyAccessible(childInList,locatorToScrollTo);
		} catch(TouchTestDriverException e) {
			if(e.getMessageID()=="TouchTestDriverException.ElementNotFound" || e.getMessageID()=="TouchTestDriverException.ElementNotVisible") {
				// Scroll to beginning of the list if necessary
				//
				if("scrollFromTop".equals(direction) || (direction==null)) {
					runOnMainThread(new Runnable() {
						public void run() {
							TTLog.log("Scrolling to top");
							scrollView.smoothScrollTo(0,0);
						}
					});
					direction="scrollDown";
				}

				scrollToElement(locatorToScrollTo,direction,0.f,true);
			} else {
				throw e;
			}
		} finally {
			// Runs on every exit, including a thrown exception, so this method leaves the flag set
			// to complete.
			TTAppActionStatus.setAppActionCompletionStatus(true);
		}
	}
	
	/**
	 * currentScrollY is a tracked target that grows by one step per recursion rather than being
	 * read from the view, and starts at 0 on the first call.
	 */
	private void scrollToElement(final String locatorToScrollTo, String direction, float currentScrollY, boolean checkVisibility) throws Exception {
		final ScrollView scrollView=(ScrollView)getView();
		
		TTNativeElement childInList=null;
		
		if(checkVisibility) {
			try {
				childInList=TTAutomationTaskHandler.findElementWithWait(locatorToScrollTo,1,1,false);
				verifyAccessible(childInList,locatorToScrollTo);
				if(childInList!=null)
					return;
			} catch(TouchTestDriverException e) {		
			}
		}
		
		float maxScrollValue=currentScrollY;
		
		// Down moves one step past currentScrollY, capped at the content height, so a step of 200
		// from 400 gives 600. Any other direction takes the view's actual scrollY less one step,
		// floored at 0.
		if("scrollDown".equals(direction))
			maxScrollValue=Math.min(scrollStepPx + currentScrollY,getScrollRange(scrollView));
		else
			maxScrollValue=Math.max(scrollView.getScrollY() - scrollStepPx,0);
		
		final int toItemPosition=(int)maxScrollValue;
		
		runOnMainThread(new Runnable() {
			public void run() {
				TTLog.log("Scrolling to:" + toItemPosition);
				scrollView.smoothScrollTo(0,toItemPosition);
			}
		});				
		
		try {
			childInList=TTAutomationTaskHandler.findElementWithWait(locatorToScrollTo,1,1,false);
			verifyAccessible(childInList,locatorToScrollTo);
		} catch(TouchTestDriverException e) {
			if(e.getMessageID()=="TouchTestDriverException.ElementNotFound" || e.getMessageID()=="TouchTestDriverException.ElementNotVisible") {
				// The search stops when the viewport's bottom, height plus the tracked offset,
				// reaches the content height while going down, or when scrollY is 0 while going
				// up; each case throws an exception naming the locator. Otherwise it recurses with
				// the offset advanced one step and no initial check.
				int scrollRange=getScrollRange(scrollView);

				// If we're scrolling down and we're already at the bottom
				//
				if("scrollDown".equals(direction) && scrollView.getHeight() + currentScrollY >= scrollRange) {
					throw new TouchTestDriverException("'" + locatorToScrollTo + "' not found using " + direction);
				// If we're scrolling up and we're already at the top
				} else if("scrollUp".equals(direction) && scrollView.getScrollY()==0) {
					throw new TouchTestDriverException("'" + locatorToScrollTo + "' not found using " + direction);
				}
			
				scrollToElement(locatorToScrollTo,direction,scrollStepPx+currentScrollY,false); 
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Uses the measured height of the first child when there is one, and falls back to the view's
	 * own height when it is empty.
	 */
	private int getScrollRange(ScrollView view) {
		int scrollRange=view.getHeight();

		if(view.getChildCount() > 0) {
			View contentView=view.getChildAt(0);
			scrollRange=contentView.getMeasuredHeight();
		}			
		
		return scrollRange;
	}
	
	/**
	 * An element that fails isAccessible with the second argument true is reported as not found,
	 * which both callers treat as a reason to keep scrolling.
	 */
	private void verifyAccessible(TTNativeElement element, String locatorToScrollTo) throws Exception {
		if(element.isAccessible(locatorToScrollTo,true)==false)
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
	}
}
