/*
 * Background thread, started by ObjectCache, that sweeps the FRAME and UI group tables in an
 * endless loop and holds the outer cache table's lock during each sweep.
 */
package main;

import java.util.Enumeration;
import java.util.Hashtable;

final class CacheCleaner extends Thread {

    public final void run() {
        // Every five seconds, removes FRAME and UI entries whose timestamp is more than five seconds old.

        for (;;) {
            synchronized (ObjectCache.cache) {
                for (int groupIndex = 0; groupIndex < ObjectCache.groups.length; groupIndex++) {
                    Hashtable table;
                    // A group's table exists only after getCache has first been asked for it, so a
                    // group that is still missing is skipped.
                    if ((table = (Hashtable) ObjectCache.cache.get(ObjectCache.groups[groupIndex])) == null) {
                        continue;
                    }
                    for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                        String key;
                        CacheItem entry = (CacheItem) table.get(key = (String) keys.nextElement());
                        // For example, an entry stamped at 1000 ms is dropped on the first sweep
                        // after 6000 ms.
                        if (System.currentTimeMillis() - entry.timestamp > 5000L) {
                            table.remove(key);
                        }
                    }

                }

            }
            try {
                Thread.sleep(5000L);
                continue;
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
        }
    }
}
