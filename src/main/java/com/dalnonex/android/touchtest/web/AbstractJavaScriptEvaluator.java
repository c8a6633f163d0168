package com.dalnonex.android.touchtest.web;

import android.webkit.JavascriptInterface;

/**
 * Abstract JavaScript interface handler: calls made from JavaScript to
 * {@link #didFinishEvaluation(String, String, String)} are forwarded to
 * {@link #proxyDidFinishEvaluation(String, String, String)}.
 */
public abstract class AbstractJavaScriptEvaluator {
    /**
     * Only methods carrying this annotation can be called from page JavaScript on Android 4.2 and
     * later. The returned string goes back to the calling script.
     */
    @JavascriptInterface
    public String didFinishEvaluation(String passback, String rawScript, String rawJsonData) {
        return proxyDidFinishEvaluation(passback, rawScript, rawJsonData);
    }

    public abstract String proxyDidFinishEvaluation(String passback, String rawScript,
            String rawJsonData);
}
