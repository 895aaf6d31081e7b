package ch.talnofen.ppam.androidautomagic.util;

import java.util.HashMap;

/**
 * Remembers what its loader returned for a key, so each key is loaded once. A failed load gives
 * null, and that null is remembered too.
 */
public class LoadingCache<K, V> {

    public interface Loader<K, V> {
        V load(K key) throws Exception;
    }

    private final Loader<K, V> loader;
    private final HashMap<K, V> values = new HashMap<>();

    public LoadingCache(Loader<K, V> loader) {
        this.loader = loader;
    }

    public synchronized V get(K key) {
        // containsKey rather than a null check on get, so a remembered null is returned without
        // loading again.
        if (values.containsKey(key)) {
            return values.get(key);
        }
        V value;
        try {
            value = loader.load(key);
        } catch (Exception e) {
            // A failed load is not retried: this null is stored below like any other value.
            value = null;
        }
        values.put(key, value);
        return value;
    }
}
