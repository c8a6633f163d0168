package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;

/**
 * The TTWebChromeClient class is used to wrap original user's AppTest WebChromeClient object attached to a
 * WebView elements.
 * All of the WebChromeClient callback methods are implemented in this TT proxy class; each one logs the
 * event and then routes the call to the wrapped user application's WebChromeClient object.
 *
 */
public class TTWebChromeClient extends WebChromeClient {

    /**
     * Each callback uses this client when it is non-null. Otherwise the void callbacks do nothing
     * beyond logging, and those that return a value use WebChromeClient's own default.
     */
    private WebChromeClient wrappedClient;

    /**
     * Construct a default TTWebChromeClient object to wrap a Webkit default WebChromeClient object
     * so TT can capture & override all it's callback methods to perform TT recording related operations.
     *
     */
    public TTWebChromeClient() {
        // Wrapping a plain WebChromeClient makes every forwarded call behave as the platform
        // default.
        this(new WebChromeClient());
    }

    /**
     * Construct a TTWebChromeClient object to wrap the original user application's WebChromeClient object
     * so TT can capture & override all it's callback methods to perform TT recording related operations.
     *
     * @param client the original user application's WebChromeClient object to be wrapped.
     */
    public TTWebChromeClient(WebChromeClient client) {
        // A null client is accepted; every callback checks for it before forwarding.
        this.wrappedClient = client;
    }


    /**
     * Called when the current page has made some progress in a WebView load event.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onProgressChanged operations.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Each callback logs through TTLog.debug before forwarding, so the log shows the event
        // even if the wrapped client throws.
        TTLog.debug("onProgressChanged WebView: " + view + ", newProgress: " + newProgress);
        if (wrappedClient != null){
            wrappedClient.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Called when a new WebView window is being requested by the user application running in a WebView.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onCreateWindow operations.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        TTLog.debug("onCreateWindow WebView: " + view + ", isDialog: " + isDialog + ", isUserGesture: " + isUserGesture + ", resultMsg: " + resultMsg);
        // The boolean tells the WebView whether the new window is being created. It comes from the
        // wrapped client, or from the default when none is wrapped.
        return wrappedClient != null ?wrappedClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg):
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    /**
     * Called when a WebView should be closed, including any parent views that are
     * created for the sole purpose of holding the WebView.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onCloseWindow operations.
     */
    @Override
    public void onCloseWindow(WebView window) {
        TTLog.debug("onCloseWindow WebView: " + window);
        if (wrappedClient != null){
            // With no wrapped client, a close request is only logged.
            wrappedClient.onCloseWindow(window);
        }
    }

