/*
 * Process-wide notifier: listeners register on the single shared instance, and
 * notifyListenersViewChanged calls onViewChange on each of them in the order they were added.
 */
package com.dalnonex.android.touchtest.taskhandler;

import java.util.concurrent.CopyOnWriteArrayList;

import com.dalnonex.android.utils.TTViewChangeListener;

/**
 * Tells its listeners that the app's views have changed.
 */
public class TTViewChange {
	private static final TTViewChange instance = new TTViewChange();

	/**
	 * Notification iterates a snapshot of this copy-on-write list, so listeners may be added or
	 * removed during it; addIfAbsent prevents double registration.
	 */
	private final CopyOnWriteArrayList<TTViewChangeListener> listeners = new CopyOnWriteArrayList<TTViewChangeListener>();

	public static TTViewChange getInstance() {
		return instance;
	}

	public void addListener(TTViewChangeListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(TTViewChangeListener listener) {
		listeners.remove(listener);
	}

	public void notifyListenersViewChanged() {
		for (TTViewChangeListener listener : listeners) {
			listener.onViewChange();
		}
	}
}
