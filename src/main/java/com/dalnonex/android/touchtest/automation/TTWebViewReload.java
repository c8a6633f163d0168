/*
 * Runnable that reloads the page in the WebView behind a TTNativeWebViewElement; a null element
 * makes run do nothing.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;

class TTWebViewReload
implements Runnable {
    private final TTNativeWebViewElement reloadedWebview;

    TTWebViewReload(TTNativeWebViewElement webview) {
        this.reloadedWebview = webview;
    }

    @Override
    public void run() {
        if (this.reloadedWebview != null) {
            this.reloadedWebview.getView().reload();
        }
    }
}
