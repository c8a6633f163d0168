/*
 * Runnable that notifies TouchTestApi just before a whole-frame screenshot is captured by calling
 * beforeCaptureScreenshot with a null view. An exception from that call is logged and not
 * rethrown.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestApi;

class TTBeforeFrameScreenshotHook implements Runnable {
    final TTAutomationTaskHandler taskHandler;
    private final TouchTestApi touchTestApi;

    TTBeforeFrameScreenshotHook(TTAutomationTaskHandler handler, TouchTestApi touchTestApi) {
        taskHandler = handler;
        this.touchTestApi = touchTestApi;
    }

    @Override
    public void run() {
        try {
            this.touchTestApi.beforeCaptureScreenshot(null);
        } catch (Exception e) {
            TTLog.log("Exception in TouchTestApi.beforeCaptureScreenshot(): view: null, " + e);
        }
    }
}
