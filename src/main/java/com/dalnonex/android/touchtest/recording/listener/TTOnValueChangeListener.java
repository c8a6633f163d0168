package com.dalnonex.android.touchtest.recording.listener;

import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.Hashtable;
import java.util.Map;

/**
 * Records a picker value only after it has stayed unchanged for delayMillis. Scrolling through
 * many values therefore yields one recorded pick.
 */
public class TTOnValueChangeListener implements NumberPicker.OnValueChangeListener {

    private static long delayMillis = 500;
    private static Thread watcherThread = null;
    private static final Object lock = new Object();
    private static Map<NumberPicker, Long> pendingPickers = new Hashtable<>();

    private NumberPicker.OnValueChangeListener inner;

    public TTOnValueChangeListener(NumberPicker.OnValueChangeListener inner) {
        // Create a watcher thread if it wasn't previously created
        if (TTRecorder.isRecording()) {
            // The watcher starts only if recording is active when a listener is created. The field
            // is checked again under the lock before a thread is created.
            if (watcherThread == null) {
                synchronized (lock) {
                    if (watcherThread == null) {
                        watcherThread = new Thread(new Watcher(), "TTThread-2");
                        watcherThread.start();
                    }
                }
            }
        }

        // The listener of a recorder put in place before is passed on to, not the recorder, so
        // the app's listener is kept when a picker is wrapped again.
        this.inner = inner instanceof TTOnValueChangeListener ? ((TTOnValueChangeListener) inner).inner : inner;
    }

    @Override
    public void onValueChange(NumberPicker npView, int oldVal, int newVal) {
        // Each change restarts that picker's quiet period, and the latest timestamp replaces the
        // earlier one.
        pendingPickers.put(npView, System.currentTimeMillis());

        synchronized (lock) {
            // Wakes the watcher if it is waiting on an empty map.
            lock.notify();
            TTLog.log("TTOnValueChangeListener.Watcher resumed");
        }

        if (null != inner) {
            inner.onValueChange(npView, oldVal, newVal);
        }
    }

    private static class Watcher implements Runnable {
        public void run() {
            while (true) {
                // Iterates over a copy, so removals and concurrent puts do not disturb the loop.
                Map<NumberPicker, Long> copy = new Hashtable<>(pendingPickers);
                for (NumberPicker key : copy.keySet()) {
                    long valueTime = copy.get(key);
                    // With the 500 ms delay, a picker last changed at t=1000 is recorded on the
                    // first pass after t=1500.
                    if (System.currentTimeMillis() - valueTime > delayMillis) {
                        // Delayed record the change
                        TTRecorder.recordPicker(key, key.getValue());
                        // Remove the picker from the map
                        pendingPickers.remove(key);
                    }
                }

                // Sleep for a moment or until notified
                if (pendingPickers.size() == 0) {
                    synchronized (lock) {
                        try {
                            TTLog.log("TTOnValueChangeListener.Watcher on hold");
                            // Checked again under the lock: a change put in since the check above
                            // notified before this wait and would not wake it.
                            if (pendingPickers.size() == 0) lock.wait();
                        } catch (InterruptedException e) {
                            TTLog.log("TTOnValueChangeListener.Watcher.wait interrupted");
                            // An interrupt only restarts the loop. This thread never exits.
                            continue;
                        }
                    }
                } else {
                    try {
                        // While changes are pending, the map is polled every 166 ms (500 / 3). A
                        // record can lag its quiet period by up to that amount.
                        Thread.sleep(delayMillis / 3);
                    } catch (InterruptedException e) {
                        TTLog.log("TTOnValueChangeListener.Watcher.sleep interrupted");
                        continue;
                    }
                }
            }
        }
    }

}
