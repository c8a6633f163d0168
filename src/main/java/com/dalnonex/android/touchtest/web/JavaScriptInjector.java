package com.dalnonex.android.touchtest.web;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;

/**
 * Responsible for injecting a script into a webView (main entry point is the 'injectJavaScript' method).
 */
public class JavaScriptInjector {
    private String injectedScript;

    public JavaScriptInjector(String script) {
        injectedScript = script;
    }

    public String getScriptToBeInjected(String injectionName) {

        TTLog.log("Script to be injected: " + injectedScript);

        return injectedScript;
    }

    /**
     * Wraps the script in an immediately invoked function so its var declarations stay local. For
     * example, "var x=1" loads as javascript:(function(){var x=1})().
     */
    public static void injectJavaScript(WebView webView, final String javaScript) {
        // Load the url with the injected javascript
        String url = "javascript:(function(){" + javaScript + "})()";

        webView.loadUrl(url);
    }
}
