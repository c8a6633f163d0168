/*
 * Wraps a web view's client so that the test tool's JavaScript is injected into loaded pages, Java
 * objects are registered for that script to call, and URLs carrying special prefixes, which the
 * script uses to send recording events, are intercepted. injectIfRequired is the entry point. It
 * looks at the client currently attached and either installs a wrapper that forwards every
 * callback to that client, or leaves a client whose class already declares both onPageFinished and
 * shouldOverrideUrlLoading in place and only adds the JavaScript interfaces. Page state (the last
 * URL and two pending flags) is static, so it is shared by all web views in the process.
 * processPageStarted and reloadJS set flags that processPageFinished consumes when it decides
 * whether to post the scripts onto the view's UI queue.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Installed only through injectIfRequired, because the constructor is private. Instances hold the
 * original client and forward each WebViewClient callback to it; the page, URL and injection logic
 * lives in static methods that can also be called without a wrapper.
 */
public class TTWebViewClientWrapper extends WebViewClient {

    /**
     * isPointCutable forces wrapping for these two class names even if they declare the needed
     * overrides.
     */
    private static final String ICE_CREAM_CORDOVA_CLIENT_CLASS = "org.apache.cordova.IceCreamCordovaWebViewClient";
    private static final String CORDOVA_CLIENT_CLASS = "org.apache.cordova.CordovaWebViewClient";

    // Prefixes
    private static final String TTW_URL_PREFIX = "ttwr://"; // ttw Recorder
    /**
     * processUrlLoading swallows URLs with any of these three prefixes, but it acts only on the
     * recorder prefix.
     */
    private static final String TTA_URL_PREFIX = "ttwa://"; // ttw Automater
    private static final String TTLOG_URL_PREFIX = "ttlog://";

    /**
     * Searched for in the raw URL string so isAnchorOfCurrentPage can tell whether the fragment
     * comes before or after the query.
     */
    private static final String ANCHOR_SYMBOL = "#";
    private static final String QUERY_SYMBOL = "?";
    
    /**
     * Maps a client class to whether it can stay unwrapped; it is filled on the first check of
     * each class, so the hierarchy scan runs once per class.
     */
    private static final Map<Class, Boolean> pointCutCache = new HashMap<Class, Boolean>();

    /**
     * Exposed to page script as checkWebViewIsActive; it answers "active" whatever argument is
     * passed.
     */
    static class AUTCheckActive extends AbstractAUTCheckActive {
        @Override
        public String proxySetWebPageLoad(int iVal) {
            return "active";
        }
    }
    
    /**
     * Last page URL accepted by processPageFinished, used to detect a new page and anchor moves;
     * null until the first http, file or data page finishes.
     */
    private static String currentUrl = null;
    
    /**
     * Set by reloadJS and cleared only after the next injection is scheduled.
     */
    private static boolean reloadJsPending = false;
    /**
     * Set by processPageStarted and cleared together with reloadJsPending, so one started load
     * leads to at most one injection.
     */
    private static boolean pageStartedPending = false;
    
    /**
     * Lookup for API levels before Jelly Bean: reads WebView's private mCallbackProxy field, then
     * that object's mWebViewClient field. It returns null when the proxy is null, and reflection
     * exceptions propagate to getInstalled.
     */
    private static WebViewClient getCallbackProxyClient(WebView webView) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException{
        Field mCallbackProxy = WebView.class.getDeclaredField("mCallbackProxy");
        WebViewClient   webViewClient       = null;

        mCallbackProxy.setAccessible(true);
        Object mCallbackProxyObj = mCallbackProxy.get(webView);
        if(null != mCallbackProxyObj) {
            Field mWebViewClient = mCallbackProxyObj.getClass().getDeclaredField("mWebViewClient");
            mWebViewClient.setAccessible(true);
            webViewClient =  (WebViewClient) mWebViewClient.get(mCallbackProxyObj);
        }
        
        return webViewClient;
    }
    
