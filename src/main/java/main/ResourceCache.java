/*
 * Keeps named caches in one shared Hashtable and creates each one on first request. FRAME, UI and
 * MAPIMG get Hashtables, and any other name gets a plain Object. Loading the class starts a
 * CacheCleaner thread.
 */
package main;

import java.util.Hashtable;

public final class ResourceCache {
	public static Hashtable caches = new Hashtable();
	public static final String[] categories = new String[]{
		"FRAME",	
		"UI"
	};
	
	public static Object getCache(final String category) {
		Object cache = caches.get(category);
		if(cache == null) {
			if("FRAME".equals(category)) {
				cache = new Hashtable();
			} else if("UI".equals(category)) {
				cache = new Hashtable();
			} else if("MAPIMG".equals(category)) {
				cache = new Hashtable();
			} else {
				// getEntry casts to Hashtable, so calling it with any other category fails with
				// ClassCastException.
				cache = new Object();
			}
			caches.put(category, cache);
		}
		
		return cache;
	}
	
	public static void putEntry(final String category, final String name, final CacheItem value) {
		Object cache;
		
		cache = getCache(category);
		if(cache != null) {
			
			if("FRAME".equals(category) || "UI".equals(category)) {
				// FRAME and UI stop accepting puts at 50 entries, which also drops replacements of
				// existing names; MAPIMG has no limit, and other categories are ignored.
				if(((Hashtable)cache).size() < 50) {
					((Hashtable)cache).put(name, value);
				}
			} else if("MAPIMG".equals(category)) {
				((Hashtable)cache).put(name, value);
			}
		}
	}
	
	public static CacheItem getEntry(final String category, final String name) {
		return (CacheItem)((Hashtable)getCache(category)).get(name);
	}
	static {
		new CacheCleaner().start();
	}
}
