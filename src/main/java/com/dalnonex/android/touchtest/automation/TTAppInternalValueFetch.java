/*
 * Runnable that asks TouchTestApi for an app-internal value, named by a string and given an
 * argument map. It stores the answer under the key "result" in a map the caller supplies, so the
 * caller reads the value once run has finished.
 */
package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestApi;

import java.util.Map;

class TTAppInternalValueFetch implements Runnable {
    final TTAutomationTaskHandler taskHandler;
    private final TouchTestApi touchTestApi;
    private final String valueToAccess;
    private final Map arguments;
    private final Map result;

    TTAppInternalValueFetch(TTAutomationTaskHandler handler, TouchTestApi touchTestApi, String valueToAccess, Map arguments, Map result) {
        taskHandler = handler;
        this.touchTestApi = touchTestApi;
        this.valueToAccess = valueToAccess;
        this.arguments = arguments;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            this.result.put("result", this.touchTestApi.getAppInternalValue(this.valueToAccess, this.arguments));
        } catch (Exception e) {
            // When the call throws, nothing is put, so the result map keeps whatever it held
            // before and the failure shows only in the log.
            TTLog.log("Exception in TouchTestApi.getAppInternalValue(): valueToAccess: " + this.valueToAccess + ", args: " + this.arguments + ", " + e);
        }
    }
}
