/*
 * Two-level cache: an outer table maps each category to its own table of CacheItem entries,
 * created on first use. Loading the class starts a CacheCleaner thread, which expires only the
 * FRAME and UI groups; MAPIMG entries are not swept by it.
 */
package main;

import java.util.Hashtable;

public final class ObjectCache {

    public static Hashtable cache = new Hashtable();
    public static final String[] groups = {"FRAME", "UI"};

    static {
        CacheCleaner cleaner = new CacheCleaner();
        cleaner.start();
    }

    public static Object getCache(String category) {
        Object cacheTable = cache.get(category);
        if (cacheTable == null) {
            if ("FRAME".equals(category)) {
                cacheTable = new Hashtable();
            } else if ("UI".equals(category)) {
                cacheTable = new Hashtable();
            } else if ("MAPIMG".equals(category)) {
                cacheTable = new Hashtable();
            } else {
                // An unknown category gets a plain Object stored in its place, which putEntry
                // ignores.
                cacheTable = new Object();
            }
            cache.put(category, cacheTable);
        }
        return cacheTable;
    }

    public static void putEntry(String category, String key, CacheItem entry) {
        Object table = getCache(category);
        if (table == null) {
            return;
        }
        if ("FRAME".equals(category) || "UI".equals(category)) {
            // At 50 entries a FRAME or UI put is dropped instead of evicting anything, until the
            // cleaner frees space.
            if (((Hashtable) table).size() >= 50) {
                return;
            }
            ((Hashtable) table).put(key, entry);
            return;
        }
        if ("MAPIMG".equals(category)) {
            ((Hashtable) table).put(key, entry);
        }
    }

    public static CacheItem getEntry(String category, String key) {
        Hashtable table = (Hashtable) getCache(category);
        return (CacheItem) table.get(key);
    }
}
