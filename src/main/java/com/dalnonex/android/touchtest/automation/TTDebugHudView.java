/*
 * Marks a point over a WebView with a translucent red 20-pixel square when TTLog.s_debugHud is
 * set. show keeps one HUD per WebView in a static map: it creates and adds the HUD on first use
 * and only moves its square on later calls. Detaching the HUD removes its map entry, so the next
 * show builds a new one.
 */
package com.dalnonex.android.touchtest.automation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.dalnonex.android.touchtest.TTLog;

import java.util.HashMap;
import java.util.Map;

/**
 * HUD view for debugging.
 *
 */
public class TTDebugHudView extends View {

	private static Map<WebView, TTDebugHudView> hudViews = new HashMap<WebView, TTDebugHudView>();


	/**
	 * Show HUD view.
	 * 
	 * @param context
	 * @param position
	 * @param webView
	 */
	public static void show(Context context, PointF position, WebView webView) {
		TTDebugHudView view = hudViews.get(webView);

		if (view == null) {
			view = new TTDebugHudView(context);

			// The HUD covers the WebView from its top-left corner at the WebView's size at
			// creation; later show calls do not resize it.
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(webView.getWidth(), webView.getHeight(), 0, 0));
			webView.addView(view);
			hudViews.put(webView, view);
		}

		view.updateHudBounds(position);
		view.hostWebView = webView;
	}


	private Paint paint;
	private Rect hudBounds;
	private WebView hostWebView;

	
	/**
	 * Create HUD view.
	 * 
	 * @param context
	 */
	private TTDebugHudView(Context context) {
		super(context);

		setBackgroundColor(Color.TRANSPARENT);

		if (TTLog.s_debugHud) {
			paint = new Paint();
			if (TTLog.s_debugHud) {
				paint.setColor(Color.RED);	
				paint.setAlpha(90);
			} else {
				paint.setAlpha(0);
			}
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves every touch unconsumed, so the overlay does not take input meant
		// for the WebView.
		return false;
	}


	/**
	 * Update HUD bounds for the given absolute coordinates.
	 * 
	 * @param point
	 */
	private void updateHudBounds(PointF point) {
		if (TTLog.s_debugHud) {
			Rect prevHudBounds = hudBounds;
			// Example: point (100.7, 50.2) gives Rect(90, 40, 110, 60). The previous rectangle is
			// invalidated too, so the old square is erased when the HUD is redrawn.
			hudBounds = new Rect((int)point.x - 10, (int)point.y - 10, (int)point.x + 10, (int)point.y + 10);
			invalidate(hudBounds);
			if (prevHudBounds != null) {
				invalidate(prevHudBounds);
			}
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		if (TTLog.s_debugHud) {
			canvas.drawRect(hudBounds, paint);
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		hudViews.remove(hostWebView);
		super.onDetachedFromWindow();
	}
}
