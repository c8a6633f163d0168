/*
 * Detects finger scrolls on ScrollViews, scrolling TextViews, WebViews and Galleries, and records
 * each one as a scroll action once the view stops moving. Touch events reach beforeOnTouchEvent:
 * ACTION_DOWN finds the scrollable view under the finger and snapshots its scroll state in
 * currentScrolling, and ACTION_MOVE wakes a background thread through lock. That thread then calls
 * checkScrollProgress every c_sleepTime ms to compare the snapshot with the view's live state.
 * When the value stays the same between two checks and differs from the start, the scroll is
 * recorded and the snapshot is dropped. The touch-dispatch thread and the background thread share
 * currentScrolling and lastTouchAction.
 */
package com.dalnonex.android.touchtest.recording;

import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorCondition;

public class TTScrollableViewHelper
{
   /**
    * Scroll thread sleep time
    */
   public static final long c_sleepTime          = 500;

   /**
    * the current VIEW under fingers scrolling event
    */
   TTViewScrollingData      currentScrolling     = null;
   /**
    * Monitor between the two threads: ACTION_MOVE notifies on it, and the scroll thread waits on
    * it, both for the first wake-up and, with a timeout, between checks.
    */
   Object                   lock                 = new Object();
   /** Saved view for ACTION_DOWN phase */
   private View             scrollableView;
   /**
    * Action of the latest event seen while recording; checkScrollProgress drops an unmoved
    * snapshot only once this is ACTION_UP, so a finger still held down keeps being watched.
    */
   private int              lastTouchAction;


   /**
    * The constructor starts the scroll thread, so it starts once, when the singleton is first
    * created.
    */
   private TTScrollableViewHelper()
   {
      startScrollThread();
   }

   /**
    * @return the singleton instance
    */
   public static TTScrollableViewHelper getInstance()
   {
      return Singleton.instance;
   }

   /**
    * Holder class: instance is created when getInstance first touches this class, and class
    * initialization makes that happen exactly once.
    */
   private static class Singleton
   {
      private static final TTScrollableViewHelper instance = new TTScrollableViewHelper();
   }

   /**
    * a data structure to contain the current scrolling view and its data
    */
   static class TTViewScrollingData
   {
      View view;
      /**
       * currentOffset is the scrollY seen at the last check, and recordedOffset is the scrollY at
       * ACTION_DOWN or at the last recording; when they differ, there is movement not yet
       * recorded.
       */
      int currentOffset;
      int recordedOffset;

      /**
       * Positions are only read for a Gallery; other views leave both at 0.
       */
      int currentPosition;
      int initialPosition;


      /**
       * Save the current view and its initial scrolling positions
       */
      public TTViewScrollingData(View view)
      {
         currentOffset = view.getScrollY();
         recordedOffset = view.getScrollY();
         this.view = view;

         if (view instanceof Gallery)
         {
            currentPosition = ((Gallery) view).getSelectedItemPosition();
            initialPosition = ((Gallery) view).getSelectedItemPosition();
         }
      }
   }

