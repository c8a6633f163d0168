/*
 * Runnable that tells TouchTestApi a whole-frame screenshot has been taken by calling
 * afterCaptureScreenshot with a null view. Any exception from that call is logged and swallowed,
 * so it never leaves run.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestApi;

class TTAfterFrameScreenshotHook implements Runnable {
    final TTAutomationTaskHandler taskHandler;
    private final TouchTestApi touchTestApi;

    TTAfterFrameScreenshotHook(TTAutomationTaskHandler handler, TouchTestApi touchTestApi) {
        taskHandler = handler;
        this.touchTestApi = touchTestApi;
    }

    @Override
    public void run() {
        try {
            this.touchTestApi.afterCaptureScreenshot(null);
        } catch (Exception e) {
            TTLog.log("Exception in TouchTestApi.afterCaptureScreenshot(): view: null, " + e);
        }
    }
}