    /**
     * Lookup for API 16 and up: goes through WebView's mProvider, then a callback holder whose
     * field name depends on the provider class, then its mWebViewClient. It returns null if the
     * provider or the holder is null.
     */
    private static WebViewClient getProviderClient(WebView webView) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException{
        Field mProviderField = WebView.class.getDeclaredField("mProvider");
        mProviderField.setAccessible(true);
        Object mProviderObj = mProviderField.get(webView);

        if (null != mProviderObj) {
            // callback proxy
            Field callbackProxyField = null;
            // The Chromium provider keeps the client in its contents client adapter rather than in
            // a callback proxy field.
            if (mProviderObj.getClass().getName().equals("com.android.webview.chromium.WebViewChromium")) {
                callbackProxyField = mProviderObj.getClass().getDeclaredField("mContentsClientAdapter");
            } else {
                callbackProxyField = mProviderObj.getClass().getDeclaredField("mCallbackProxy");
            }
            callbackProxyField.setAccessible(true);
            Object mCallbackProxyObj = callbackProxyField.get(mProviderObj);

            if (null != mCallbackProxyObj) {
                // web view client
                Field mWebViewClientField = mCallbackProxyObj.getClass().getDeclaredField("mWebViewClient");
                mWebViewClientField.setAccessible(true);
                return (WebViewClient) mWebViewClientField.get(mCallbackProxyObj);
            }
        }
        return null;
    }

