/*
 * An AspectJ aspect that hooks the app's WebView and Cordova code so the touch-test recorder can
 * watch web content. After Cordova's DroidGap init it hands the activity to
 * TTWebViewRecorderHelper to add listeners. Before any loadUrl, loadData or loadDataWithBaseURL on
 * a WebView, it reads the installed WebViewClient and gives it to
 * TTWebViewClientWrapper.injectIfRequired. Around the client callbacks onPageStarted,
 * onPageFinished and shouldOverrideUrlLoading, it reports the event to the wrapper and then runs
 * the app's own callback. Each pointcut excludes the recording package, and some also exclude
 * touchlocator, so the tool's own calls are not intercepted.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTWebViewRecorderHelper;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class WebViewAspect {
   /**
    * Both call and execution are matched, so the advice fires whether the caller's code or the
    * Cordova class itself was woven.
    */
   @Pointcut("((call(* org.apache.cordova.DroidGap.init(..)) || execution(* org.apache.cordova.DroidGap.init(..))) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))")
   void DroidGap_init() {
   }

   @After("(DroidGap_init() && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))")
   public void afterDroidGapInit(JoinPoint thisJoinPoint) {
      // For a call join point this is the object init was invoked on, and for an execution it is
      // the running instance. A static target gives null, which fails the instanceof test and is
      // only logged.
      final Object cordovaActivity = thisJoinPoint.getTarget();

      if (cordovaActivity instanceof Activity) {
         TTWebViewRecorderHelper.injectListenersIntoCordovaDroidGapIfNecessary((Activity) cordovaActivity);
      } else {
         TTLog.log("Expected an instance of activity, got " + cordovaActivity + " instead.");
      }
   }

   /**
    * Any method named loadUrl on any type matches, so the advice body filters for WebView targets
    * itself.
    */
   @Pointcut("(call(* loadUrl(..)) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))")
   void WebView_loadUrl() {
   }

   @Before("(WebView_loadUrl() && (args(..) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*))))")
   public void beforeWebViewLoadUrl(JoinPoint thisJoinPoint) {
      if (thisJoinPoint.getTarget() instanceof WebView) {
         // The first argument is used only to build the description string passed to the wrapper.
         Object url = thisJoinPoint.getArgs()[0];
         WebView webView = (WebView) thisJoinPoint.getTarget();

         // The currently installed client is passed along so injectIfRequired can decide whether
         // it still needs wrapping.
         WebViewClient oldClient = TTWebViewClientWrapper.getInstalled(webView);
         TTWebViewClientWrapper.injectIfRequired(webView, oldClient, "ajbefore WebView_loadUrl(\"" + url + "\") with client " + oldClient);
      }
   }

   /**
    * Unlike loadUrl, only the recording package is excluded here, so calls made from touchlocator
    * code are intercepted.
    */
   @Pointcut("(call(* loadData(..)) && !within(com.dalnonex.android.touchtest.recording..*))")
   void WebView_loadData() {
   }

   @Before("(WebView_loadData() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*)))")
   public void beforeWebViewLoadData(JoinPoint thisJoinPoint) {
      if (thisJoinPoint.getTarget() instanceof WebView) {
         WebView webView = (WebView) thisJoinPoint.getTarget();

         WebViewClient oldClient = TTWebViewClientWrapper.getInstalled(webView);
         TTWebViewClientWrapper.injectIfRequired(webView, oldClient, "ajbefore WebView_loadData");
      }
   }

   @Pointcut("(call(* loadDataWithBaseURL(..)) && !within(com.dalnonex.android.touchtest.recording..*))")
   void WebView_loadDataWithBaseURL() {
   }

   @Before("(WebView_loadDataWithBaseURL() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*)))")
   public void beforeWebViewLoadDataWithBaseURL(JoinPoint thisJoinPoint) {
      if (thisJoinPoint.getTarget() instanceof WebView) {
         final WebView webView = (WebView) thisJoinPoint.getTarget();
         final WebViewClient oldClient = TTWebViewClientWrapper.getInstalled(webView);
         // WebView must be touched on the main thread. From any other thread, the injection is
         // posted to the current activity's UI thread, so it may run after loadDataWithBaseURL has
         // already proceeded.
         if (Looper.myLooper() != Looper.getMainLooper()) {
            // We can't modify a webview from another thread.
            TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
            if (currentActivity != null) {
               Activity activity = currentActivity.getActivity();
               if (activity != null) {
                  try {
                     activity.runOnUiThread(new Runnable() {
                        public void run() {
                           TTWebViewClientWrapper.injectIfRequired(webView, oldClient, "ajbefore WebView_loadDataWithBaseURL");
                        }
                     });
                  } catch (Exception e) {
                     TTLog.log("Unable to process webview : " + webView, e);
                  }
                  // Returning here skips the failure log below, including when runOnUiThread
                  // threw.
                  return;
               }
            }
            // Reached only off the main thread when there is no current activity or it holds no
            // Activity; the WebView is left as it is.
            TTLog.log("Unable to process webview without having a current activity :" + webView + " with context " + webView.getContext());
         } else {
            TTWebViewClientWrapper.injectIfRequired(webView, oldClient, "ajbefore WebView_loadDataWithBaseURL");
         }
      }
   }

   // Page finished
   @Around("(execution(* onPageFinished(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)))")
   public void aroundOnPageFinished(WebView webview, String url, ProceedingJoinPoint joint) throws Throwable {
      // The pointcut matches any class with an onPageFinished method, so only WebViewClient
      // targets are reported. The wrapper sees the event before the app's own callback runs.
      if(joint.getTarget() instanceof WebViewClient) {
         TTWebViewClientWrapper.processPageFinished(webview, url);
      }
      joint.proceed();
   }

   // Page started
   @Around("(execution(* onPageStarted(..)) && (args(webview, url, favicon) && !within(com.dalnonex.android.touchtest.recording..*)))")
   public void aroundOnPageStarted(WebView webview, String url, Bitmap favicon, ProceedingJoinPoint joint) throws Throwable {
      if(joint.getTarget() instanceof WebViewClient) {
         TTWebViewClientWrapper.processPageStarted(webview, url, favicon);
      }
      joint.proceed();
   }

   /**
    * The target is injected first, then the wrapper gets first say. If processUrlLoading returns
    * true, the app's callback is skipped and true is returned. Otherwise the app's callback runs
    * and its Boolean becomes the result.
    */
   @Around("(execution(* shouldOverrideUrlLoading(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)))")
   public boolean aroundShouldOverrideUrlLoading(WebView webview, String url, ProceedingJoinPoint joint) throws Throwable {
      boolean result;
      if(joint.getTarget() instanceof WebViewClient) {
         TTWebViewClientWrapper.injectIfRequired(webview, (WebViewClient) joint.getTarget(), "ajaround WebViewClient_shouldOverrideUrlLoading");

         result = TTWebViewClientWrapper.processUrlLoading(webview, url);
         if(result == false) {
            result = (Boolean) joint.proceed();
         }
      } else {
         result = (Boolean) joint.proceed();
      }

      return result;
   }
}
