package com.dalnonex.android.touchtest.recording.listener;

import android.widget.TabHost;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.lang.ref.WeakReference;

/**
 * Wraps an app's tab listener so the tab tap is recorded before the change is passed on.
 */
public final class TTOnTabChangeListener implements TabHost.OnTabChangeListener {

    private TabHost.OnTabChangeListener inner;
    private TabHost tabHost;

    public TTOnTabChangeListener(TabHost tabHost, TabHost.OnTabChangeListener inner) {
        this.tabHost = tabHost;
        this.inner = inner;
    }

    @Override
    public void onTabChanged(String tabId) {
        boolean found = false;
        // Hosts are matched by identity. Cleared weak references are skipped.
        synchronized (TTRecorder.s_tabHostElementLock) {
            if (TTRecorder.s_tabHostElements.size() > 0) {
                for (WeakReference<TabHost> entry : TTRecorder.s_tabHostElements) {
                    TabHost fixedTabHost = entry.get();
                    if ((null != fixedTabHost) && (fixedTabHost == tabHost)) {
                        found = true;
                        break;
                    }
                }
            }
        }

        // If found, the tabHost is already registered with the recorder
        if (!found) {
            // Only hosts that are not in the recorder's list record the tap; the wrapped listener
            // runs for every change.
            TTRecorder.recordTapWithOptions(tabHost.getCurrentTabView(), null);
        }
        if (inner != null)
            inner.onTabChanged(tabId);
    }
}