   /**
    * Handle the current scrollable view scrolling triggered by finger. If it's done, we record the scrolling action and
    * clear the current scrolling data
    */
   final void checkScrollProgress()
   {
      // Local copy, so a new snapshot set by the touch thread during this check does not change
      // which object is compared.
      TTViewScrollingData scrolling = currentScrolling;

      if (scrolling == null)
      {
         TTLog.log("TTScrollableViewHelper s_currentTouchedView is null, it should go on hold");
      }
      else
      {
         if (scrolling.view instanceof Gallery)
         {
            Gallery gallery = (Gallery) scrolling.view;
            // Example: initial 2; the previous check saw 5 and set currentPosition to 5; now the
            // gallery is still at 5, so a scroll to position 5 is recorded.
            if (scrolling.currentPosition == gallery.getSelectedItemPosition() && scrolling.currentPosition != scrolling.initialPosition)
            {
               TTLog.log("TTScrollableViewHelper record a scroll, gallery position is " + scrolling.currentPosition);
               scrolling.recordedOffset = scrolling.currentOffset;
               TTRecorder.recordScroll(scrolling.view, scrolling.currentPosition);
               currentScrolling = null;
            }
            else if (scrolling.currentPosition != gallery.getSelectedItemPosition())
            {
               TTLog.log("TTScrollableViewHelper it is still scrolling on " + currentScrolling.view);
               scrolling.currentPosition = gallery.getSelectedItemPosition();
            }
            else
            {
               if (lastTouchAction == MotionEvent.ACTION_UP){
                   TTLog.log("TTScrollableViewHelper there was no actual scrolling on " + currentScrolling.view);
                   currentScrolling = null;
               }
            }
         }
         else
         {

            // Example: ACTION_DOWN at scrollY 0; one check sees 300 and sets currentOffset to 300;
            // the next still sees 300, which differs from 0, so 300 is recorded as the absolute
            // scrollY, not as a delta.
            if (scrolling.currentOffset == scrolling.view.getScrollY()
                  && scrolling.currentOffset != scrolling.recordedOffset)
            {
               TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
               TTLog.log("TTScrollableViewHelper record a scroll, offset is "
                     + (float) (scrolling.recordedOffset - scrolling.currentOffset)
                     + " absolute is" + scrolling.view.getScrollY());
               scrolling.recordedOffset = scrolling.currentOffset;
               TTRecorder.recordScroll(scrolling.view, scrolling.view.getScrollY());
               currentScrolling = null;
            }
            else if (scrolling.currentOffset != scrolling.view.getScrollY())
            {
               TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
               TTLog.log("TTScrollableViewHelper it is still scrolling on " + currentScrolling.view);
               scrolling.currentOffset = scrolling.view.getScrollY();
            }
            else
            {
                if (lastTouchAction == MotionEvent.ACTION_UP) {
                    TTLog.log("TTScrollableViewHelper there was no actual scrolling on " + currentScrolling.view);
                    currentScrolling = null;
                }
            }
         }
      }

   }

   /**
    * a thread to detect the views scrolling status by finger
    */
   private void startScrollThread()
   {
      TTLog.log("TTScrollableViewHelper starting...");

      new Thread(new Runnable(){

         @Override
         public void run()
         {
            // An exception thrown from a wait or a check is logged, and the loop goes back to
            // waiting for the next notify.
            while (true)
            {
               try
               {
                  synchronized (lock)
                  {
                     lock.wait();
                  }
                  while (true)
                  {
                     synchronized (lock)
                     {
                        // The timed wait sets the 500 ms pace between checks; a notify from an
                        // ACTION_MOVE ends it early, so checks can come faster while the finger
                        // moves.
                        lock.wait(c_sleepTime);
                     }
                     checkScrollProgress();
                  }
               }
               catch (Exception e)
               {
                  TTLog.log(e.toString());
               }
            }

         }
      }, "TTThread-1").start();
   }


   /**
    * record scroll on find first view. It is called from the window callback's touch dispatch
    * 
    * @param event the touch event
    */
   public void beforeOnTouchEvent(MotionEvent event)
   {
      if (TTRecorder.isRecording() && event != null)
      {

         if (event.getAction() == MotionEvent.ACTION_DOWN)
         {
            // The view is searched only on ACTION_DOWN; the later events of the same gesture reuse
            // it.
            scrollableView = null;
            scrollableView = TTTouchLocator.findFirstViewAt(event.getRawX(), event.getRawY(),
               new TTTouchLocatorCondition() {
                  @Override
                  public boolean accept(View view)
                  {
                     boolean acceptView = false;
                     // A TextView counts as scrollable only when its movement method is a
                     // ScrollingMovementMethod.
                     if (view instanceof TextView)
                     {
                        TextView textView = (TextView) view;
                        acceptView = textView.getMovementMethod() instanceof ScrollingMovementMethod;
                     }
                     return (view instanceof ScrollView || acceptView || view instanceof WebView || view instanceof Gallery);
                  }
               });
         }

         if (scrollableView != null)
         {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
               // A new touch replaces any unfinished snapshot, so that movement is never recorded.
               currentScrolling = new TTViewScrollingData(scrollableView);
               TTLog.log("TTScrollableViewHelper this view can scroll : " + currentScrolling.view);
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
               synchronized (lock)
               {
                  lock.notify();
               }
            }

         }
         else
         {
            TTLog.log("TTScrollableViewHelper, no scrollable view detected");
         }
         // Stored for every recorded event, even when no scrollable view was found.
         lastTouchAction = event.getAction();
      }
   }
}
