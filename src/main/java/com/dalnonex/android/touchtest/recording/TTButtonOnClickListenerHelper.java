package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.Button;

import com.dalnonex.android.touchtest.recording.listener.view.TTOnClickListener;

/**
 * Helper class for wrapping an {@link View.OnClickListener#onClick(android.view.View)} into a {@link TTOnClickListener}.
 */
public class TTButtonOnClickListenerHelper
{
   /**
    * Sets a {@link TTOnClickListener} wrapping the given listener on the button.
    */
   public static void wrapOnClickListener(Button button, View.OnClickListener listener)
   {
      // The given listener is handed to the wrapper, and the wrapper replaces whatever click
      // listener the button had.
      button.setOnClickListener(new TTOnClickListener(listener));
   }
}
