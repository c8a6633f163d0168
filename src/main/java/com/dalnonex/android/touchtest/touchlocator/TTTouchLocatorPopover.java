/*
 * Shows a popup over a touched view that lists the view's locator strings under a title bar with
 * an add button, drawn on a custom background with an arrow pointing at the view. showTouchedView
 * takes locators from a weak-keyed cache or loads them on a background task, while
 * showHybridTouchedView receives them directly; both then call positionPopup. positionPopup picks
 * a placement above, below or inside the view, sets the root layout's padding to match, and places
 * the arrow. The background draws the arrow downward or upward by reading the root layout's top
 * padding, so the padding must be set before the background is invalidated. The constructor must
 * compute the popup sizes before setupViews, because the view sizes are derived from them.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TTTouchLocatorPopover extends PopupWindow {

	/**
	 * Placement chosen by positionPopup; when it differs from the previous one, the window is
	 * dismissed and shown again.
	 */
	private static enum TTPopupMode {
		NONE,
		TOP,
		BOTTOM,
		INSIDE
	}

	public class TTTouchLocatorRootView extends LinearLayout {

		public TTTouchLocatorRootView(Context context) {
			super(context);

		}
	}

	/**
	 * Draws a rounded box in selectedColor with a one-pixel black outline and a triangular arrow,
	 * after wiping the canvas. The arrow points down from the bottom edge for the above-view
	 * placement, and up to y = 0 otherwise, with the box moved down by arrowSize to make room.
	 */
	private final class TTTouchLocatorPopoverBackground
	extends BitmapDrawable {

		@Override
		public void draw(Canvas canvas) {
			int outlineWidth = 1;

			// Only the TOP placement sets top padding to exactly borderPadding; BOTTOM and INSIDE
			// use borderPadding + arrowSize, and setupViews' initial 10 also falls into the else
			// branch.
			if (rootLayout.getPaddingTop() == borderPadding) {
				int shapeVPadding = arrowSize;
				int shapeHPadding = 0;
				Path boxPath = TTTouchLocatorView.createRoundedRectPath(shapeHPadding, shapeHPadding, popupWidth, popupHeight - shapeVPadding, 15);
				boxPath.setFillType(Path.FillType.WINDING);

				Paint paint = new Paint();
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				// CLEAR erases whatever the canvas held before; switching to SRC then makes the
				// fill replace pixels rather than blend with them.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

				paint.setColor(selectedColor);
				canvas.drawPath(boxPath, paint);

				Path boxOutlinePath = TTTouchLocatorView.createRoundedRectPath(shapeHPadding, shapeHPadding, popupWidth, popupHeight - shapeVPadding,  15);
				Paint outlinePaint = new Paint();
				outlinePaint.setDither(true);
				outlinePaint.setAntiAlias(true);
				outlinePaint.setStyle(Paint.Style.STROKE);
				outlinePaint.setStrokeWidth(outlineWidth);
				outlinePaint.setColor(Color.BLACK);

				canvas.drawPath(boxOutlinePath, outlinePaint);

				Path triangle = new Path();
				// The base sits one outlineWidth above the box's bottom, so the fill covers the
				// box outline where the arrow joins. Example: popupHeight 247, arrowSize 20 gives
				// a base at y 226 and a tip at y 246.
				triangle.moveTo(arrowOffset - (arrowSize / 2), popupHeight - shapeVPadding - outlineWidth);
				triangle.lineTo(arrowOffset, popupHeight - outlineWidth);
				triangle.lineTo(arrowOffset + (arrowSize / 2), popupHeight - shapeVPadding - outlineWidth);
				triangle.close();
				boxPath.setFillType(Path.FillType.WINDING);

				canvas.drawPath(triangle, paint);

				// Left open so that only the two slanted sides are stroked, leaving the join with
				// the box unoutlined.
				Path arrowOutlinePath = new Path(); //outline of the arrow
				arrowOutlinePath.moveTo(arrowOffset - (arrowSize / 2), popupHeight - shapeVPadding);
				arrowOutlinePath.lineTo(arrowOffset, popupHeight);
				arrowOutlinePath.lineTo(arrowOffset + (arrowSize / 2), popupHeight - shapeVPadding);

				canvas.drawPath(arrowOutlinePath, outlinePaint);
			} else {
				int shapeVPadding = arrowSize;
				int shapeHPadding = 0;
				Path boxPath = TTTouchLocatorView.createRoundedRectPath(shapeHPadding, shapeVPadding, popupWidth, popupHeight - shapeVPadding, 15);
				boxPath.setFillType(Path.FillType.WINDING);

				Paint paint = new Paint();
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

				paint.setColor(selectedColor);
				canvas.drawPath(boxPath, paint);

				Path boxOutlinePath = TTTouchLocatorView.createRoundedRectPath(shapeHPadding, shapeVPadding, popupWidth, popupHeight - shapeVPadding, 15);
				Paint outlinePaint = new Paint();
				outlinePaint.setDither(true);
				outlinePaint.setAntiAlias(true);
				outlinePaint.setStyle(Paint.Style.STROKE);
				outlinePaint.setStrokeWidth(outlineWidth);
				outlinePaint.setColor(Color.BLACK);
				canvas.drawPath(boxOutlinePath, outlinePaint);

				Path triangle = new Path();
				// The base is one pixel inside the box's top edge at arrowSize, so the fill hides
				// the outline there; the tip reaches y 0.
				triangle.moveTo(arrowOffset - (arrowSize/2), shapeVPadding + outlineWidth);
				triangle.lineTo(arrowOffset, 0);
				triangle.lineTo(arrowOffset + (arrowSize/2), shapeVPadding + outlineWidth);
				triangle.close();
				boxPath.setFillType(Path.FillType.WINDING);
				canvas.drawPath(triangle, paint);

				Path arrowOutlinePath = new Path(); //outline of the arrow
				arrowOutlinePath.moveTo(arrowOffset - (arrowSize/2), shapeVPadding);
				arrowOutlinePath.lineTo(arrowOffset, 0);
				arrowOutlinePath.lineTo(arrowOffset + (arrowSize/2), shapeVPadding);
				canvas.drawPath(arrowOutlinePath, outlinePaint);
			}
		}
	}

	/**
	 * Shared by every instance and set once in the static block.
	 */
	static int selectedColor;
	static int grayColor;
	static int darkColor;
	static int contentPadding;
	int popupY;
	int popupX;

	int popupWidth;
	int popupHeight;

	int arrowOffset;
	/**
	 * Height of the arrow and also its base width; the triangle spans arrowSize / 2 on each side
	 * of arrowOffset.
	 */
	int arrowSize = 20;
	int borderPadding = 7;
	/**
	 * popupHeight / 15; used for the title text size and handed to the list adapter for row
	 * sizing.
	 */
	int unitSize;

	View touchedView;
	Locator locators;
	private List<String> locatorList;
	/**
	 * Placeholder rows shown while locators load in the background.
	 */
	protected static final List<String> loadingLocators;

	private TTTouchLocatorRootView rootLayout;
	private ListView listView;
	private ImageButton addButton;
	private TextView titleView;
	private TTTouchLocatorListAdapter adapter;
	private Context context;
	private View parentView;
	/**
	 * Weak keys let entries disappear once a view is garbage collected; synchronized because the
	 * background task writes it off the UI thread.
	 */
	private static Map<View, Locator> locatorCache;

	private TTPopupMode mode = TTPopupMode.NONE;

	static {
		loadingLocators = Arrays.asList("Getting locators...");
		locatorCache = Collections.synchronizedMap(new WeakHashMap<View, Locator>());

		selectedColor = Color.parseColor("#408cff");
		grayColor = Color.parseColor("#737373");
		darkColor = Color.parseColor("#333333");
		contentPadding = 5;
	}


	public TTTouchLocatorPopover(TTTouchLocatorView superView, final Context context) {
		super(context);

		this.parentView = superView;
		this.context = context;
		// Example: a parent 1080 wide gives min(1030, 400) = 400, a height of 400 / 1.618 = 247
		// after truncation, and a unitSize of 16.
		popupWidth = Math.min(superView.getWidth() - 50, 400);
		popupHeight = (int) (popupWidth / 1.618f);
		unitSize = popupHeight / 15;

		setupViews();
	}

	public void showHybridTouchedView(View touchedView, float offsetX, float offsetY, float viewX,
			float viewY, float height, float width, Locator loc, String description,
			MotionEvent event, View decorView) {

		// override is true when the popup is already up and this is a new press or has no event;
		// positionPopup then dismisses and reshows the window.
		boolean override = super.isShowing() && (event == null || event.getAction() == MotionEvent.ACTION_DOWN);

		this.touchedView = touchedView;
		locators = loc;
		locatorList = locators.getLocatorStrings();
		adapter.setLocators(locatorList);
		titleView.setText(description);

		positionPopup(offsetY, viewX, viewY, height, width, decorView, override);

	}

	public void showTouchedView(View touchedView, float offsetX, float offsetY, MotionEvent event, View decorView) {
		if (touchedView == null) {
			TTLog.log("touch locator view is null, nothing to show");
			return;
		}

		// event is only read when the popup is showing, because && stops at the first false
		// operand.
		boolean override = super.isShowing() && event.getAction() == MotionEvent.ACTION_DOWN;

		this.touchedView = touchedView;

		// On a cache miss, the task shows the placeholder, resolves locators off the UI thread,
		// and caches them even if the user has moved on.
		locators = locatorCache.get(this.touchedView);
		if (locators == null) {
			new AsyncTask<View, Void, Locator>() {

				private View requestedView;

				@Override
				protected void onPreExecute() {
					adapter.setLocators(loadingLocators);
				}

				@Override
				protected Locator doInBackground(View... views) {
					this.requestedView = views[0];
					TTTouchLocatorActions protocol = TTTouchLocator.getTouchLocatorActions();
					Locator l = Locator.parse(protocol.getLocators(requestedView));
					locatorCache.put(requestedView, l);
					return l;
				}

				@Override
				protected void onPostExecute(Locator locator) {
					// The identity check drops results for a view that is no longer the touched
					// one, so a slow lookup can't overwrite a newer list.
					if (locator != null && requestedView != null && requestedView == TTTouchLocatorPopover.this.touchedView) {
						TTTouchLocatorPopover.this.locators = locator;
						locatorList = locator.getLocatorStrings();
						adapter.setLocators(locatorList);
					}
				}
			}.execute(this.touchedView);
		}
		// On a cache hit the list is filled at once; on a miss locators is still null here and the
		// task fills it later.
		if (locators != null) {
			locatorList = locators.getLocatorStrings();
			adapter.setLocators(locatorList);
		}

		// Keeps only the simple class name, e.g. "android.widget.Button" becomes "Button".
		String title = touchedView.getClass().getName();
		titleView.setText(title.substring(title.lastIndexOf('.') + 1));

		final int[] xy = new int[2];
		this.touchedView.getLocationOnScreen(xy);

		positionPopup(offsetY, xy[0], xy[1], this.touchedView.getHeight(), this.touchedView.getWidth(), decorView, override);

	}

	private void positionPopup(float y_loc, float x_loc2, float y_loc2, float height, float width,
			View decorView, boolean override) {
		// Centres the popup over the view, clamped at 0. Example: view x 100, width 80 and
		// popupWidth 400 give 100 + 40 - 200 = -60, so 0. popupY sits popupHeight + 10 above the
		// view's top, minus y_loc.
		popupX = (int) Math.max(0, x_loc2 + (width / 2) - (popupWidth / 2));
		popupY = (int) (y_loc2 - (popupHeight + 10) - (int) y_loc);

		TTPopupMode candidatePopupMode = TTPopupMode.TOP;
		// Extra bottom padding leaves room for the downward arrow under the content.
		rootLayout.setPadding(borderPadding, borderPadding, borderPadding, borderPadding + arrowSize);

		//Do not move the popup past the right edge of the view
		if (popupX + popupWidth > parentView.getWidth()) {
			// Shifts left by the overflow so the right edge lines up with the parent's right edge.
			int offtheedge = popupX + popupWidth - parentView.getWidth();
			popupX -= offtheedge;
		}

		//check if popupwindow will go off top of screen.
		//if so, show popup below control being examined if possible
		Rect frame = new Rect();
		decorView.getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is taken as the status bar height, the upper limit for the
		// popup.
		int statusBarHeight = frame.top;

		if (popupY <= statusBarHeight) {
			// Places the popup 10 below the view's bottom, with extra top padding so the arrow can
			// point up.
			popupY = (int) (y_loc2 + height + 10 - (int) y_loc);
			rootLayout.setPadding(borderPadding, borderPadding + arrowSize, borderPadding, borderPadding);
			candidatePopupMode = TTPopupMode.BOTTOM;

			//check if popupwindow will go off the bottom of the screen
			//if so just place it inside the screen
			if (popupY + popupHeight + 10 > parentView.getHeight()) {
				// Neither above nor below fits, so the popup overlaps the view, starting 10 below
				// its top and keeping the upward arrow padding.
				popupY = (int) (y_loc2 + 10);
				rootLayout.setPadding(borderPadding, borderPadding + arrowSize, borderPadding, borderPadding);
				candidatePopupMode = TTPopupMode.INSIDE;
			}
		}
		// A placement change always forces a reshow so the new padding and arrow direction take
		// effect.
		if (mode != candidatePopupMode) {
			mode = candidatePopupMode;
			override = true;
		}

		if (override) {
			super.dismiss();
		}

		// The parent is the anchor and popupX / popupY are offsets from it; the later update call
		// applies the same values.
		if (!super.isShowing()) {
			showAsDropDown(parentView, popupX, popupY);
		}

		//position the arrow under the center of the control being examined
		arrowOffset = popupWidth/2;
		// The arrow starts at the popup's centre and is shifted by the gap between the two
		// centres. Example: view centre 140 and popup centre 200 give an offset of 200 - 60 = 140.
		int centerOfPopupWindow = popupX + (popupWidth / 2);
		int centerOfTouchedView = (int) (x_loc2 + (width / 2));

		if (centerOfPopupWindow != centerOfTouchedView) {
			int movedPosition = centerOfTouchedView - centerOfPopupWindow;
			arrowOffset += movedPosition;

			// Arrow offsets below 5 or within 15 of the right edge snap to 25 in from that edge,
			// keeping the 10-pixel half base inside the box.
			if (arrowOffset < 5) {
				arrowOffset = 25;
			} else if (arrowOffset + 15 > popupWidth) {
				arrowOffset = popupWidth - 25;
			}
		}

		// need to update details of the popover
		super.update(popupX, popupY, popupWidth, popupHeight);
		// need to force an invalidation of the previous (cached) drawable
		// of the popover to force use to the generate a fresh drawable
		super.getBackground().invalidateSelf();
	}

	/**
	 * Builds the tree: a vertical root holding a gradient title bar, which holds the title text
	 * and a right-aligned add button, then a black-bordered list. The initial padding of 10, 10,
	 * 10, 30 is replaced on the first positionPopup.
	 */
	private void setupViews() {
		TTLog.log(getBackground() + "");
		this.setBackgroundDrawable(new TTTouchLocatorPopoverBackground());
		rootLayout = new TTTouchLocatorRootView(context);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL); //stack subviews vertically
		rootLayout.setPadding(10,10,10,30);

		RelativeLayout titleContainer = new RelativeLayout(this.context); //add title container
		titleContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		titleContainer.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {grayColor, darkColor}));
		rootLayout.addView(titleContainer);

		titleView = new TextView(context); //add title itself
		titleView.setPadding(contentPadding, 4, 0, contentPadding);
		titleView.setTextSize(unitSize * 1.25f);
		titleView.setTextColor(Color.WHITE);
		titleView.setBackgroundColor(Color.TRANSPARENT);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setSingleLine(true);
		titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		titleContainer.addView(titleView);

		addButton = new ImageButton(context); //now add the plus button

		// Loaded from a resource beside this class and scaled to a square 15% of popupHeight, e.g.
		// 37 pixels for a height of 247.
		final Bitmap addImage = BitmapFactory.decodeStream(TTTouchLocatorPopover.class.getResourceAsStream("addButton@2x.png"));

		final int addImageSide = (int) (popupHeight * .15f);
		final Bitmap addImageSized = Bitmap.createScaledBitmap(addImage, addImageSide, addImageSide, true);

		addButton.setImageBitmap(addImageSized);
		addButton.setBackgroundColor(Color.TRANSPARENT);
		addButton.setPadding(0, 0, 4, 0);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(addImageSized.getWidth(), addImageSized.getHeight());
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		addButton.setLayoutParams(params);
		titleContainer.addView(addButton);

		// Passes the current touchedView and locators, which may still be null while a background
		// lookup is running.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TTTouchLocatorActions protocol = TTTouchLocator.getTouchLocatorActions();
				protocol.onUse(touchedView, locators);
			}
		});

		// Starts empty; the show methods fill it through setLocators.
		adapter = new TTTouchLocatorListAdapter(new ArrayList<String>(), unitSize);
		final LinearLayout borderWrapper = new LinearLayout(context);

		listView = new ListView(context); //add list
		listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		listView.setAdapter(adapter);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setBackgroundColor(Color.WHITE);
		listView.setDividerHeight(1);

		// The black background shows through the one-pixel padding as a left, right and bottom
		// border around the list.
		borderWrapper.setPadding(1, 0, 1, 1); //add black border around list
		borderWrapper.setBackgroundColor(Color.BLACK);
		borderWrapper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		borderWrapper.addView(listView);
		rootLayout.addView(borderWrapper);

		this.setContentView(rootLayout);
		this.setAnimationStyle(-1); //use default animations
		this.setClippingEnabled(true);
	}
}
