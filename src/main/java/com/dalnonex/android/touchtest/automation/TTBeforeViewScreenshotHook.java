/*
 * Runnable that notifies TouchTestApi before a screenshot of a single view is captured, passing
 * the view held since construction to beforeCaptureScreenshot. Any exception is caught and logged
 * with that view, so it does not escape run.
 */
package com.dalnonex.android.touchtest.automation;

import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestApi;

class TTBeforeViewScreenshotHook implements Runnable {
    final TTAutomationTaskHandler taskHandler;
    private final TouchTestApi touchTestApi;
    private final View screenshotView;

    TTBeforeViewScreenshotHook(TTAutomationTaskHandler handler, TouchTestApi touchTestApi, View view) {
        taskHandler = handler;
        this.touchTestApi = touchTestApi;
        this.screenshotView = view;
    }

    @Override
    public void run() {
        try {
            this.touchTestApi.beforeCaptureScreenshot(this.screenshotView);
        } catch (Exception e) {
            TTLog.log("Exception in TouchTestApi.beforeCaptureScreenshot(): view: " + this.screenshotView + ", " + e);
        }
    }
}
