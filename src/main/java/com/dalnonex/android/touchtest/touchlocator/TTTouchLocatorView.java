/*
 * Draws a full-screen, translucent overlay window above the current activity so a user can touch a
 * view and have it highlighted and described. Each touch is turned into display coordinates and
 * passed to TTTouchLocator.findFirstViewAt with a filter. A native hit gets a highlight and
 * popover; a WebView hit in web-capable modes instead runs a JavaScript query, and the box and
 * locators it returns are shown. The path fields built by updateHighlight, updateDimMask and
 * updateStatusBarPaths are shared state that onDraw paints, so updates are followed by an
 * invalidate call. Showing the overlay locks the activity's orientation, and hiding it restores
 * the saved value.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator.TouchTestLocatorMode;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorFrameControl.TTRect;
import com.dalnonex.android.utils.TTUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own touch, click and key listener, and treats touch and key events as handled, so
 * they do not reach the app beneath while the overlay is shown.
 */
public class TTTouchLocatorView extends RelativeLayout implements View.OnTouchListener,
		View.OnClickListener, View.OnKeyListener
{
	/**
	 * Set when a DOWN lands inside the popover; while set, every event up to the next ACTION_UP is
	 * returned as handled without hit-testing.
	 */
	boolean touchInProgress;
	/**
	 * Display size minus view size, added to view-local touch coordinates to get display
	 * coordinates; -1 means not yet computed.
	 */
	private float offsetX = -1;
	private float offsetY = -1;
	/**
	 * Created lazily on the first touch that gets past the early returns in onTouch.
	 */
	private TTTouchLocatorPopover popover;
	/**
	 * Last view found under a touch; compared with the new hit so a native view is only
	 * re-highlighted when it changes, and cleared when the overlay is hidden.
	 */
	private View hitView;
	private TTCurrentActivity currentActivity;
	/**
	 * Orientation requested before the overlay locked it; restored when visibility is set to
	 * INVISIBLE.
	 */
	private int savedOrientation;

	public TTTouchLocatorView(TTCurrentActivity currentActivity) {
		super(currentActivity.getActivity());
		this.currentActivity = currentActivity;
		// Captured here and again whenever visibility is set to a value other than INVISIBLE.
		savedOrientation = this.currentActivity.getActivity().getRequestedOrientation();
		
		highlightPaint = new Paint();
		highlightPaint.setDither(true);
		highlightPaint.setAntiAlias(true);
		highlightPaint.setColor(TTTouchLocatorPopover.selectedColor);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeJoin(Paint.Join.ROUND);
		highlightPaint.setStrokeCap(Paint.Cap.ROUND);
		// The highlight stroke is as wide as the popover's content padding.
		highlightPaint.setStrokeWidth(TTTouchLocatorPopover.contentPadding);
		
		outlinePaint = new Paint();
		outlinePaint.setDither(true);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		outlinePaint.setStrokeCap(Paint.Cap.ROUND);
		outlinePaint.setStrokeWidth(1);
		
		maskPaint = new Paint();
		maskPaint.setDither(true);
		maskPaint.setAntiAlias(true);
		maskPaint.setStyle(Paint.Style.FILL);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
		// Adds the overlay as its own transparent, full-screen window that keeps the screen on; it
		// stays attached from construction until removeView in onTouch.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.format = PixelFormat.TRANSPARENT;
		params.height = LayoutParams.FILL_PARENT;
		params.width = LayoutParams.FILL_PARENT;
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		WindowManager windowManager = (WindowManager) this.getContext()
		.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(this, params);
		
		this.setOnClickListener(this);
		this.setOnKeyListener(this);
		this.setOnTouchListener(this);
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		// ACTION_UP only clears the popover flag and never triggers a hit test.
		if(event.getAction() == MotionEvent.ACTION_UP){
			// finish touch
			touchInProgress = false;
			return true;
		}

		if(touchInProgress){
			// we are in the middle of a touch, more touches are being sent to us but ignore
			// them since they are the result of the popover events
			return true;
		}

		// Compute the offset of this window relative to the display
		if((offsetX == -1 || offsetX == -1) && this.getContext() instanceof Activity){
			// Only the first qualifying touch computes the offsets, e.g. a 1080x1920 display with
			// a 1080x1845 overlay gives offsetX 0 and offsetY 75.
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			offsetX = metrics.widthPixels - this.getWidth();
			offsetY = metrics.heightPixels - this.getHeight();
		}

		if (popover == null)
		{
			popover = new TTTouchLocatorPopover(this, this.getContext());
		}
		
		// A DOWN inside the popover content is left unconsumed by this listener and marks the
		// touch as in progress, so the MOVE and UP events that follow skip hit-testing.
		if(event.getAction() == MotionEvent.ACTION_DOWN && popover != null){
			// if we touched inside the controller popover, then bypass 
			if(TTTouchLocator.pointInside(event.getX()+offsetX, event.getY()+offsetY, popover.getContentView())){
				// let the controls pass the event to its children
				touchInProgress = true;
				return false;
			}
		}
		
		// hitView is read, replaced and used under the view's own lock.
		synchronized (this)
		{
			View previousHitView = hitView;
			hitView = TTTouchLocator.findFirstViewAt(event.getX() + offsetX, event.getY() + offsetY,
					new TTTouchLocatorCondition(){
						// Filter for the hit test: rejects views not shown, with zero alpha, or
						// (for a ViewGroup other than a WebView) whose background color lookup
						// yields -2; in the two web screenshot modes only WebViews pass. A failed
						// alpha or color lookup is logged and leaves the verdict unchanged.
						public boolean accept(View view) {
							boolean rv = true;
							
							if( TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorOutputWebScreenshotMode || 
									TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode )
								rv = ( view instanceof WebView );
								
							if( rv )
							{
								// lets check for alpha 0 things, if it is alpha 0, mark it as not accessible
								try
								{
									rv = ( TTUtils.getAlpha(view) != 0.0f );
								}
								catch(Exception e)
								{
									TTLog.logInfo("Cannot get alpha of " + view , e);
								}
							}
							
							if (view instanceof ViewGroup && !(view instanceof WebView))
							{
								// container views also need a usable background color
								try
								{
									if(rv)
										rv = ( TTUtils.getAndroidBackgroundColor(view) != -2 );
								}
								catch (Exception e)
								{
									TTLog.logInfo("Cannot get background color of " + view , e);
								}
							}
							
							// lets check for visibility, if views aren't visible e.g. not setVisible then it neither accessible nor worthy
							if( !view.isShown() || !rv  ){
								return false;
							}

							else
								return true;
						}
					});
			if(hitView != null)
			{
				// Check if this is a web view
				TTLog.log("isAccessible hittest is " + hitView);
				TTLog.log("isAccessible hittest isShown " + hitView.isShown());
				TTLog.log("isAccessible hittest isOpaque " + hitView.isOpaque());
				TTLog.log("isAccessible hittest getVisibility " + hitView.getVisibility());
				TTLog.log("isAccessible hittest getBackground " + hitView.getBackground());
				// Diagnostic only; a failing color lookup is ignored here.
				try {
					TTLog.log("isAccessible hittest TTUtils.getAndroidBackgroundColor(view) " + TTUtils.getAndroidBackgroundColor(hitView));
				} catch (Exception e) {
				}
				
				// WebViews take the JavaScript path in every mode except the two plain screenshot
				// modes, where they fall to the native branch below.
				if (hitView instanceof WebView &&
					TTTouchLocator.getMode() != TouchTestLocatorMode.TouchTestLocatorOutputScreenshotMode && 
					TTTouchLocator.getMode() != TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode)
				{
						// Unlike the native branch, this runs on every touch, even when the hit
						// view has not changed.
						WebView webView = (WebView) hitView;
						
						// Get scale
						float scale = webView.getScale();
						
						// Adapt x,y to web view
						int[] location = new int[2];
						hitView.getLocationOnScreen(location);
						
						// Touch point relative to the WebView's top-left corner, in screen pixels.
						float x=event.getX()+offsetX-location[0];
						float y=event.getY()+offsetY-location[1];
						
						// Get the decor view
						Rect rect = new Rect();
						this.currentActivity.getDecorView().getWindowVisibleDisplayFrame(rect);

						// Ask the page for the element under the point
						TTAUTJavaScriptEvaluator jsEvaluator = TTAUTJavaScriptEvaluator.getInstance();
						// Divides by the WebView scale to get page coordinates, e.g. x 300 at
						// scale 2.0 is sent as 150; a null or empty result leaves the highlight
						// and popover untouched.
						String locatorResult = jsEvaluator.execute( webView, "javascript:window.TouchTestLocator.inspectWithPoint(" + x / scale + ", " + y / scale + ");" ); 
						if(locatorResult != null && locatorResult.length() > 0)
						{
							try {
								List<Exception> errors = new ArrayList<Exception>();
								JSONObject jobj = new JSONObject(new JSONTokener(locatorResult));
								Locator actionLocator = Locator.parse(jobj.getJSONObject("locators").toString());
								// Maps the returned page box back to screen pixels: page x 40 at
								// scale 2.0 with the WebView at screen x 100 gives xVal 180. The
								// highlight takes overlay coordinates, so the offsets are
								// subtracted again, while the popover gets screen values plus the
								// offsets.
								float xVal = (float)(jobj.getDouble("x")*scale) + location[0];
								float yVal = (float)(jobj.getDouble("y")*scale) + location[1];
								float hVal = (float)(jobj.getDouble("h")*scale);
								float wVal = (float)(jobj.getDouble("w")*scale);
								// updateHighlight takes height before width.
								updateHighlight(xVal - offsetX, yVal - offsetY, hVal, wVal);
								popover.showHybridTouchedView(hitView, offsetX, offsetY, xVal, yVal, hVal, wVal, actionLocator, jobj.getString("tagName"), 
										event, this.currentActivity.getDecorView());
								view.invalidate();

								// In the validation modes the frame control is set up with the
								// returned box.
								if( TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode || 
										TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode )
								{
									TTTouchLocatorFrameControl.init(this, new TTRect(xVal, yVal, wVal, hVal));
								}
							} catch (Exception e) {
								// A malformed result or a missing key is logged and the touch
								// still counts as handled.
								TTLog.log("Caught Exception: ", e);
							}
							
							
						}
						
				}
			    // Native view: highlight it if it changed
				else if(previousHitView != hitView)
				{
					// Native hit: converts the view's screen position to overlay coordinates, then
					// highlights the view's full width and height.
					int[] location = new int[2];
					hitView.getLocationOnScreen(location);
	
					location[0] -= offsetX;
					location[1] -= offsetY;
	
					updateHighlightAt(location);
					popover.showTouchedView(hitView, offsetX, offsetY, event, this.currentActivity.getDecorView());
					view.invalidate();
					
					// In the validation modes the frame control is set up around the hit view
					// itself.
					if( TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode ||
							TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode )
					{
						TTTouchLocatorFrameControl.init(this, hitView);
					}
				}

			}

			else
			{
				
				// If there is no hitview but we're using a web locator, display a toast
				if(TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorOutputWebScreenshotMode || 
						TTTouchLocator.getMode() == TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode)
				{
					// In web screenshot modes a miss only shows a message; the overlay stays up.
					Toast toast = Toast.makeText(getContext(), "TouchTest: You asked for a web element but there is no webview found here", Toast.LENGTH_LONG);
					toast.show();
				}
				else{
				
					// Otherwise a miss ends locating: the highlight is cleared, the mask covers
					// the whole view, the popover is dismissed and the overlay window is removed.
					viewHighlight = null;
					updateDimMask();
					view.invalidate();
					
					popover.dismiss();
					try
					{
						// removeView throws IllegalArgumentException when the view is not attached
						// to this window manager; that is logged and swallowed.
						WindowManager windowManager = (WindowManager) this.getContext()
						.getSystemService(Context.WINDOW_SERVICE);
						windowManager.removeView(this);
					}
					catch (IllegalArgumentException e)
					{
						TTLog.debug(this + ": " + e.getMessage());
					}
				}
			}
		}

		// Every path that reaches here treats the event as handled.
		return true;
	}
 
	/**
	 * Repositions the highlight and popover around a frame given relative to the locator's root
	 * view, adding that root view's screen position; the popover gets zero offsets because the
	 * coordinates are already shifted. A null frame highlights the whole overlay and dismisses the
	 * popover.
	 */
	public void updateWithFrame(TTRect currentFrame){
		// update the highlight and the popover
		if(currentFrame != null){
			int[] location = new int[2];
			TTTouchLocator.getTouchLocatorActions().getRootView().getLocationOnScreen(location);
			updateHighlight(currentFrame.left+location[0], currentFrame.top+location[1], currentFrame.height, currentFrame.width);
			// The locator has a single "frame" entry built from the frame's string form, selected,
			// labelled Custom, with no triggering event.
			popover.showHybridTouchedView(hitView, 0, 0, currentFrame.left+location[0], currentFrame.top+location[1], currentFrame.height, currentFrame.width, 
					Locator.parse("{\"locators\":{\"frame\":\"" + currentFrame.toString() + "\"},\"selected\":\"frame\"}"), "Custom", 
					null, this.currentActivity.getDecorView());
			invalidate();
		}
		else{
			// With the whole overlay as the box, the mask's hole is the overlay inset by 2.5 px.
			updateHighlight(0, 0, this.getHeight(), this.getWidth());
			popover.dismiss();
			invalidate();
		}
	}

	private Paint highlightPaint;
	private Paint outlinePaint;
	private Paint maskPaint;

	/**
	 * Rounded frame around the area below the status bar, built once on the first draw.
	 */
	private Path statusBarHighlight;
	private Path statusBarInner;
	private Path statusBarOutline;

	/**
	 * Rounded frames around the current hit; a null viewHighlight means nothing is highlighted.
	 */
	private Path viewHighlight;
	private Path viewInner;
	private Path viewOutline;

	/**
	 * Translucent black area painted by onDraw: either the whole view, or the whole view with a
	 * hole around the hit.
	 */
	private Path dimMask;

	private void updateHighlight(float x, float y, float h, float w)
	{
		// Three nested rounded rectangles: a thin outline on the outer edge, the wide highlight
		// stroke inset 2.5 px and a thin inner line inset 5 px; createRoundedRectPath takes width
		// before height.
		viewOutline = createRoundedRectPath(x, y, w, h, 7.5f);
		viewHighlight = createRoundedRectPath(x + 2.5f, y + 2.5f, w - 5f, h - 5f, 10f);
		viewInner = createRoundedRectPath(x + 5f, y + 5f, w - 10f, h - 10f, 5f);

		// The mask walks down the left edge, along the bottom and up the right side, then traces
		// the hit rectangle inset 2.5 px in the opposite direction, so under WINDING fill its
		// inside has winding number zero and stays undimmed. E.g. x 100, y 200, w 50, h 40 leaves
		// a hole from (102.5, 202.5) to (147.5, 237.5).
		dimMask = new Path();
		dimMask.setFillType(Path.FillType.WINDING);
		dimMask.moveTo(0,  0);
		dimMask.lineTo(0, this.getHeight());
		dimMask.lineTo(this.getWidth(), this.getHeight());
		dimMask.lineTo(this.getWidth(), y - 2.5f + h);
		dimMask.lineTo(x + 2.5f, y - 2.5f + h);
		dimMask.lineTo(x + 2.5f, y + 2.5f);
		dimMask.lineTo(x - 2.5f + w, y + 2.5f);
		dimMask.lineTo(x - 2.5f + w, y - 2.5f + h);
		dimMask.lineTo(this.getWidth(), y - 2.5f + h);
		dimMask.lineTo(this.getWidth(), this.getHeight());
		dimMask.lineTo(this.getWidth(), 0);
		dimMask.close();
	}

	private void updateHighlightAt(int [] location)
	{
		// Uses hitView's size, so hitView has to be non-null here.
		updateHighlight(location[0], location[1], hitView.getHeight(), hitView.getWidth());
	}

	/**
	 * Builds a rounded rectangle with top-left (r1x1, r1y1), width rx, height ry and corner arcs
	 * whose bounding squares are d wide, so the corner radius is d/2. E.g. (0, 0, 100, 50, 10)
	 * gives straight edges from x 10 to 90 and from y 10 to 40, traced clockwise on screen
	 * starting at the top edge.
	 */
	static Path createRoundedRectPath(float r1x1, float r1y1, float rx,
			float ry, float d)
	{
		RectF bounds = new RectF();
		float r1x2 = r1x1 + d;
		float r2x1 = r1x1 + rx - d;
		float r2x2 = r1x1 + rx;
		float r1y2 = r1y1 + ry;
		float r2y1 = r1y1 + d;
		float r2y2 = r1y1 + d + (ry - (d * 2));

		Path path = new Path();
		path.moveTo(r1x2, r1y1);
		// top
		path.lineTo(r2x1, r1y1);
		// upper-right corner
		bounds.set(r2x1, r1y1, r2x2, r2y1);
		path.arcTo(bounds, 270, 90);
		// right
		path.lineTo(r2x2, r2y2);
		// right-lower corner
		bounds.set(r2x2 - d, r2y2, r2x1 + d, r1y2);
		// These bounds reduce to (r2x1, r2y2, r2x2, r1y2), since r2x2 - d equals r2x1.
		path.arcTo(bounds, 0, 90);
		// bottom
		path.lineTo(r1x2, r1y2);
		// bottom-left corner
		bounds.set(r1x1, r2y2, r1x2, r1y2);
		path.arcTo(bounds, 90, 90);
		// left
		path.lineTo(r1x1, r2y1);
		// top-left corner
		bounds.set(r1x2 - d, r1y1, r1x1 + d, r2y1);
		// These bounds reduce to (r1x1, r1y1, r1x2, r2y1), since r1x2 - d equals r1x1.
		path.arcTo(bounds, 180, 90);
		// Back to top
		path.lineTo(r1x2, r1y1);
		path.close();

		return path;
	}

	/**
	 * The top of the visible display frame is taken as the status bar height, and the framed area
	 * runs from there to the bottom of the overlay.
	 */
	private void updateStatusBarPaths()
	{
		// status bar area
		Rect rect = new Rect();
		View decorView = this.currentActivity.getDecorView();
		decorView.getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		
		int x = 0;
		int y = statusBarHeight;
		int w = this.getWidth();
		int h = this.getHeight() - statusBarHeight;

		statusBarOutline = createRoundedRectPath(x, y, w, h, 7.5f);
		statusBarHighlight = createRoundedRectPath(x + 2.5f, y + 2.5f, w - 5f, h - 5f, 10f);
		statusBarInner = createRoundedRectPath(x + 5, y + 5, w - 10f, h - 10f, 5f);
	}

	/**
	 * Whole-view mask with no hole, used when nothing is highlighted.
	 */
	private void updateDimMask()
	{
		dimMask = new Path();
		dimMask.setFillType(Path.FillType.WINDING);
		dimMask.moveTo(  0,  0);
		dimMask.lineTo(  0,  getHeight());
		dimMask.lineTo(  getWidth(), getHeight());
		dimMask.lineTo(  getWidth(),  0);
		dimMask.close();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The first draw, which comes after layout has given the view its size, builds the status
		// bar frame and the full mask.
		if(statusBarHighlight == null)
		{
			updateDimMask();
			updateStatusBarPaths();
		}

		if(dimMask != null) {
			// CLEAR first wipes the previous frame's pixels, then SRC writes 50% black (alpha 128)
			// over the mask path without blending.
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(maskPaint);

			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			maskPaint.setARGB(128, 0, 0, 0);

			canvas.drawPath(dimMask, maskPaint);
		}

		// The status bar frame is drawn before the hit frame, so the hit frame lies on top.
		if(statusBarHighlight != null)
			canvas.drawPath(statusBarHighlight, highlightPaint);

		if(statusBarInner != null)
			canvas.drawPath(statusBarInner, outlinePaint);

		if(statusBarOutline != null)
			canvas.drawPath(statusBarOutline, outlinePaint);

		if(viewHighlight != null && highlightPaint != null)
			canvas.drawPath(viewHighlight, highlightPaint);

		if ( viewOutline != null && outlinePaint != null)
			canvas.drawPath(viewOutline, outlinePaint);

		if ( viewInner != null && outlinePaint != null)
			canvas.drawPath(viewInner, outlinePaint);
	}


	// Key events are consumed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true marks each key event as handled; the other key overrides below do the
		// same.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return true;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		return true;
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Registered in the constructor, which makes the view clickable, but does nothing.
	 */
	@Override
	public void onClick(View view)
	{
		// Nothing to do here. We repurpose click events for locating
	} 
	
	/**
	 * Also handles touches that onTouch returned false for, so they stop at this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consume the touchevent so that they don't go through us
		return true;
	}
	
	@Override
	public void 
	setVisibility(int visibility) {
		// Hiding restores the saved orientation, drops the hit and highlight, resets the mask,
		// destroys the frame control and dismisses any popover.
		if (visibility == View.INVISIBLE) {
			this.currentActivity.getActivity().setRequestedOrientation(savedOrientation);
			hitView      = null;
			viewHighlight = null;
			updateDimMask();
			TTTouchLocatorFrameControl.destroy();
			if (popover != null) {
			    popover.dismiss();
			}
		}
		else {
			// Any other value, including GONE, saves the requested orientation and locks to the
			// current one, landscape or portrait.
			savedOrientation = this.currentActivity.getActivity().getRequestedOrientation();
			int cOrientation = this.currentActivity.getActivity().getResources().getConfiguration().orientation;
			this.currentActivity.getActivity().setRequestedOrientation(cOrientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	    // The base call comes after the orientation and highlight state has been updated, in both
	    // branches.
	    super.setVisibility(visibility);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Consume key events so that they don't go through us
		return true;
	}
}
