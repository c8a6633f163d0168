/*
 * Process-wide registry mapping session IDs to their TTTaskHandlerThread. Every map access holds
 * one private lock, so the poll loop and the handler threads can read and change it concurrently.
 */
package com.dalnonex.android.touchtest.taskhandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTSessionDictionary {
	private static TTSessionDictionary instance = null;
	private Map<String, TTTaskHandlerThread> taskHandlerThreads;
	private Object lock;
	
	private TTSessionDictionary() {
		taskHandlerThreads = new HashMap<String, TTTaskHandlerThread>();
		lock = new Object();
	}
	
	/**
	 * Creation is guarded on the class monitor, so concurrent first calls still get one instance.
	 */
	public static TTSessionDictionary getSharedManager() {
		synchronized (TTSessionDictionary.class) {
			if (instance == null) {
				instance = new TTSessionDictionary();
			} 
		}
		return instance;
	}
	
	public TTTaskHandlerThread getObjectForKey(String sessionID) {
		synchronized (lock) { 
			return taskHandlerThreads.get(sessionID);
		}
	}
	
	public void setObjectForKey(TTTaskHandlerThread value, String key) {
		synchronized (lock) {
			taskHandlerThreads.put(key, value);
		}
	}
	
	public TTTaskHandlerThread removeObjectForKey(String key) {
		synchronized (lock) {
			return taskHandlerThreads.remove(key);
		}
	}
	
	public int getCount() {
		synchronized (lock) {
			return taskHandlerThreads.size();
		}
	}
	
	/**
	 * Returns an array copied under the lock; later map changes don't affect it. Its order follows
	 * HashMap iteration, not insertion.
	 */
	public String[] getAllKeys() {
		synchronized (lock) {
			List<String> keys = new ArrayList<String>();
			for (String key : taskHandlerThreads.keySet()) {
				keys.add(key);
			}
			return keys.toArray(new String[keys.size()]);
		}
	}
}
