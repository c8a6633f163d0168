package com.dalnonex.android.touchtest.recording;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.listener.TTOnTabChangeListener;
import com.dalnonex.android.touchtest.recording.listener.text.TTOnEditorActionListener;
import com.dalnonex.android.touchtest.recording.listener.text.TTTextWatcher;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebChromeClient;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Attach listeners to the view to be able to record the user's interactions
 */
public class TTRecorderAttachListener implements TTAttachListener
{
   /**
    * Indicating if this view object is actively traversing its view
    * element(s).
    */
   private boolean overTraversing = false;

   /** {@inheritDoc} */
   @Override
   public void attachAppropriateListener(View v, Map<Integer, String> viewProperties)
   {
      // Each view is processed once. This matters because addTextChangedListener adds a watcher
      // rather than replacing one, so a repeat visit would record the same text twice.
      if (!TouchTestDriver.getInstance().isViewVisited(v))
      {
         TouchTestDriver.getInstance().markViewVisit(v);

         // TextViews go to injectTextWatcher, which narrows that further to EditText. Tab hosts
         // and web views get their recording wrappers.
         if (v instanceof TextView)
            injectTextWatcher((TextView) v);
         else if (v instanceof TabHost)
            injectTabChangeListener((TabHost) v);
         else if (v instanceof WebView)
            ((WebView) v).setWebChromeClient(new TTWebChromeClient(((WebView) v).getWebChromeClient()));
      }
   }

   /**
    * Wraps the tab host's current tab change listener, read from its private field, so tab taps
    * get recorded.
    */
   private void injectTabChangeListener(TabHost tabHost)
   {
      TabHost.OnTabChangeListener installed = null;
      try
      {
         Field field = TabHost.class.getDeclaredField("mOnTabChangeListener");
         field.setAccessible(true);
         installed = (TabHost.OnTabChangeListener) field.get(tabHost);
      }
      catch (Exception e)
      {
         TTLog.log("TTOnTabChangeListener unable to detect installed listener : " + e);
      }
      tabHost.setOnTabChangedListener(new TTOnTabChangeListener(tabHost, installed));
   }

   /**
    * Adds a text watcher and, if none is set, an editor action listener to an {@link EditText}.
    */
   public void injectTextWatcher(TextView textView)
   {
      if (textView instanceof EditText)
      {
         EditText editText = (EditText) textView;

         editText.addTextChangedListener(new TTTextWatcher(editText));

         // setOnEditorActionListener replaces the current listener, so it is only called when get
         // reports none.
         if (TTOnEditorActionListener.get(editText) == null)
            editText.setOnEditorActionListener(new TTOnEditorActionListener(null, editText));
      }
   }

   /** {@inheritDoc} */
   @Override
   public void setOverTraversingView(boolean isOverTraversingView)
   {
      // Below API level 11 the flag is never changed and stays false.
      if (TTDevice.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB)
         this.overTraversing = isOverTraversingView;
   }

   /** {@inheritDoc} */
   @Override
   public boolean isOverTraversingView()
   {
      return overTraversing;
   }
}
