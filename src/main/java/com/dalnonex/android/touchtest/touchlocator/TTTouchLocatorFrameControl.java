/*
 * Draws a rectangular selection frame over a touched view and lets the user move it or resize it
 * by its corners. Five instances of this one view class do the work: a frame and four corner
 * handles, told apart by comparing each instance with static references. init lays them out from a
 * rectangle in screen coordinates and hides the handles. A press of more than 500 ms on the frame
 * turns on edit mode, after which onTouch drags the whole frame or one corner, keeps the handles
 * centred on the frame's corners and redraws. The views and the frame geometry are static and
 * shared, so only one frame exists at a time; destroy detaches the views so that the next init
 * builds new ones.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TTTouchLocatorFrameControl extends View implements View.OnTouchListener
{
  //
  // Static fields
  //
  /**
   * Top left handle.
   */
  private static TTTouchLocatorFrameControl topLeftHandle;
  /**
   * Top right handle.
   */
  private static TTTouchLocatorFrameControl topRightHandle;
  /**
   * Bottom left handle.
   */
  private static TTTouchLocatorFrameControl bottomLeftHandle;
  /**
   * Bottom right handle.
   */
  private static TTTouchLocatorFrameControl bottomRightHandle;
  /**
   * Frame.
   */
  private static TTTouchLocatorFrameControl frameView;

  /**
   * Raw screen position of the previous event while the frame is dragged, so each move applies
   * only the change since the last event.
   */
  private static float lastTouchX;
  private static float lastTouchY;

  /**
   * Frame bounds in screen coordinates while editing. At the end of a gesture, a copy with left and
   * top made relative to the root view is reported.
   */
  private static TTRect frameRect;

  /**
   * Parent that the frame and handles are added to, and that receives the frame through
   * updateWithFrame; set on every init.
   */
  private static TTTouchLocatorView touchLocatorView;

  /**
   * The size of a handle.
   */
  private static int handleSize = 100;

  /**
   * True only after a long press on the frame; it decides both what onTouch does and whether
   * onDraw paints anything, and only init sets it back to false.
   */
  private static boolean editMode = false;

  //
  // Instance fields
  //
  /**
   * Frame paint.
   */
  private Paint strokePaint;
  /**
   * Handle paint.
   */
  private Paint handlePaint;
  /**
   * Border paint.
   */
  private Paint borderPaint;
  /**
   * Frame middle path.
   */
  private Path middlePath;
  /**
   * Frame outer path.
   */
  private Path outerPath;
  /**
   * Frame inner path.
   */
  private Path innerPath;

  /**
   * Detaches all five views from the parent and clears the references, so a later init creates and
   * adds fresh instances.
   */
  public static void destroy()
  {
    // Checking one handle is enough because init creates all five views together.
    if (topLeftHandle != null)
    {
      touchLocatorView.removeView(topLeftHandle);
      topLeftHandle = null;
      touchLocatorView.removeView(topRightHandle);
      topRightHandle = null;
      touchLocatorView.removeView(bottomLeftHandle);
      bottomLeftHandle = null;
      touchLocatorView.removeView(bottomRightHandle);
      bottomRightHandle = null;
      touchLocatorView.removeView(frameView);
      frameView = null;
    }
  }

  /**
   * Builds the start rectangle from the touched view's on-screen position and its size, so the
   * frame first covers that view exactly.
   */
  public static void init(TTTouchLocatorView parent, View touchedView)
  {
    init(parent, new TTRect(getScreenX(touchedView), getScreenY(touchedView), touchedView.getWidth(), touchedView.getHeight()));
  }

  /**
   * Stores the rectangle and parent, creates the views on the first call only, then places the
   * frame and handles and leaves the handles hidden with edit mode off.
   */
  public static void init(TTTouchLocatorView parent, TTRect rect)
  {
    touchLocatorView = parent;
    frameRect = rect;

    // Later calls reuse the existing views and only move them through applyLayout.
    if (topLeftHandle == null)
    {
      topLeftHandle = new TTTouchLocatorFrameControl(parent.getContext());
      topRightHandle = new TTTouchLocatorFrameControl(parent.getContext());
      bottomLeftHandle = new TTTouchLocatorFrameControl(parent.getContext());
      bottomRightHandle = new TTTouchLocatorFrameControl(parent.getContext());
      frameView = new TTTouchLocatorFrameControl(parent.getContext());

      topLeftHandle.setBackgroundColor(Color.TRANSPARENT);
      topRightHandle.setBackgroundColor(Color.TRANSPARENT);
      bottomLeftHandle.setBackgroundColor(Color.TRANSPARENT);
      bottomRightHandle.setBackgroundColor(Color.TRANSPARENT);
      frameView.setBackgroundColor(Color.TRANSPARENT);
    }

    // A copy is laid out so that later changes to frameRect do not alias the frame view's
    // rectangle.
    new TTRect(frameRect.left, frameRect.top, frameRect.width, frameRect.height).applyLayout(frameView);

    // Each handle is a handleSize square centred on a corner; for a frame at left 200, top 300,
    // width 400, height 250 with handleSize 100, the handles go to (150,250), (550,250), (150,500)
    // and (550,500).
    new TTRect(frameRect.left - handleSize / 2, frameRect.top - handleSize / 2, handleSize, handleSize)
      .applyLayout(topLeftHandle);

    new TTRect(frameRect.width + frameRect.left - handleSize / 2, frameRect.top - handleSize / 2, handleSize,
      handleSize).applyLayout(topRightHandle);

    new TTRect(frameRect.left - handleSize / 2, frameRect.height + frameRect.top - handleSize / 2, handleSize,
      handleSize).applyLayout(bottomLeftHandle);

    new TTRect(frameRect.width + frameRect.left - handleSize / 2, frameRect.height + frameRect.top - handleSize / 2,
      handleSize, handleSize).applyLayout(bottomRightHandle);

    // Handles stay hidden until a long press turns on edit mode.
    topLeftHandle.setVisibility(View.INVISIBLE);
    topRightHandle.setVisibility(View.INVISIBLE);
    bottomLeftHandle.setVisibility(View.INVISIBLE);
    bottomRightHandle.setVisibility(View.INVISIBLE);

    editMode = false;
  }

  /**
   * Constructor.
   *
   * @param context The context.
   */
  private TTTouchLocatorFrameControl(Context context)
  {
    super(context);

    // Every instance listens to its own touches; onTouch then works out by identity whether it is
    // the frame or a particular handle.
    setOnTouchListener(this);

    // Create and configure the handle paint.
    handlePaint = new Paint();
    handlePaint.setDither(true);
    handlePaint.setAntiAlias(true);
    // Handles and the frame stroke share the popover's selection colour.
    handlePaint.setColor(TTTouchLocatorPopover.selectedColor);
    handlePaint.setStyle(Paint.Style.FILL);

    // Create and configure the stroke paint.
    strokePaint = new Paint();
    strokePaint.setDither(true);
    strokePaint.setAntiAlias(true);
    strokePaint.setColor(TTTouchLocatorPopover.selectedColor);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    // The frame stroke is as thick as the popover's content padding; the thin black border paint
    // outlines it on both sides.
    strokePaint.setStrokeWidth(TTTouchLocatorPopover.contentPadding);

    // Create and configure the border paint.
    borderPaint = new Paint();
    borderPaint.setDither(true);
    borderPaint.setAntiAlias(true);
    borderPaint.setColor(Color.BLACK);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeJoin(Paint.Join.ROUND);
    borderPaint.setStrokeCap(Paint.Cap.ROUND);
    borderPaint.setStrokeWidth(1);
  }

  /**
   * View.getLocationOnScreen fills a two-element array with x then y; this returns the x part and
   * getScreenY the y part.
   */
  static int getScreenX(View view)
  {
    int[] handleLoc = new int[2];
    view.getLocationOnScreen(handleLoc);
    return handleLoc[0];
  }

  static int getScreenY(View view)
  {
    int[] handleLoc = new int[2];
    view.getLocationOnScreen(handleLoc);
    return handleLoc[1];
  }

  /**
   * Handles every event for all five views; in edit mode it moves the frame or a corner, redraws,
   * and reports to the parent, otherwise it only watches the frame for a long press.
   */
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent)
  {
    System.out.println(motionEvent.getAction() + " on " + view);

    if (editMode)
    {
      if (this == frameView)
      {
        // A press on the frame only records its start point; later moves and the release are
        // measured from it.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
          lastTouchX = motionEvent.getRawX();
          lastTouchY = motionEvent.getRawY();
        }
        else if (motionEvent.getAction() != MotionEvent.ACTION_CANCEL)
        {
          // A cancel skips the move but still reaches the report below, so the frame is handed
          // over as it stands.
          final float dx = motionEvent.getRawX() - lastTouchX;
          final float dy = motionEvent.getRawY() - lastTouchY;

          float newdx = dx;
          // The move is cut so the frame stops at the root view's left edge; with root x 0, left
          // 20 and dx -50, newdx becomes -20 and left ends at 0.
          if (frameRect.left + dx < getScreenX(TTTouchLocator.getTouchLocatorActions().getRootView()))
          {
            newdx = getScreenX(TTTouchLocator.getTouchLocatorActions().getRootView()) - frameRect.left;
          }

          float newdy = dy;
          if (frameRect.top + dy < getScreenY(TTTouchLocator.getTouchLocatorActions().getRootView()))
          {
            newdy = getScreenY(TTTouchLocator.getTouchLocatorActions().getRootView()) - frameRect.top;
          }

          // Past the parent's right or bottom edge the move on that axis is dropped rather than
          // cut; with width 1080, left 700, width 400 and newdx 10, the right edge would be 1110,
          // so newdx becomes 0.
          if (frameRect.left + frameRect.width + newdx > touchLocatorView.getWidth())
          {
            newdx = 0;
          }

          if (frameRect.top + frameRect.height + newdy > touchLocatorView.getHeight())
          {
            newdy = 0;
          }

          // The raw position, not the clamped one, is stored, so motion lost at an edge is not
          // caught up later.
          lastTouchX = motionEvent.getRawX();
          lastTouchY = motionEvent.getRawY();

          // Only the position changes; dragging the frame never resizes it.
          frameRect = new TTRect(frameRect.left + newdx, frameRect.top + newdy, frameRect.width, frameRect.height);

          // The handles are moved to the new corners with the same placement as in init.
          new TTRect(frameRect.left - handleSize / 2, frameRect.top - handleSize / 2, handleSize, handleSize)
            .applyLayout(topLeftHandle);

          new TTRect(frameRect.width + frameRect.left - handleSize / 2, frameRect.top - handleSize / 2, handleSize,
            handleSize).applyLayout(topRightHandle);

          new TTRect(frameRect.left - handleSize / 2, frameRect.height + frameRect.top - handleSize / 2, handleSize,
            handleSize).applyLayout(bottomLeftHandle);

          new TTRect(frameRect.width + frameRect.left - handleSize / 2, frameRect.height + frameRect.top - handleSize / 2,
            handleSize, handleSize).applyLayout(bottomRightHandle);

          frameRect.applyLayout(frameView);
        }
      }
      else
      {
        // A dragged handle is centred under the finger and keeps its own size.
        new TTRect(motionEvent.getRawX() - handleSize / 2, motionEvent.getRawY() - handleSize / 2, this.getWidth(),
          this.getHeight()).applyLayout(this);

        // The two neighbouring handles each take one coordinate from the finger and keep the
        // other, so the four handles still form a rectangle.
        if (this == topLeftHandle)
        {
          new TTRect(getScreenX(topRightHandle), motionEvent.getRawY() - handleSize / 2, this.getWidth(), this.getHeight())
            .applyLayout(topRightHandle);

          new TTRect(motionEvent.getRawX() - handleSize / 2, getScreenY(bottomLeftHandle), this.getWidth(), this.getHeight())
            .applyLayout(bottomLeftHandle);
        }
        else if (this == topRightHandle)
        {
          new TTRect(getScreenX(topLeftHandle),
            motionEvent.getRawY() - handleSize / 2, this.getWidth(), this.getHeight()).applyLayout(topLeftHandle);

          new TTRect(motionEvent.getRawX() - handleSize / 2,
            getScreenY(bottomRightHandle), this.getWidth(), this.getHeight()).applyLayout(bottomRightHandle);
        }
        else if (this == bottomRightHandle)
        {
          new TTRect(getScreenX(bottomLeftHandle),
            motionEvent.getRawY() - handleSize / 2, this.getWidth(), this.getHeight())
            .applyLayout(bottomLeftHandle);

          new TTRect(motionEvent.getRawX() - handleSize / 2,
            getScreenY(topRightHandle), this.getWidth(), this.getHeight()).applyLayout(topRightHandle);
        }
        else if (this == bottomLeftHandle)
        {
          new TTRect(getScreenX(bottomRightHandle),
            motionEvent.getRawY() - handleSize / 2, this.getWidth(), this.getHeight())
            .applyLayout(bottomRightHandle);

          new TTRect(motionEvent.getRawX() - handleSize / 2,
            getScreenY(topLeftHandle), this.getWidth(), this.getHeight()).applyLayout(topLeftHandle);
        }

        // When a drag carries a corner past its neighbour the references are swapped, so that
        // topLeft, topRight, bottomLeft and bottomRight keep matching where the handles actually
        // are.
        if (getScreenX(bottomRightHandle) < getScreenX(bottomLeftHandle))
        {
          TTTouchLocatorFrameControl tmp = bottomRightHandle;
          bottomRightHandle = bottomLeftHandle;
          bottomLeftHandle = tmp;
          tmp = topRightHandle;
          topRightHandle = topLeftHandle;
          topLeftHandle = tmp;
        }

        if (getScreenY(bottomRightHandle) < getScreenY(topRightHandle))
        {
          TTTouchLocatorFrameControl tmp = bottomRightHandle;
          bottomRightHandle = topRightHandle;
          topRightHandle = tmp;
          tmp = bottomLeftHandle;
          bottomLeftHandle = topLeftHandle;
          topLeftHandle = tmp;
        }

        // The frame runs between the centres of the top-left and bottom-right handles; handles at
        // screen x 150 and 550 give left 200 and width 400.
        frameRect = new TTRect(getScreenX(topLeftHandle) + handleSize / 2, getScreenY(topLeftHandle) + handleSize / 2,
          getScreenX(bottomRightHandle) + handleSize / 2 - getScreenX(topLeftHandle) - handleSize / 2, getScreenY
          (bottomRightHandle) + handleSize / 2 - getScreenY(topLeftHandle) - handleSize / 2);

        frameRect.applyLayout(frameView);
      }

      // The frame paints in its own coordinates, so its paths always start at 0,0 and only the
      // size changes.
      frameView.updatePaths(0, 0, frameRect.width, frameRect.height);
      frameView.invalidate();

      topLeftHandle.invalidate();
      topRightHandle.invalidate();
      bottomLeftHandle.invalidate();
      bottomRightHandle.invalidate();

      // On release or cancel the parent gets the frame with left and top taken relative to the
      // root view's screen position.
      if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
      {
        touchLocatorView.updateWithFrame(new TTRect(frameRect.left - getScreenX(TTTouchLocator.getTouchLocatorActions().getRootView()),
          frameRect.top - getScreenY(TTTouchLocator.getTouchLocatorActions().getRootView()), frameRect.width, frameRect.height));
      }
      else
      {
        // While the gesture is still running the parent receives null.
        touchLocatorView.updateWithFrame(null);
      }
    }
    else
    {
      // Outside edit mode only the frame reacts, and only when a touch ends.
      if (this == frameView)
      {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
          // A long press on the frame activates the edit mode.
          if (motionEvent.getEventTime() - motionEvent.getDownTime() > 500)
          {
            topLeftHandle.setVisibility(View.VISIBLE);
            topRightHandle.setVisibility(View.VISIBLE);
            bottomLeftHandle.setVisibility(View.VISIBLE);
            bottomRightHandle.setVisibility(View.VISIBLE);
            editMode = true;
          }
        }
      }
    }
    // Returning true claims every event, so the rest of the gesture keeps coming to this view and
    // touches are not passed to views underneath.
    return true;
  }

  /**
   * Nothing is painted outside edit mode; with their transparent backgrounds the views are then
   * invisible.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    if (editMode && this != frameView)
    {
      // The centre of a handleSize square, so each dot lands on the frame corner the handle
      // straddles.
      final int x = handleSize / 2;
      final int y = handleSize / 2;

      // Draw the handle.
      if (this == topLeftHandle)
      {
        canvas.drawCircle(x, y, 8.0f, handlePaint);
      }
      else if (this == topRightHandle)
      {
        canvas.drawCircle(x, y, 8.0f, handlePaint);
      }
      else if (this == bottomLeftHandle)
      {
        canvas.drawCircle(x, y, 8.0f, handlePaint);
      }
      else if (this == bottomRightHandle)
      {
        canvas.drawCircle(x, y, 8.0f, handlePaint);
      }
    }
    else if (editMode && this == frameView)
    {
      // Draw the stroke and border paths.
      if (middlePath != null && strokePaint != null)
      {
        canvas.drawPath(middlePath, strokePaint);
      }
      if (outerPath != null && borderPaint != null)
      {
        canvas.drawPath(outerPath, borderPaint);
      }
      if (innerPath != null && borderPaint != null)
      {
        canvas.drawPath(innerPath, borderPaint);
      }
    }
  }

  /**
   * Update the paths using the specified rectangle.
   *
   * @param xmin The minimum x value.
   * @param ymin The minimum y value.
   * @param xSize The x size.
   * @param ySize The y size.
   */
  private void updatePaths(float xmin, float ymin, float xSize, float ySize)
  {
    // Update the rectangles borders paths.
    outerPath = TTTouchLocatorView.createRoundedRectPath(xmin, ymin, xSize + 0.0f, 0.0f + ySize, 7.5f);
    // The stroke path is inset by half the 5 px gap between the outer and inner borders, so the
    // thick stroke lies centred between the two thin outlines.
    middlePath = TTTouchLocatorView.createRoundedRectPath(xmin + 2.5f, ymin + 2.5f, xSize - 5.0f, ySize - 5.0f,
      10.0f);
    innerPath = TTTouchLocatorView.createRoundedRectPath(xmin + 5.0f, ymin + 5.0f, xSize - 10.0f, ySize - 10.0f,
      5.0f);
  }

  //
  // Inner Classes
  //

  static class TTRect
  {
    /**
     * Position and size in pixels as floats; applyLayout cuts them to whole pixels.
     */
    float left;
    float top;
    float width;
    float height;

    /**
     * Takes integer sizes such as View.getWidth and getHeight and widens them to float.
     */
    TTRect(float left, float top, int width, int height)
    {
      this(left, top, (float) width, (float) height);
    }

    TTRect(float left, float top, float width, float height)
    {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
    }

    /**
     * Gives this {@link TTRect} as a String.
     *
     * @return this {@link TTRect} as a String.
     */
    public String toString()
    {
      // Each value is cut to an int, so left 12.7, top 5, width 400 and height 250 print as
      // {{12,5},{400,250}}.
      return "{{" + (int) left + "," + (int) top + "},{" + (int) width + "," + (int) height + "}}";
    }

    /**
     * Sets the view's left and top margins and its size from this rectangle, which places it
     * inside the shared parent.
     */
    void applyLayout(View view)
    {
      // The cast requires the view's layout params to be RelativeLayout.LayoutParams.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
      // A view that has never been added has no layout params, so the first call adds it to the
      // shared parent with new params.
      if (params == null)
      {
        params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        touchLocatorView.addView(view, params);
      }
      else
      {
        params.width = (int) width;
        params.height = (int) height;
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        // Changed params only take effect after a new layout pass, which this requests.
        view.requestLayout();
      }
    }
  }
}
