package com.dalnonex.android.touchtest.recording.listener;

/**
 * Handling shake events.
 */

interface OnShakeListener {
    /**
     * Called once for each detected shake. Implementations decide what to record.
     */
    void onShake();
}