    /**
     * Called when a JavaScript alert dialog is requested.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onJsAlert operations.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        TTLog.debug("onJsAlert WebView: " + view + ", url: " + url + ", message: " + message + ", result: " + result);
        // Returning true means the handler shows the dialog itself and must confirm result. The
        // same result object is passed through, so that duty stays with the wrapped client.
        return wrappedClient != null ? wrappedClient.onJsAlert(view, url, message, result) :
                super.onJsAlert(view, url, message, result);
    }

    /**
     * Called when a JavaScript confirm dialog is requested.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onJsConfirm operations.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        TTLog.debug("onJsConfirm WebView: " + view + ", url: " + url + ", message: " + message + ", result: " + result);
        // Same rule as onJsAlert: if the wrapped client returns true, it must confirm or cancel
        // result.
        return wrappedClient != null ? wrappedClient.onJsConfirm(view, url, message, result) :
                super.onJsConfirm(view, url, message, result);
    }

    /**
     * Called when a JavaScript prompt dialog is requested.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onJsPrompt operations.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        TTLog.debug("onJsPrompt WebView: " + view + ", url: " + url + ", message: " + message + ", defaultValue: " + defaultValue + ", result: " + result);
        // defaultValue reaches the wrapped client unchanged, and the user's answer returns only
        // through result.
        return wrappedClient != null ? wrappedClient.onJsPrompt(view, url, message, defaultValue, result) :
                super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * Called when a JavaScript dialog confirming navigation away from the page is requested.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onJsBeforeUnload operations.
     */
    @Override()
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        TTLog.debug("onJsBeforeUnload WebView: " + view + ", url: " + url + ", message: " + message + ", result: " + result);
        // Whether the page may be left is decided by the wrapped client or the default, never by
        // this wrapper.
        return wrappedClient != null ? wrappedClient.onJsBeforeUnload(view, url, message, result) :
                super.onJsBeforeUnload(view, url, message, result);
    }

    /**
     * Deprecated.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onJsTimeout operations.
     */
    @Override()
    public boolean onJsTimeout() {
        TTLog.debug("onJsTimeout");
        // Deprecated on the platform, but still overridden so that any call is logged and
        // forwarded.
        return wrappedClient != null ? wrappedClient.onJsTimeout() :
                super.onJsTimeout();
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onConsoleMessage operations.
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // This older overload forwards without a super fallback. The ConsoleMessage overload below
        // falls back to super when no client is wrapped.
        TTLog.debug("onConsoleMessage message: " + message + ", lineNumber: " + lineNumber + ", sourceID: " + sourceID);
        if (wrappedClient != null){
            wrappedClient.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onConsoleMessage operations.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        TTLog.debug("onConsoleMessage consoleMessage: " + consoleMessage);
        // The boolean says whether the message was handled. It is passed through so console output
        // behaves as the wrapped client or default decides.
        return wrappedClient != null ? wrappedClient.onConsoleMessage(consoleMessage) :
                super.onConsoleMessage(consoleMessage);
    }

    /**
     * Returns the default poster image shown for a video that has none.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient getDefaultVideoPoster operation.
     */
    @Override()
    public Bitmap getDefaultVideoPoster() {
        TTLog.debug("getDefaultVideoPoster, returning a bitmap");
        // The message is logged before the call, so the bitmap returned may still be null.
        return wrappedClient != null ? wrappedClient.getDefaultVideoPoster() :
                super.getDefaultVideoPoster();
    }

    /**
     * Returns the view shown while a video is loading.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient getVideoLoadingProgressView operation.
     */
    @Override()
    public View getVideoLoadingProgressView() {
        TTLog.debug("getVideoLoadingProgressView, returning a view");
        // As with the poster, the view returned may be null even though the log line says a view
        // is returned.
        return wrappedClient != null ? wrappedClient.getVideoLoadingProgressView() :
                super.getVideoLoadingProgressView();
    }

    /**
     * Obtain a list of all visited history items, used for link coloring.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient getVisitedHistory operation.
     */
    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        TTLog.debug("getVisitedHistory, callback: " + callback);
        if (wrappedClient != null){
            // With no wrapped client, the callback is never invoked and no history is supplied.
            wrappedClient.getVisitedHistory(callback);
        }
    }

    /**
     * Invoked when the web page exceeds a storage quota limit.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient operations.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        TTLog.debug("onExceededDatabaseQuota url: " + url + ", databaseIdentifier: " + databaseIdentifier + ", currentQuota: " +
                currentQuota + ", estimatedSize: " + estimatedSize + ", totalUsedQuota: " + totalUsedQuota + ", quotaUpdater: " + quotaUpdater);
        if (wrappedClient != null){
            // quotaUpdater goes only to the wrapped client; with none, this wrapper never calls
            // it.
            wrappedClient.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
        }
    }

    /**
     * The host application should hide the custom view.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient operations.
     */
    @Override
    public void onHideCustomView() {
        TTLog.debug("onHideCustomView");
        if (wrappedClient != null){
            // Hiding only happens in the wrapped client; with none, this is log-only.
            wrappedClient.onHideCustomView();
        }
    }

    /**
     * Notify the host application that the Geolocation API created a permission
     * state for geolocation access by origin that currently does not have a
     * set permission state.
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient operations.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        TTLog.debug("onGeolocationPermissionsShowPrompt origin: " + origin + ", callback: " + callback);
        if (wrappedClient != null){
            // callback goes only to the wrapped client; with none, the origin gets no answer from
            // this wrapper.
            wrappedClient.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient operations.
     */
    @Override
    public void onGeolocationPermissionsHidePrompt() {
        TTLog.debug("onGeolocationPermissionsHidePrompt");
        if (wrappedClient != null){
            // Nothing but the log happens when no client is wrapped.
            wrappedClient.onGeolocationPermissionsHidePrompt();
        }
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onReachedMaxAppCacheSize operations.
     */
    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        TTLog.debug("onReachedMaxAppCacheSize spaceNeeded: " + spaceNeeded + ", totalUsedQuota: " + totalUsedQuota + ", quotaUpdater: " + quotaUpdater);
        if (wrappedClient != null){
            // As with the database quota, only the wrapped client can answer through quotaUpdater.
            wrappedClient.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
        }
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onReceivedTitle operations.
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        TTLog.debug("onReceivedTitle WebView: " + view + ", title: " + title);
        if (wrappedClient != null){
            // The page title is logged in full before it is forwarded.
            wrappedClient.onReceivedTitle(view, title);
        }
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onReceivedIcon operations.
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        TTLog.debug("onReceivedIcon WebView: " + view + ", icon: " + icon);
        if (wrappedClient != null){
            // Only the bitmap's string form is logged, not its pixels.
            wrappedClient.onReceivedIcon(view, icon);
        }
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onReceivedTouchIconUrl operations.
     */
    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        TTLog.debug("onReceivedTouchIconUrl WebView: " + view + ", url: " + url + ", precomposed: " + precomposed);
        if (wrappedClient != null){
            // precomposed is passed through unchanged with the icon URL.
            wrappedClient.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onShowCustomView operations.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        TTLog.debug("onShowCustomView WebView: " + view + ", callback: " + callback);
        if (wrappedClient != null){
            // The log calls this a WebView, but view is whatever custom view the page supplies.
            // callback goes only to the wrapped client.
            wrappedClient.onShowCustomView(view, callback);
        }
    }

    /**
     * This is a wrapper method used for logging purpose only while at the same time not interfering
     * with the underlying user application's WebChromeClient onRequestFocus operations.
     */
    @Override
    public void onRequestFocus(WebView view) {
        TTLog.debug("onRequestFocus WebView: " + view);
        if (wrappedClient != null){
            // With no wrapped client, a focus request is only logged.
            wrappedClient.onRequestFocus(view);
        }
    }
}
