/*
 * Drives a list-based element for automation. scroll shifts the list by a pixel offset read from a
 * string, and scrollToVisible pages through the list until a located element sits inside it. Work
 * that touches the view goes through runOnMainThread. Each action clears the shared
 * TTAppActionStatus completion flag before it starts and sets it again when done, so for the
 * delayed scroll the flag stays false until the smooth scroll's duration has passed. Membership is
 * checked by walking the located view's parents up to this list, and a not-found result drives
 * further paging in the chosen direction.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.os.Build;
import android.view.View;
import android.widget.AbsListView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;

public class TTNativeListViewElement extends TTNativeElement {
	protected TTNativeListViewElement(AbsListView view, boolean isOnMainWindow) {
		super(view,isOnMainWindow);
	}

	@Override
	public void scroll(final String offset) throws Exception {
		// Cleared before posting, so the flag reads incomplete for the whole 500ms delay and for
		// the scroll that follows.
		TTAppActionStatus.setAppActionCompletionStatus(false);
		
		runOnMainThread(new Runnable() {
			public void run() {
				// The scroll is deferred by 500ms after reaching the main thread; the delay is the
				// last argument of this call.
				getView().postDelayed(new Runnable() {
					public void run() {
						// Scroll by the amount given; the scroll duration is the
						// scroll amount, but at least 500ms
						//
						String value=offset;
						// An offset given as a pair such as "0,300" keeps only its second part,
						// 300; any other form is parsed whole.
						if(value != null && value.contains(",") && value.split(",").length==2)
							value=value.split(",")[1];
						// Fractions are truncated toward zero, so "0.9" yields 0 and takes the
						// no-scroll branch.
						int scrollSpeed=(int)Float.parseFloat(value);
						if(scrollSpeed != 0) {
							// Duration equals the distance in milliseconds with a 500ms floor: 120
							// gives 500ms and -900 gives 900ms.
							int scrollDuration=Math.max(500,Math.abs(scrollSpeed));
					
							((AbsListView)(getView())).smoothScrollBy(scrollSpeed,scrollDuration);
							
							final View viewFinal=getView();
							
							// Completion is reported only after the same duration the smooth
							// scroll was given, because smoothScrollBy returns before the
							// animation ends.
							viewFinal.postDelayed(new Runnable() {
								public void run() {
									// Now, the action is asynchronous, so let's
									// tell the framework of our completion status
									//
									TTAppActionStatus.setAppActionCompletionStatus(true);
								}
							},scrollDuration);						
						} else {
							// Since there was nothing to do, the completion status
							// is immediate
							//
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
					}
				},500);
			}
		});
	}
	
	@Override
	public void scrollToVisible(String locatorToScrollTo, String direction) throws Exception {
		// A locator given as a "{"-prefixed structured string is reduced to its selector value
		// before searching.
		if(locatorToScrollTo.startsWith("{"))
			locatorToScrollTo=Locator.parse(locatorToScrollTo).getSelectorValue();
		
		final AbsListView scrollView=(AbsListView)getView();
		
		// If the element is already visible...
		boolean checkVisbility=false;
		
		TTNativeElement childInList=null;

		try {
			// A search with no wait and no visibility check; if the element is found and lies
			// inside this list, the method returns without scrolling.
			childInList=TTAutomationTaskHandler.findElementWithoutWait(locatorToScrollTo, checkVisbility);
			verifyElementInList(childInList);
		} catch(TouchTestDriverException e) {
			// Only not-found and not-visible failures start paging; any other driver exception is
			// rethrown unchanged.
			if(e.getMessageID()=="TouchTestDriverException.ElementNotFound" || e.getMessageID()=="TouchTestDriverException.ElementNotVisible") {
				// Scroll to beginning of the list if necessary
				//
				if("scrollFromTop".equals(direction) || (direction==null || direction.isEmpty())) {
					runOnMainThread(new Runnable() {
						public void run() {
							TTLog.log("Scrolling to top");
							TTAppActionStatus.setAppActionCompletionStatus(false);
							// setSelection jumps at once, and smoothScrollToPosition then targets
							// the same position.
							scrollView.setSelection(0);
							scrollView.smoothScrollToPosition(0);
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
					});
					direction="scrollDown";
				}
				
				scrollToElement(locatorToScrollTo,direction,true);
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Pages one screenful at a time toward direction, recursing until the element lies inside this
	 * list or an end of the list is reached in that direction. checkVisibility only controls a
	 * search before the first page; recursive calls pass false because the search after each page
	 * has already run.
	 */
	private void scrollToElement(final String locatorToScrollTo, String direction, boolean checkVisibility) throws Exception {
		final AbsListView scrollView=(AbsListView)getView();

		TTNativeElement childInList=null;
		
		if(checkVisibility) {
			try {
				childInList=TTAutomationTaskHandler.findElementWithoutWait(locatorToScrollTo,false);
				verifyElementInList(childInList);
				if(childInList!=null)
					return;
			} catch(TouchTestDriverException e) {		
			}
		}
		
		int toItemPositionCalculated=0;
		
		// Down targets the item just past the visible window, capped at the last index: first
		// visible 10 with 8 children on a 50-item list gives 18. Any other direction moves back
		// one window, floored at 0: 10 minus 8 gives 2.
		if("scrollDown".equals(direction))
			toItemPositionCalculated=Math.min(scrollView.getFirstVisiblePosition()+scrollView.getChildCount(),scrollView.getCount()-1);
		else
			toItemPositionCalculated=Math.max(scrollView.getFirstVisiblePosition()-scrollView.getChildCount(),0);
		
		final int toItemPosition=toItemPositionCalculated;
		
		runOnMainThread(new Runnable() {
			public void run() {
				// Above API level 8 the list jumps to the position and then smooth-scrolls to it;
				// otherwise it scrolls by the height of the child at that index.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					TTLog.log("Scrolling to:" + toItemPosition);
					TTAppActionStatus.setAppActionCompletionStatus(false);
					scrollView.setSelection(toItemPosition);
					scrollView.smoothScrollToPosition(toItemPosition);
					TTAppActionStatus.setAppActionCompletionStatus(true);
				} else {
					int lastItemYPosition=scrollView.getChildAt(toItemPosition).getHeight();
					scrollView.smoothScrollBy(lastItemYPosition,1);
				}
			}
		});
		
		try {
			childInList=TTAutomationTaskHandler.findElementWithoutWait(locatorToScrollTo, false);
			verifyElementInList(childInList);
		} catch(TouchTestDriverException e) {
			// Scrolling down with the visible window reaching the item count, or up with the first
			// visible item at 0, ends the search with an exception naming the locator; otherwise
			// the list pages again.
			if(e.getMessageID()=="TouchTestDriverException.ElementNotFound") {
				if("scrollDown".equals(direction) && scrollView.getFirstVisiblePosition()+scrollView.getChildCount() >= scrollView.getCount()) {
					throw new TouchTestDriverException("'" + locatorToScrollTo + "' not found using " + direction);
				} else if("scrollUp".equals(direction) && scrollView.getFirstVisiblePosition()==0) {
					throw new TouchTestDriverException("'" + locatorToScrollTo + "' not found using " + direction);
				}
			
				scrollToElement(locatorToScrollTo,direction,false);
			} else if(e.getMessageID()=="TouchTestDriverException.ElementNotVisible") {
				// The element is in the list but not visible; nothing more to do
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Climbs parents from the child's view until reaching the one whose parent is this list, which
	 * is the row holding the element. It fails as not found if the climb leaves the view hierarchy
	 * or the list reports no position for that row.
	 */
	private void verifyElementInList(TTNativeElement child) throws Exception {
		AbsListView view=(AbsListView)getView();

		View ourChild=child.getView();
		
		while(ourChild != null && ourChild.getParent() != view) {
			if(ourChild.getParent() instanceof View)
				ourChild=(View)(ourChild.getParent());
			else
				ourChild=null;
		}
		
		if(ourChild==null || view.getPositionForView(ourChild)==AbsListView.INVALID_POSITION)
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
	}
}
