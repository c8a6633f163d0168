package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to compute the vertical scroll delta of {@link ListView}s and {@link GridView}s with variable
 * heights's rows, so that the scroll can be recorded as an action.
 */
public class TTAbsListViewRecorderHelper
{
   /**
    * Snapshot for one view, taken when a scroll begins. rowHeights maps the adapter position of
    * the first item in a row to that row's height in pixels.
    */
   private static class TTScrollDataHolder
   {
      int    itemCount;
      int    firstVisiblePosition;
      int    firstChildTop;
      Map<Integer, Integer> rowHeights = new HashMap<Integer, Integer>();
   }

   /**
    * Keep data to compute the scrolling height
    */
   private static final Map<AbsListView, TTScrollDataHolder> scrollDataHolders = new HashMap<AbsListView, TTScrollDataHolder>();

   /**
    * Returns the data for a view. The known row heights are dropped when the item count has changed.
    */
   public static TTScrollDataHolder getDeltaScrollHelper(AbsListView view)
   {
      // Entries are keyed by view instance and are never removed here.
      TTScrollDataHolder scrollData = scrollDataHolders.get(view);
      if (scrollData == null) {
         scrollData = new TTScrollDataHolder();
         scrollData.itemCount = view.getCount();
         scrollDataHolders.put(view, scrollData);
      }
      else if (scrollData.itemCount != view.getCount()) {
         scrollData.itemCount = view.getCount();
         scrollData.rowHeights.clear();
      }

      return scrollData;
   }

   /**
    * Notifies the end of scrolling an {@link AbsListView}.
    * <p>
    * Calculates the scroll delta since {@link #scrollBegan(AbsListView)} from the known row heights and records it.
    * </p>
    * 
    * @param view The scrolled view.
    */
   public static void scrollEnded(AbsListView view)
   {
      if (TTRecorder.isRecording()) {
         // Assumes at least one child is laid out, as getChildAt(0) is dereferenced below.
         int numColumns =  getNumColumns(view);
         TTScrollDataHolder scrollData = getDeltaScrollHelper(view);

         int positionFrom = view.getFirstVisiblePosition();
         int top = view.getChildAt(0).getTop();

         // Only the rows between the old and new first visible positions were scrolled past,
         // whichever way the scroll went.
         int rowFrom = Math.min(positionFrom, scrollData.firstVisiblePosition);
         int rowTo = Math.max(positionFrom, scrollData.firstVisiblePosition);

         int itemSpacing = getItemSpacing(view);

         // Example with one column, spacing 2 and rows 0 and 1 each 100 high. The scroll began at
         // position 0 with top -10 and ended at position 2 with top -30. The delta is 30 - 10 +
         // 102 + 102 = 224.
         int totalDelta =
            Math.abs(top) - Math.abs(scrollData.firstChildTop);

         if (scrollData.rowHeights != null)
         {
            // Steps by numColumns so each grid row is counted once, through the first position of
            // that row.
            for (int i = rowFrom; i < rowTo; i+=numColumns)
            {
               if (i < rowTo)
               {
                  // A row never seen while visible, or forgotten when the item count changed, has
                  // no known height, and then no delta can be computed.
                  Integer rowHeight = scrollData.rowHeights.get(i);
                  if (rowHeight == null)
                  {
                     TTLog.log("Unable to compute heights");
                     return;
                  }
                  // scrolling back to earlier rows subtracts their heights, scrolling forward adds them
                  if (positionFrom < scrollData.firstVisiblePosition)
                  {
                     totalDelta -= rowHeight + itemSpacing;
                  }
                  else
                  {
                     totalDelta += rowHeight + itemSpacing;
                  }
               }
            }

            // A delta of zero records nothing.
            if (totalDelta != 0)
            {
               TTRecorder.recordScroll(view, totalDelta);
            }
         }
         else
         {
            TTLog.log("Unable to compute heights");
         }
      }
   }

   /**
    * Notifies the start of scrolling an {@link AbsListView}.
    * <p>
    * Saves the position and top of the child of the first visible element on the view.
    * </p>
    * 
    * @param view The AbsListView which is scrolling.
    */
   public static void scrollBegan(AbsListView view)
   {
      if (TTRecorder.isRecording()) {
         TTScrollDataHolder scrollData = getDeltaScrollHelper(view);
         scrollData.firstVisiblePosition = view.getFirstVisiblePosition();
         scrollData.firstChildTop = view.getChildAt(0).getTop();

         // Captures the heights of the rows visible now, so scrollEnded can sum them later.
         buildRowHeight(view, scrollData.firstVisiblePosition, view.getChildCount(), view.getCount());
      }
   }

   /**
    * Stores the heights of the visible rows that are not known yet.
    */
   public static void buildRowHeight(AbsListView absView, int firstVisibleItem, int visibleItemCount,
         int totalItemCount)
   {
      if (TTRecorder.isRecording())
      {
         // With no items or no children there is nothing to measure.
         if (totalItemCount == 0 || visibleItemCount == 0)
         {
            return;
         }

         int numColumns = getNumColumns(absView);

         TTScrollDataHolder scrollData = getDeltaScrollHelper(absView);

         for (int i = 0; i < visibleItemCount; i += numColumns)
         {
            if (i < visibleItemCount)
            {
               // The first height measured for a position is kept until the item count changes.
               if (scrollData.rowHeights.get(firstVisibleItem + i) == null)
               {
                  // Child indexes are relative to firstVisibleItem.
                  View currentView = absView.getChildAt(i);
                  scrollData.rowHeights.put(firstVisibleItem + i, currentView.getHeight());
               }
            }
         }
      }
   }

   private static int getNumColumns(AbsListView view)
   {
      int numColumns = 1;
      if (view instanceof GridView)
      {
         try
         {
            // mNumColumns is a private field read by reflection. If that fails, the count stays 1,
            // which treats the grid as a plain list.
            Field field = GridView.class.getDeclaredField("mNumColumns");
            field.setAccessible(true);
            numColumns = field.getInt(view);
            TTLog.log("numColumns for GridView is " + numColumns);
         }
         catch (Exception e) {
            TTLog.log("Unable to read numColumns for GridView, scroll recording may be inaccurate");
         }
      }
      return numColumns;
   }

   private static int getItemSpacing(AbsListView view)
   {
      int itemSpacing = 0;

      if (view instanceof ListView)
      {
         if (((ListView)view).getDivider() != null)
         {
            // The bounds height of a set divider drawable takes precedence over getDividerHeight.
            itemSpacing = ((ListView)view).getDivider().getBounds().height();
         }
         else
         {
            itemSpacing = ((ListView)view).getDividerHeight();
         }
      }

      if (view instanceof GridView)
      {
         try
         {
            // Spacing between the rows of a GridView comes from the private mVerticalSpacing field.
            // If it cannot be read, the value from above, 0, is kept.
            Field field = GridView.class.getDeclaredField("mVerticalSpacing");
            field.setAccessible(true);
            itemSpacing = field.getInt(view);
            TTLog.log("verticalSpacing for GridView is " + itemSpacing);
         }
         catch (Exception e) {
            TTLog.log("Unable to read verticalSpacing for GridView, scroll recording may be inaccurate");
         }
      }

      return itemSpacing;
   }
}
