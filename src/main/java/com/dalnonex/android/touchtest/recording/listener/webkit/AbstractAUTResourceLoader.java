package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.JavascriptInterface;

/**
 * AbstractAUTResourceLoader should be overridden when any callback is required.
 */
public abstract class AbstractAUTResourceLoader {
    //proxy method for loadResource
    //this is used to load relevant JS scripts for recording and playback.
    @JavascriptInterface
    public String loadResource(String scriptPath) {
        // The argument is forwarded unchanged. TTAUTResourceLoader reads it either as an index or
        // as a resource path.
        return proxyLoadResource(scriptPath);
    }

    public abstract String proxyLoadResource(String scriptPath);
}
