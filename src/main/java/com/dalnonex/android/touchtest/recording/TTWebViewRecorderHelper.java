package com.dalnonex.android.touchtest.recording;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;
import com.dalnonex.android.utils.RecursiveViewIterator;

/**
 * Hooks the recorder into the WebView of a Cordova DroidGap activity once it is initialised.
 */
public final class TTWebViewRecorderHelper
{
   /**
    * Hands the first WebView in the activity's window to the client wrapper, which wraps its client
    * only when required.
    */
   public static void injectListenersIntoCordovaDroidGapIfNecessary(Activity activity)
   {
      RecursiveViewIterator iterator = new RecursiveViewIterator(activity.getWindow().getDecorView());
      while (iterator.hasNext())
      {
         View view = iterator.next();
         if (view instanceof WebView)
         {
            WebView webView = (WebView) view;
            TTWebViewClientWrapper.injectIfRequired(webView, TTWebViewClientWrapper.getInstalled(webView),
               "DroidGap.init on " + activity);
            return;
         }
      }
   }
}
