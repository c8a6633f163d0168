/*
 * Gives an AbsListView a scroll listener bound to that view; both callback bodies are empty, so
 * this class only supplies the hook points.
 */
package com.dalnonex.android.touchtest.recording.listener.widget.AbsListView;

import android.widget.AbsListView;

import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

public class TTOnScrollListener extends TTAbstractListener implements AbsListView.OnScrollListener {

	public TTOnScrollListener(AbsListView scrollView) {
		// The base constructor receives the watched view; this class keeps no state of its own.
		super(scrollView);
	}
	
	// Recorded by the ViewRecorderRecipe after-advice.
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	// Recorded by the ViewRecorderRecipe after-advice.
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
}
