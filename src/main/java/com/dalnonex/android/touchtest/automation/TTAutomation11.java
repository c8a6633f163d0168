package com.dalnonex.android.touchtest.automation;

import android.widget.NumberPicker;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * TouchTest Automation support for NumberPicker listeners.
 * 
 *
 */
public class TTAutomation11 {

	/**
	 * Weak keys let a NumberPicker be garbage collected, and its entry then disappears. Each
	 * picker holds at most one listener.
	 */
	private static Map<NumberPicker, NumberPicker.OnValueChangeListener> pickerListeners = new WeakHashMap<NumberPicker, NumberPicker.OnValueChangeListener>();


	/**
	 * Add numberPicker listener.
	 * 
	 * @param np
	 * @param npListener
	 */
	public static void addNumberPickerListener(NumberPicker np, NumberPicker.OnValueChangeListener npListener) {
		// WeakHashMap is not thread-safe, so every access locks the map itself. A later put for
		// the same picker replaces the earlier listener.
		synchronized(pickerListeners) {
			pickerListeners.put(np, npListener);
		}
	}

	/**
	 * Check if NumberPicker has listener.
	 * 
	 * @param np
	 * @return True if it has a listener, false otherwise.
	 */
	public static boolean hasNumberPickerListener(NumberPicker np) {
		synchronized (pickerListeners) {
			// A picker mapped to a null listener still counts here, although get returns null for
			// it.
			return pickerListeners.containsKey(np);
		}
	}

	
	/**
	 * Get NumberPicker listener.
	 * 
	 * @param np
	 * @return NumberPicker Listener or null if not available.
	 */
	public static NumberPicker.OnValueChangeListener getNumberPickerListener(NumberPicker np) {
		synchronized (pickerListeners) {
			return pickerListeners.get(np);
		}
	}

}
