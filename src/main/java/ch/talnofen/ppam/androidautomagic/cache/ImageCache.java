package ch.talnofen.ppam.androidautomagic.cache;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Images received from the main device by id, until the screen that shows them takes them. An id
 * may map to null when the image did not arrive in time; the least recently used ids are dropped
 * first.
 */
public final class ImageCache {

    private static final int MAX_ENTRIES = 20;

    /**
     * Access order (true) moves an entry to the end on every get or put. Adding a 21st id
     * therefore drops the id used longest ago.
     */
    private static final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private ImageCache() {
    }

    /**
     * Synchronized because LinkedHashMap is not thread safe, and in access order even get reorders
     * it.
     */
    public static synchronized void put(String id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }

    /**
     * Returns null both for an unknown id and for an image that did not arrive.
     */
    public static synchronized Bitmap get(String id) {
        return cache.get(id);
    }
}
