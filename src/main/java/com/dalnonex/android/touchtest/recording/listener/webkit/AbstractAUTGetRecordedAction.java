package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.JavascriptInterface;

/**
 * AbstractAUTGetRecordedAction should be overridden when any callback is required.
 */
public abstract class AbstractAUTGetRecordedAction {
    //proxy method for addAction
    @JavascriptInterface
    public String addAction(String jsonAction) {
        // The JSON text from the page reaches the subclass unchanged, and its return value goes
        // back to the script.
        return proxyAddAction(jsonAction);
    }

    public abstract String proxyAddAction(String jsonAction);
}
