package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * AbstractTTAUTJavaScriptEvaluator should be overridden when any callback is required.
 */
public abstract class AbstractTTAUTJavaScriptEvaluator {
    /**
     * Proxy method for didFinishOutputEvaluation
     * @param command used
     * @param jsonResult received
     */
    @JavascriptInterface
    public void didFinishOutputEvaluation(String command, String jsonResult) {
        // Every call is logged at info level before the subclass runs. The full command and result
        // text appear in the log, however large.
        Log.i("AbstractTTAUTJavaScriptEvaluator",
                "Result of AUT_JS evaluation command: " + command + " = " + jsonResult);
        proxyDidFinishOutputEvaluation(command, jsonResult);
    }

    public abstract void proxyDidFinishOutputEvaluation(String command, String jsonResult);
}
