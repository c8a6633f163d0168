package com.dalnonex.android.touchtest.recording;

import android.view.View;

import java.util.Map;

/**
 * Defines an interface for all attach listener implementations
 * for attaching view listeners for injecting TTRecording listeners
 */
public interface TTAttachListener
{
   /**
    * Attach the required listeners to a specified view
    *
    * @param view the view to attach the listener to
    * @param viewProperties any relevant view properties fetched from the View XML
    */
   public void attachAppropriateListener(View view, Map<Integer, String> viewProperties);

   /**
    * Set whether the Touchtest recorder is currently over traversing the view
    */
   public void setOverTraversingView(boolean isOverTraversingView);

   /**
    * Checks whether this recording listener is over traversing a view.
    */
   public boolean isOverTraversingView();
}
