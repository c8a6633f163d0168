/*
 * Receives a script evaluation result through the JavaScript bridge, logs the view tag, script and
 * result, then hands all three to the web view and then to its client, and returns the raw JSON
 * text unchanged to the caller.
 */
package com.dalnonex.android.touchtest.web;

import com.dalnonex.android.touchtest.TTLog;

/**
 * JavaScript bridge which forwards evaluation results to a provided
 * {@link JavaScriptEvaluationEnabledWebView} and {@link JavaScriptEvaluationEnabledWebViewClient}.
 */
public class JavaScriptEvaluator extends AbstractJavaScriptEvaluator {

    private JavaScriptEvaluationEnabledWebView webView;
    private JavaScriptEvaluationEnabledWebViewClient webViewClient;

    public JavaScriptEvaluator(JavaScriptEvaluationEnabledWebView webView, JavaScriptEvaluationEnabledWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    @Override
    public String proxyDidFinishEvaluation(String passback, String rawScript, String rawJsonData) {

        TTLog.log("Result of Script evaluation on view: " + passback);
        TTLog.log("                             script: " + rawScript);
        TTLog.log("                             result: " + rawJsonData);

        // The view is notified before the client, so the client sees the result only after the
        // view has handled it; if the view call throws, the client is not notified.
        this.webView.didFinishEvaluation(passback, rawScript, rawJsonData);
        this.webViewClient.didFinishEvaluation(passback, rawScript, rawJsonData);

        return rawJsonData;
    }
}
