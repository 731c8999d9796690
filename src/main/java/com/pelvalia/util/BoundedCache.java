/*
 * Access order (the true flag) moves an entry to the end on each get or put; after each put,
 * removeEldestEntry drops the front entry once size exceeds maxEntries.
 */
package com.pelvalia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory cache that holds at most maxEntries values, dropping the least recently used one first.
 */
public class BoundedCache extends LinkedHashMap {
    private final int maxEntries;

    public BoundedCache(int maxEntries) {
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxEntries;
    }
}