    /**
     * Returns the client the WebView currently holds, or null when any reflection step fails; the
     * failure is logged, not thrown.
     */
    public static WebViewClient getInstalled(WebView webView) {
        WebViewClient returnVal = null;
        
        try {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                returnVal = getProviderClient( webView );
            } else {
                returnVal = getCallbackProxyClient(webView);
            }
        } catch (Exception e) {
            TTLog.log("Unable get installed web view client", e);
        }
        return returnVal;
    }
    
    /**
     * Only records that a load began; the arguments are not used. processPageFinished reads the
     * flag.
     */
    public static void processPageStarted(WebView webView, String url, Bitmap favicon) {
        TTLog.debug("onPageStarted ");
        pageStartedPending = true;
    }
    
    public static void processPageFinished(WebView webView, String url) {
        if ((url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("file")) || (url.toLowerCase().startsWith("data:text/html"))){
            boolean newPage = !url.equals(currentUrl);
            boolean loadingAnchor = isAnchorOfCurrentPage(url);
            // Keep the newest URL so the next finish compares against it.
            if (currentUrl == null || newPage) {
                currentUrl = url;
            }
            if (reloadJsPending || (newPage && !loadingAnchor) || newPage || pageStartedPending) {
                TTLog.debug("onPageFinished " + webView + ", " + url + " : injecting as it is file/http protocol.  Reload JS? " + reloadJsPending + " Page started loading? " + pageStartedPending);
                injectAllScripts(webView);
                // Both flags are cleared only after injection has been posted, so a request made
                // before this point is not lost.
                reloadJsPending = false;
                pageStartedPending = false;
            } else {
                TTLog.debug("onPageFinished page not reloaded --> not reloading JS for " + url + " because new url? " + newPage + " (" + currentUrl + ") and has anchor? " + loadingAnchor + " Page started loading? " + pageStartedPending);
            }
        } else {
            TTLog.debug("onPageFinished " + webView + ", " + url + " : not injecting as not a file/http protocol");
        }
        
        // Runs for every URL, injected or not, so automation always sees the page load as
        // finished.
        TTAutomation.setWebPageLoad(true);
    }

    /**
     * Returns true for any of the three tool prefixes so the WebView does not try to navigate to
     * them. Only recorder URLs received while recording are turned into actions; log and automater
     * URLs are simply consumed here.
     */
    public static boolean processUrlLoading(WebView view, String url) {
        boolean returnVal = false;
        
        if (url.startsWith(TTLOG_URL_PREFIX) || url.startsWith(TTW_URL_PREFIX) || url.startsWith(TTA_URL_PREFIX)) {
            
            if (TTRecorder.isRecording()) {
                // We're only dealing with recording urls here so make sure we're recording
                if (url.startsWith(TTW_URL_PREFIX)) {
                    handleRecordingUrl(view, url);
                }
            }
            
            // Tell the listening app that this is a touch test url and it can be ignored and should not load unless in the test code through a callback
            returnVal = true;
        }
        
        if (returnVal) {
            TTLog.debug("shouldOverrideUrlLoading " + view + ", " + url + " (TTD protocol)");
        } else {
            TTLog.debug("shouldOverrideUrlLoading " + view + ", " + url);
        }
        
        return returnVal;
    }
    
    private static boolean isAnchorOfCurrentPage(String url) {
        boolean returnVal = false;
        
        try {
            // java.net.URL rejects schemes it has no handler for, such as data:, so those URLs end
            // in the catch and count as not an anchor.
            URL urlObj = new URL(url);
            String ref = urlObj.getRef();
            String query = urlObj.getQuery();
            TTLog.debug("The anchor reference for " + url + " is " + ref + " and the query string is " + query);
            if (ref != null) {
                // First '#' in the raw string, used as the cut point for the URL without its
                // fragment.
                int anchorPos = url.indexOf(ANCHOR_SYMBOL);
                int queryPos = -1;
                if (query != null) {
                    queryPos = url.indexOf(QUERY_SYMBOL);
                }
                
                if (queryPos < 0 || anchorPos < queryPos) {
                    String urlWithoutAnchor = url.substring(0, anchorPos);
                    if (currentUrl != null) {
                        returnVal = currentUrl.startsWith(urlWithoutAnchor);
                    }
                }
            }
        } catch (MalformedURLException mre) {
            TTLog.debug("The url given is malformed and not considered a valid URL: " + url);
        }
        
        return returnVal;
    }

    /**
     * Enables JavaScript and registers the objects the injected scripts call by these names; the
     * evaluator singleton is registered under two names. It also sets the flag that makes
     * injectAllScripts embed script text directly on API 16 and 18. It runs on every wrapper
     * construction and on every unwrapped injectIfRequired call.
     */
    private static void addJavascriptInterfaces(WebView webView) {
        // Add Javascript interfaces to allow the JS to be injected using a Javascript interface
        if(TTLog.s_debug){
            TTLog.debug("Adding TTD Javascript interfaces");    
        }
        webView.getSettings().setJavaScriptEnabled(true);
        
        webView.addJavascriptInterface(new TTAUTResourceLoader(), "TTResources");
        webView.addJavascriptInterface(new AUTGetRecordedAction(), "autGetRecordedAction");  // For writing recorded automation actions
        webView.addJavascriptInterface(new AUTCheckActive(), "checkWebViewIsActive");
        webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), "touchLocatorJavascriptOutputEvaluator");
        webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), "autJavascriptOutputEvaluator"); // For playing back automation actions and returning Javascript output to automation object
        
        // Special script injection on API levels 16 and 18
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            TTLog.log("Special script injection enabled.");
            specialScriptInjection = true;
        }
    }
    
    /**
     * attachedTo may be null, a WebViewClient, or any other object. An existing wrapper returns
     * early, so repeated calls never stack wrappers. A non-client object is wrapped with a null
     * delegate, which the constructor replaces with a plain WebViewClient.
     */
    public static void injectIfRequired(WebView webView, Object attachedTo, String whyLog) {
        Class<? extends Object> clazz = attachedTo == null ? null : attachedTo.getClass();
        String name = clazz == null ? "<null>" : clazz.getName();

        if (TTLog.s_debug) {
            TTLog.log("TTWebViewClientWrapper.injectIfRequired from " + whyLog + " with attached = " + attachedTo + " of class " + name);
        }

        WebViewClient webViewClient = null;
        if (attachedTo instanceof TTWebViewClientWrapper) {
            return;
        }
        boolean needsWrapping = true;
        if (attachedTo instanceof WebViewClient) {
            webViewClient = (WebViewClient) attachedTo;
            // A client class that declares both overrides is left unwrapped; every other client is
            // wrapped.
            needsWrapping = !isPointCutable(clazz);
        } else {
            TTLog.debug(name + " is not an instance of WebViewClient.  TTW Client wrapping required.");
        }

        if (needsWrapping) {
            TTLog.debug("TTW Client wrapping required.  Processing " + name + "...");
            // The old client becomes the delegate, so the app's own callbacks keep running behind
            // the wrapper.
            webView.setWebViewClient(new TTWebViewClientWrapper(webView, webViewClient));
            TTLog.debug("Just attached " + getInstalled(webView));
        } else {
            // No need to attach TTW Client wrapper to class but still need the javascript interfaces
            addJavascriptInterfaces(webView);
            TTLog.debug(name + " does not need TTW Client wrapping.");
        }
    }

    /**
     * The decision is cached per class. Plain WebViewClient and the two named classes are cached
     * as false without scanning; other classes are decided by hasRequiredOverrides.
     */
    private static boolean isPointCutable(Class<? extends Object> clazz) {
        boolean canBePointCutable = false;
        String className = clazz.getName();
        if (pointCutCache.containsKey(clazz)) {
            canBePointCutable = pointCutCache.get(clazz);
            if (TTLog.s_debug) {
                TTLog.debug(className + " is already cached and " + (canBePointCutable ? "can" : "cannot") + " be handled." + (canBePointCutable ? "" : "  TTW Client wrapping required."));
            }
        } else {
            if (WebViewClient.class.equals(clazz)) {
                TTLog.debug("Current class is a direct instance of android.widget.WebViewClient.  TTW Client wrapping required.");
            } else if (ICE_CREAM_CORDOVA_CLIENT_CLASS.equals(className) || CORDOVA_CLIENT_CLASS.equals(className)) {
                TTLog.debug(className + " is a special case where point-cutting will not work.  TTW Client wrapping required.");
            } else {
                TTLog.debug(className + " is not cached.  Processing...");
                canBePointCutable = hasRequiredOverrides(clazz);
            }
            if (TTLog.s_debug) {
                TTLog.debug("Caching " + className + " with class being point-cut able set to " + canBePointCutable);
            }
            pointCutCache.put(clazz, canBePointCutable);
        }
        return canBePointCutable;
    }
    
    // Walks up the class hierarchy until WebViewClient, looking for both overrides
    private static boolean hasRequiredOverrides(Class<? extends Object> clazz) {
        // A flag stays set once found, so the two overrides may come from different classes in the
        // chain. For example, with A extends B extends WebViewClient, where B declares
        // onPageFinished and A declares shouldOverrideUrlLoading, the method returns true after
        // scanning B. Scanning stops at WebViewClient or as soon as both are found.
        boolean hasOnPageFinished = false;
        boolean hasShouldOverrideUrlLoading = false;
        boolean hasRequiredOverrides = false;
        for (; clazz != WebViewClient.class && !hasRequiredOverrides; clazz = clazz.getSuperclass()) {
            if (!hasOnPageFinished) {
                hasOnPageFinished = hasDeclaredMethod(clazz, "onPageFinished", WebView.class, String.class);
            }
            if (!hasShouldOverrideUrlLoading) {
                hasShouldOverrideUrlLoading = hasDeclaredMethod(clazz, "shouldOverrideUrlLoading", WebView.class, String.class);
            }
            hasRequiredOverrides = hasShouldOverrideUrlLoading && hasOnPageFinished;
        }
        return hasRequiredOverrides;
    }

    /**
     * getDeclaredMethod sees only methods declared by that exact class, not inherited ones, which
     * is why the caller walks the superclasses. Any reflection error counts as not declared.
     */
    private static boolean hasDeclaredMethod(Class<? extends Object> clazz, String methodName, Class ... params) {
        boolean hasDeclaredMethod = false;
        if (clazz != null) {
            String fullClassName = clazz.getName();
            try {
                clazz.getDeclaredMethod(methodName, params);
                TTLog.debug("Current class (" + fullClassName + ") can handle " + methodName);
                hasDeclaredMethod = true;
            } catch (NoSuchMethodException nsme) {
                TTLog.debug("Current class (" + fullClassName + ") cannot handle " + methodName);
            } catch (Exception e) {
                TTLog.debug("Current class (" + fullClassName + ") failed to handle " + methodName + " due to: " + e);
            }
        }
        return hasDeclaredMethod;
    }

    /**
     * Only sets a flag; the scripts are injected on the next processPageFinished for an http, file
     * or data:text/html URL.
     */
    public static void reloadJS() {
        reloadJsPending = true;
    }

    /**
     * Never null after construction, so every forwarding call below has a target.
     */
    private final WebViewClient delegate;
    private final WebView webView;

    // Make this class not usable from outside
    private TTWebViewClientWrapper(WebView webView, WebViewClient delegate) {
        this.webView = webView;
        // A missing client is replaced by a plain WebViewClient, which keeps the default behaviour
        // for forwarded callbacks.
        this.delegate = delegate != null ? delegate : new WebViewClient();
        // The wrapping path does not reach the else branch of injectIfRequired, so the interfaces
        // must be added here.
        addJavascriptInterfaces(this.webView);
    }

    // Re-injects all TTW scripts into the element's web view
    public static void reloadJSScripts(TTNativeWebViewElement elem) {
        // Injects at once, bypassing the pending flags and the URL comparison in
        // processPageFinished.
        injectAllScripts(elem.getView());
    }

    /**
     * Set only by addJavascriptInterfaces and never reset; being static, it affects injection into
     * every web view.
     */
    private static boolean specialScriptInjection = false;
    
    /**
     * Each script is posted separately onto the view's message queue, so the loads run on the UI
     * thread in the order they are posted. In concatenated mode the parts are named by their
     * index, "0", "1" and so on, up to the length of the script data array. Otherwise the fixed
     * file list is posted, with TTWinit.js last.
     */
    private static void injectAllScripts(final WebView webView) {
        if (TTLog.s_debug) {
            TTLog.debug("Loading and evaluating all TTW scripts"); 
        }

        if (TTAUTResourceLoader.isConcatenated()) {
            // Only the array length is used here; each part's text is fetched by name when it
            // runs.
            String[] scriptData = TTScriptDataLoader.getScriptData();
            
            if (specialScriptInjection) {
                for (int i = 0; i < scriptData.length; i++) {
                    String name = String.valueOf(i);
                    // Under special injection the script text itself is placed in the javascript:
                    // URL, instead of the page calling back into TTResources to fetch it.
                    loadConcatenatedScript(webView, name);
                }
            } else {
                for (int i = 0; i < scriptData.length; i++) {
                    String name = String.valueOf(i);
                    loadScriptFile(webView, name);
                }
            }    
        } else {
            loadScriptFile(webView, "TTW.js");
            loadScriptFile(webView, "Automation/elementFinders.js");
            loadScriptFile(webView, "Automation/findElement.js");
            loadScriptFile(webView, "Recording/getLocator.js");
            loadScriptFile(webView, "Recording/locatorBuilders.js");
            loadScriptFile(webView, "Automation/automationUtils.js");
            loadScriptFile(webView, "Automation/cookieUtils.js");
            loadScriptFile(webView, "Automation/getOutput.js");
            loadScriptFile(webView, "Automation/performAction.js");
            loadScriptFile(webView, "Automation/performWait.js");
            loadScriptFile(webView, "Automation/TTWAutomation.js");
            loadScriptFile(webView, "Recording/TTWRecorder.js");
            loadScriptFile(webView, "TouchTestLocator/TouchTestLocator.js");
            loadScriptFile(webView, "TTWinit.js");
            if (TTLog.s_debug) {
                TTLog.debug("All TTW scripts are loaded"); 
            }
        }
    }
    
    private static void loadConcatenatedScript(final WebView webView, final String name) {
        webView.post(new Runnable() {
            
            @Override
            public void run() {
                if (TTLog.s_debug) {
                    TTLog.debug("Loading and evaluating " + name); 
                }
                // The script text is read when the runnable runs on the UI thread, not when it is
                // posted.
                webView.loadUrl("javascript:" + TTAUTResourceLoader.loadScript(name));
            }
        });
    }
    /**
     * Builds a javascript: URL that evaluates the text returned by the TTResources interface, so
     * addJavascriptInterfaces must have run on this view first. For example, "TTW.js" becomes
     * javascript:eval(TTResources.loadResource('TTW.js'));.
     */
    private static void loadScriptFile(final WebView webView, final String scriptFileToLoad){
    
        webView.post(new Runnable() {
            @Override
            public void run() 
            {
                if (TTLog.s_debug) {
                    TTLog.debug("Loading and evaluating " + scriptFileToLoad); 
                }    
                // Inject the requested javascript files
                String loadResourceString = "javascript:eval(TTResources.loadResource('"+scriptFileToLoad+"'));";
                webView.loadUrl(loadResourceString);
            }
        });
        
    }

    /**
     * Handles three recorder commands, chosen by the prefix that follows the scheme. Any other
     * recorder URL is ignored.
     */
    private static void handleRecordingUrl(WebView view, String url) {
        
        if (!TTRecorder.isRecording()) {
            // Not recording - no need to extract record details
            return;
        }
        
        // Special case as in this instance we want to define an action to be output on the next event rather than provide specific detail
        if (url.startsWith(TTW_URL_PREFIX+"pendingType")) {
            try {
                URI uri = new URI(url);
                String value = "";
                String locator = "";
                String isPassword = "false";
                for (NameValuePair param : URLEncodedUtils.parse(uri, "UTF-8")) 
                {
                    if ("value".equals(param.getName())) 
                    {
                        value = URLDecoder.decode(param.getValue());
                    } 
                    else if ("locator".equals(param.getName())) 
                    {
                        locator = URLDecoder.decode(param.getValue());
                    }
                    else if ("isPassword".equals(param.getName())) 
                    {
                        isPassword = param.getValue();
                    }
                }

                // Nothing is recorded unless both value and locator are non-empty; parse errors
                // are logged and also record nothing.
                if (value.length() > 0 && locator.length() > 0) {
                    TouchTestDriver.getInstance().setPendingType(value, locator, Boolean.valueOf(isPassword));
                }
                
            } catch(Exception e) {
                TTLog.log("Unable to record url : " + url, e);
            }
        } else if (url.startsWith(TTW_URL_PREFIX+"keyboardReturn")) {
            // Text typed before the key is flushed first, so the recording lists the typing before
            // the return key.
            if (TouchTestDriver.getInstance().isPendingType()) {
                TTRecorder.recordPendingType();
            }
            TTRecorder.recordKeyboardReturn(view); 
        } else if (url.startsWith(TTW_URL_PREFIX+"keyboardTab")) {
            // Same flush as for the return key, so pending text precedes the tab.
            if (TouchTestDriver.getInstance().isPendingType()) {
                TTRecorder.recordPendingType();
            }
            TTRecorder.recordKeyboardTab(view);
        }

    }

    /**
     * Like most overrides below, this only logs in debug mode and forwards to the delegate.
     * onPageStarted, onPageFinished and shouldOverrideUrlLoading are the ones that add tool logic.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (TTLog.s_debug) {
            TTLog.debug("equals " + view + ", " + url + ", " + isReload);
        }
        this.delegate.doUpdateVisitedHistory(view, url, isReload);
    }

    /**
     * Equality, hashCode and toString all come from the delegate, so the wrapper reports the
     * delegate's identity.
     */
    @Override
    public boolean equals(Object o) {
        if (TTLog.s_debug) {
            TTLog.debug("equals " + o);
        }
        return this.delegate.equals(o);
    }

    @Override
    public int hashCode() {
        if (TTLog.s_debug) {
            TTLog.debug("hashCode");
        }
        return this.delegate.hashCode();
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (TTLog.s_debug) {
            TTLog.debug("onFormResubmission " + view + ", " + dontResend + ", " + resend);
        }
        this.delegate.onFormResubmission(view, dontResend, resend);
    }

    
    @Override
    public void onLoadResource(WebView view, String url) {
        if (TTLog.s_debug) {
            TTLog.debug("onLoadResource " + view + ", " + url);
        }
        delegate.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Injects the TTW scripts where needed before delegating
        processPageFinished(webView, url);
        // Injection is posted before the app's own handler runs, so scripts queued by the app
        // after this call are evaluated after the tool scripts.
        delegate.onPageFinished(webView, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (TTLog.s_debug) {
            TTLog.debug("onPageStarted " + view + ", " + url + ", " + favicon);
        }
        // The flag is set before the app's handler runs, so the matching onPageFinished will
        // inject.
        processPageStarted(view, url, favicon);
        this.delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (TTLog.s_debug) {
            TTLog.debug("onReceivedError " + view + ", " + errorCode + ", " + description + ", " + failingUrl);
        }
        this.delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (TTLog.s_debug) {
            TTLog.debug("onReceivedHttpAuthRequest " + view + ", " + handler + ", " + host + ", " + realm);
        }
        this.delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (TTLog.s_debug) {
            TTLog.debug("onReceivedSslError " + view + ", " + handler + ", " + error);
        }
        this.delegate.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (TTLog.s_debug) {
            TTLog.debug("onScaleChanged " + view + ", " + oldScale + ", " + newScale);
        }
        this.delegate.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (TTLog.s_debug) {
            TTLog.debug("onTooManyRedirects " + view + ", " + cancelMsg + ", " + continueMsg);
        }
        this.delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (TTLog.s_debug) {
            TTLog.debug("onUnhandledKeyEvent " + view + ", " + event);
        }
        this.delegate.onUnhandledKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (TTLog.s_debug) {
            TTLog.debug("shouldOverrideKeyEvent " + view + ", " + event);
        }
        return this.delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Tool URLs are answered here and never reach the app's client; any other URL is decided
        // by the delegate.
        boolean returnVal = processUrlLoading(view, url);
        if (!returnVal) {
            returnVal = this.delegate.shouldOverrideUrlLoading(view, url);
        }
        return returnVal;
    }

    @Override
    public String toString() {
        if (TTLog.s_debug) {
            TTLog.debug("toString");
        }
        return this.delegate.toString();
    }

    /**
     * Exposed to page script as autGetRecordedAction. It wraps the action text in square brackets,
     * making a one-element JSON array for the driver, and answers "added".
     */
    static class AUTGetRecordedAction extends AbstractAUTGetRecordedAction {
        @Override
        public String proxyAddAction(String aRecordedAction) {
            // Hand the recorded action to the driver
            TTLog.log("Add action \'" + aRecordedAction + "\'");
            TouchTestDriver.getInstance().addJSONRecordedAction("[" + aRecordedAction + "]");
            return "added";
        }
  
    }

}
