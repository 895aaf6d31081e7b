/*
 * Process-wide singleton that hands out increasing ids starting at 1 and holds objects by key
 * until they are removed or cleared. Every method is synchronized on the instance, so calls from
 * different threads do not interleave.
 */
package ch.talnofen.ppam.androidautomagic;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LocalDataMediator {

    private static final Logger logger = Logger.getLogger(LocalDataMediator.class.getName());

    public static final LocalDataMediator INSTANCE = new LocalDataMediator();

    private int nextId = 1;
    private HashMap<String, Object> data = new HashMap<>();

    private LocalDataMediator() {
    }

    public synchronized int nextId() {
        return nextId++;
    }

    public synchronized void put(String key, Object o) {
        // Once 10 entries are held, the next put clears all of them before storing, even when it
        // replaces an existing key; e.g. an 11th put leaves one entry.
        if (data.size() >= 10) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Many objects in local data mediator, cleaning: " + data.keySet());
            }
            data.clear();
        }
        data.put(key, o);
    }

    public synchronized Object remove(String key) {
        return data.remove(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        // The cast is unchecked here, so a wrong expected type fails at the caller's assignment.
        return (T) data.get(key);
    }
}
