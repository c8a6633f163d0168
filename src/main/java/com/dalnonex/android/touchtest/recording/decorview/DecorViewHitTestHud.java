/*
 * Draws the last hit over the decor view when TTLog.s_debugHud is set. onDraw reads the hit view,
 * rect, touch point and flags from its DecorViewHitTest, then outlines and fills the rect, labels
 * it and circles the touch point.
 */
package com.dalnonex.android.touchtest.recording.decorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;

public class DecorViewHitTestHud extends View {

  /**
   * Reused on each draw to measure the label's text height.
   */
  private Rect bounds = new Rect();
  private Paint strokePaint;
  private TextPaint textPaint;
  private TextPaint boundsPaint;
  private DecorViewHitTest hitTest;

  /**
   * The view the HUD was created for; used only in the attach and detach logs.
   */
  private View hostView = null;

  public DecorViewHitTestHud(Context context, final View view, DecorViewHitTest hitTest) {
    super(context);
    setBackgroundColor(Color.TRANSPARENT);

    this.hostView = view;
    this.hitTest = hitTest;

    strokePaint = new Paint();
    strokePaint.setColor(Color.RED);
    strokePaint.setAlpha(90);
    strokePaint.setStrokeWidth(10f);
    strokePaint.setStyle(Paint.Style.STROKE);

    textPaint = new TextPaint();
    textPaint.setColor(Color.RED);
    textPaint.setTextSize(32);

    boundsPaint = new TextPaint();
    boundsPaint.setColor(Color.BLUE);
    boundsPaint.setAlpha(90); 
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (TTLog.s_debugHud) {
      Point touchPoint = hitTest.getTouchPoint();
      Rect hitRect = hitTest.getHitRect();
      View hitView = hitTest.getHitView();

      boolean mustBeVisible = (hitTest.getFlags() & HitTest.MUST_BE_VISIBLE) == HitTest.MUST_BE_VISIBLE;
      boolean mustBeInteractive = (hitTest.getFlags() & HitTest.MUST_BE_INTERACTIVE) == HitTest.MUST_BE_INTERACTIVE;
      boolean smartLocator = (hitTest.getFlags() & HitTest.SMART_LOCATOR) == HitTest.SMART_LOCATOR;

      // The checks run in order, so when several flags are set the last one wins: blue for smart
      // locator, then magenta for interactive, then green for visible.
      if (mustBeVisible) {
        boundsPaint.setColor(Color.GREEN);
        boundsPaint.setAlpha(50);
      }

      if (mustBeInteractive) {
        boundsPaint.setColor(Color.MAGENTA);
        boundsPaint.setAlpha(50);
      }

      if (smartLocator) {
        boundsPaint.setColor(Color.BLUE);
        boundsPaint.setAlpha(50);
      }

      if (hitRect != null && hitView != null) { 
        canvas.drawRect(hitRect, strokePaint);

        String touchTestId = TouchTestDriver.getInstance().getTouchTestId(hitTest.getHitView());

        // Without a TouchTest ID only the string resource name is tried, whereas getViewAt also
        // tries the id resource.
        if (touchTestId == null) { 
          touchTestId = TTR.getString("string", hitTest.getHitView().getId());
          if ("".equals(touchTestId)) {
            touchTestId = null;
          }
        }

        String label;
        if (touchTestId != null) {
          label = "id=" + touchTestId;
        } else {
          // Keeps the class name from its last dot on, dot included, so android.widget.Button
          // gives .Button.
          label = hitTest.getHitView().getClass().getName().substring(hitTest.getHitView().getClass().getName().lastIndexOf("."));
        }

        textPaint.getTextBounds(label, 0, label.length(), bounds);

        canvas.drawRect(hitRect , boundsPaint);
        // The label's baseline sits the measured text height plus 10 pixels below the rect's top
        // edge.
        canvas.drawText(label, hitRect.left, hitRect.top + bounds.height() + 10, textPaint);

        canvas.drawCircle(touchPoint.x, touchPoint.y, 10, strokePaint);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (TTLog.s_debug) {
      TTLog.debug("TTDecorViewHitTestHud: Detached from " + hostView);
    }

    strokePaint = null;

    // After detach the hit test's lists are empty, so lookups on it return null until the next
    // refresh.
    hitTest.clear();

    super.onDetachedFromWindow();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (TTLog.s_debug) {
      TTLog.debug("TTDecorViewHitTestHud: Attached to " + hostView);
    }
  }
}
