package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.JavascriptInterface;

/**
 * AbstractAUTCheckActive should be overridden when any callback is required. It is optional.
 */
public abstract class AbstractAUTCheckActive {
    //proxy method for setting the web page load property
    @JavascriptInterface
    public String setWebPageLoad(int rnd) {
        // Only this annotated method is reachable from page JavaScript. The argument and the
        // returned string pass straight through the subclass.
        return proxySetWebPageLoad(rnd);
    }

    public abstract String proxySetWebPageLoad(int rnd);
}
