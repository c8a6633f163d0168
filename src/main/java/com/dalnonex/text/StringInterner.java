package com.dalnonex.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread safe string pooling, backed by a small access-ordered cache
 * in front of {@link String#intern()}.
 */
@SuppressWarnings("serial")
public final class StringInterner extends LinkedHashMap<String,String>
{
    private static final int MAX_ENTRIES = 192;
	public static final StringInterner INSTANCE = new StringInterner();

	private StringInterner()
    {
		// The third argument selects access order, so get() moves an entry to the end and eviction
		// drops the least recently used.
		super(MAX_ENTRIES, 0.8f, true);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String,String> eldest) {
		// Evicts once the cache holds more than 192 entries; evicted strings stay in the JVM pool
		// and are only dropped from this cache.
		return size() > MAX_ENTRIES;
	}

    /**
     * Returns an internalized representation of the given {@link String},
     * caching the most recently used ones.
     * @param str A string.
     * @return An interned string, consisting of the same characters as {@code str}.
     */
    public synchronized String intern(final String str)
    {
    	// Synchronized because an access-ordered get() also changes the map.
    	String interned = get(str);
    	if (interned == null) {
    	  interned = str.intern();
    	  put(interned, interned);
    	}
    	return interned;
    }
}
