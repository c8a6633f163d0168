/*
 * Hooks Android widget and window calls so the recorder stays attached to views as they appear.
 * Adapter changes on grid and list views, and each ViewGroup.addView while recording, trigger
 * listener injection through TTRecorder. Scroll-listener callbacks become scroll begin and end
 * notifications and row-height updates for TTAbsListViewRecorderHelper. WindowManager.addView
 * hands its layout params to TTSubWindowViewHelper, and Button.setOnClickListener passes the
 * button and listener to TTButtonOnClickListenerHelper. Each pointcut excludes this aspect's own
 * code, and the window and button pointcuts exclude the whole touchtest package.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.dalnonex.android.touchtest.TTSubWindowViewHelper;
import com.dalnonex.android.touchtest.recording.TTAbsListViewRecorderHelper;
import com.dalnonex.android.touchtest.recording.TTButtonOnClickListenerHelper;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ViewRecorderRecipe {
	@Pointcut("(call(* android.widget.GridView.setAdapter(..)) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
	void GridView_setAdapter() {
	}

	@After("GridView_setAdapter()")
	public void afterGridViewSetAdapter(final JoinPoint p_oJoinPoint) {
		System.out.println("after GridView_setAdapter");
		final GridView oGridView = (GridView) p_oJoinPoint.getTarget();

		TTRecorder.getInstance().injectListeners(oGridView);
	}

	@Pointcut("(call(* android.widget.ListView.setAdapter(..)) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
	void ListView_setAdapter() {
	}

	@After("ListView_setAdapter()")
	public void afterListViewSetAdapter(final JoinPoint p_oJoinPoint) {
		System.out.println("after ListView_setAdapter");
		final ListView oListView = (ListView) p_oJoinPoint.getTarget();

		TTRecorder.getInstance().injectListeners(oListView);
	}

	/**
	 * Execution matches the body of any OnScrollListener implementation in woven code; args
	 * restricts matching to the (AbsListView, int) signature.
	 */
	@Pointcut("(execution(* android.widget.AbsListView$OnScrollListener.onScrollStateChanged(..)) && (args(android.widget.AbsListView, int) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)))")
	void OnScrollListener_onScrollStateChanged() {
	}

	@After("(OnScrollListener_onScrollStateChanged() && args(android.widget.AbsListView, int))")
	public void afterOnScrollStateChanged(final JoinPoint p_oJoinPoint) {
		final Object rgoArgs[] = p_oJoinPoint.getArgs();
		final AbsListView oAbsListView = (AbsListView) rgoArgs[0];

		// see AbsListView$OnScrollListener for possible scrollstates
		final int nScrollState = (Integer) rgoArgs[1];

		// 0 and 1 are SCROLL_STATE_IDLE and SCROLL_STATE_TOUCH_SCROLL. State 2, a fling, matches
		// neither branch and is ignored.
		if (nScrollState == 0) {
			// we think we have stopped scrolling
			TTAbsListViewRecorderHelper.scrollEnded(oAbsListView);
		} else if (nScrollState == 1) {
			// we think we have started scrolling
			TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
			// A touch scroll first invalidates the gesture recorder's precision recording and then
			// tells the list helper a scroll began.
			TTAbsListViewRecorderHelper.scrollBegan(oAbsListView);
		}
	}

	@Pointcut("(execution(* android.widget.AbsListView$OnScrollListener.onScroll(..)) && (args(android.widget.AbsListView, int, int, int) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe)))")
	void OnScrollListener_onScroll() {
	}

	@After("(OnScrollListener_onScroll() && args(android.widget.AbsListView, int, int, int))")
	public void afterOnScroll(final JoinPoint p_oJoinPoint) {
		final Object rgoArgs[] = p_oJoinPoint.getArgs();
		final AbsListView oAbsListView = (AbsListView) rgoArgs[0];
		// The three counts are unboxed and forwarded unchanged; for example, rows 10 to 14 visible
		// out of 50 gives (10, 5, 50).
		final int firstVisibleItem = (Integer) rgoArgs[1];
		final int visibleItemCount = (Integer) rgoArgs[2];
		final int totalItemCount = (Integer) rgoArgs[3];

		TTAbsListViewRecorderHelper.buildRowHeight(oAbsListView, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Pointcut("(execution(* android.view.ViewGroup.addView(..)) && !within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe))")
	void ViewGroup_addView() {
	}

	@Before("ViewGroup_addView()")
	public void beforeViewGroupAddView(final JoinPoint p_oJoinPoint) {
		if (TTRecorder.isRecording()) {
			final View oView = (View) p_oJoinPoint.getArgs()[0];

			TTRecorder.getInstance().injectAppropriateListeners(oView);
		}
	}

	/**
	 * Matching both execution and call catches woven implementations as well as calls from woven
	 * code into the framework. Excluding the touchtest package means addView calls made from
	 * touchtest code never re-enter this advice.
	 */
	@Pointcut("((execution(* android.view.WindowManager.addView(..)) || call(* android.view.WindowManager.addView(..))) && (!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe) && !within(com.dalnonex.android.touchtest..*)))")
	void WindowManager_addView() {
	}

	@After("WindowManager_addView()")
	public void afterWindowManagerAddView(final JoinPoint p_oJoinPoint) {
		final Object rgoArgs[] = p_oJoinPoint.getArgs();
		// args[1] is the layout-params argument of addView(View, LayoutParams), narrowed here to
		// WindowManager.LayoutParams.
		final WindowManager.LayoutParams oLayoutParams = (WindowManager.LayoutParams) rgoArgs[1];
		final WindowManager oWindowManager = (WindowManager) p_oJoinPoint.getTarget();

		TTSubWindowViewHelper.setUpSpecialSubWindowIfNecessary(oLayoutParams, oWindowManager);
	}

	/**
	 * As with WindowManager, both call sites and executions are matched, and anything inside the
	 * touchtest package is excluded.
	 */
	@Pointcut("((execution(* android.widget.Button.setOnClickListener(..)) || call(* android.widget.Button.setOnClickListener(..))) && (!within(com.dalnonex.android.touchtest.aspects.ViewRecorderRecipe) && !within(com.dalnonex.android.touchtest..*)))")
	void Button_setOnClickListener() {
	}

	@After("Button_setOnClickListener()")
	public void afterButtonSetOnClickListener(final JoinPoint p_oJoinPoint) {
		final Object rgoArgs[] = p_oJoinPoint.getArgs();
		final Button oButton = (Button) p_oJoinPoint.getTarget();
		final View.OnClickListener oListener = (View.OnClickListener) rgoArgs[0];

		// Runs after the listener is set, so the helper receives the button and the listener just
		// installed; a null listener is passed through as it is.
		TTButtonOnClickListenerHelper.wrapOnClickListener(oButton, oListener);
	}
}
