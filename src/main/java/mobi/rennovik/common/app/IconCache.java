/*
 * Map from package name to a cached icon and title, with every access synchronized on the map
 * itself.
 */
package mobi.rennovik.common.app;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Cache of application icons and titles, keyed by package name.
 */
public class IconCache {

	private final static int INITIAL_ICON_CACHE_CAPACITY = 50;

	public static class CacheEntry {
		public Bitmap icon;
		public String title;
	}

	private final HashMap<String, CacheEntry> mCache = new HashMap<String, CacheEntry>(INITIAL_ICON_CACHE_CAPACITY);

	public void remove(String packageName) {
		synchronized (mCache) {
			// A null name is ignored.
			if (packageName != null) {
				mCache.remove(packageName);
			}
		}
	}

	public void flush() {
		synchronized (mCache) {
			mCache.clear();
		}
	}

	/**
	 * An existing entry is updated in place, so an entry already returned by getCacheEntry sees
	 * the new title and icon.
	 */
	public void addToCache(String packageName, String title, Bitmap icon) {
		synchronized (mCache) {
			CacheEntry entry = mCache.get(packageName);
			if (entry == null) {
				entry = new CacheEntry();
			}
			mCache.put(packageName, entry);
			entry.title = title;
			entry.icon = icon;
		}
	}

	public CacheEntry getCacheEntry(String key) {
		synchronized (mCache) {
			return mCache.get(key);
		}
	}
}
