/*
 * Forwards system volume-key long presses to registered listeners. The first addListener creates a
 * dynamic proxy for MediaSessionManager's OnVolumeKeyLongPressListener interface, found by name
 * through reflection, and registers it with AutomagicApplication.handler. Removing the last
 * listener unregisters it by passing nulls. The proxy ignores events while the Automagic service
 * is not running or was stopped by the user; otherwise it turns the key code into a name and calls
 * the listeners on a snapshot of the set.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.view.KeyEvent;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class VolumeKeyManager {
    private static final Logger logger = Logger.getLogger(VolumeKeyManager.class.getName());

    @SuppressWarnings("unused")
    public static final VolumeKeyManager INSTANCE = new VolumeKeyManager();

    /**
     * Insertion-ordered and free of duplicates: listeners are called in the order they were added,
     * and adding one twice has no effect.
     */
    private LinkedHashSet<KeyEventListener> listeners = new LinkedHashSet<KeyEventListener>();

    private Object volumeKeyProxy;

    /**
     * Keys are key codes written as decimal strings, so lookups convert getKeyCode() with
     * String.valueOf.
     */
    private LinkedHashMap<String, String> keyNames = ReflectionUtils.getKeyCodeNames(true);

    /**
     * Only the change from no listeners to one listener registers the proxy; later calls just add
     * to the set.
     */
    public void addListener(Context context, KeyEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean wasEmpty = listeners.isEmpty();

        listeners.add(listener);
        if (wasEmpty) {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            Class<?> listenerClass = Class.forName("android.media.session.MediaSessionManager$OnVolumeKeyLongPressListener");
            volumeKeyProxy = Proxy.newProxyInstance(context.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // The service is looked up on each event rather than captured, so the
                            // callback follows the service's current state.
                            final ActionManagerService service = ActionManagerHolder.getService();
                            if (service == null) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Automagic service is not running");
                                }
                                return null;
                            }
                            if (ActionManagerHolder.isStoppedByUser((Context) service)) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Automagic service is stopped by user");
                                }
                                return null;
                            }

                            try {
                                // The key event is the first argument; key codes missing from
                                // keyNames are reported as "unknown".
                                KeyEvent e = (KeyEvent) args[0];
                                final String keyEventString = keyNames.get(String.valueOf(e.getKeyCode()));
                                final String keyName = keyEventString == null ? "unknown" : keyEventString;

                                // Iterating over a copy lets listeners add or remove listeners
                                // during the call without a ConcurrentModificationException.
                                final LinkedHashSet<KeyEventListener> listenerSet = new LinkedHashSet<KeyEventListener>(listeners);
                                for (KeyEventListener keyEventListener : listenerSet) {
                                    keyEventListener.onVolumeKeyLongPress(service, e, keyName);
                                }
                            } catch (Exception e) {
                                // Exceptions are logged and not rethrown from the proxy. Because
                                // the try covers the whole loop, one throwing listener stops
                                // delivery of that event to the remaining listeners.
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Could not handle volume long click event", e);
                                }
                            }
                            return null;
                        }
                    });

            Method setOnVolumeKeyLongPressListenerMethod = mediaSessionManager.getClass().getMethod("setOnVolumeKeyLongPressListener", listenerClass, Handler.class);

            setOnVolumeKeyLongPressListenerMethod.invoke(mediaSessionManager, volumeKeyProxy, AutomagicApplication.handler);
        }
    }

    /**
     * Unregisters only when this call empties a non-empty set, by passing null for both the
     * listener and the handler. Removing an unknown listener, or calling with an empty set, leaves
     * the system registration as it was.
     */
    public void removeListener(Context context, KeyEventListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean wasEmpty = listeners.isEmpty();
        listeners.remove(listener);

        if (!wasEmpty && listeners.isEmpty()) {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            Class<?> listenerClass = Class.forName("android.media.session.MediaSessionManager$OnVolumeKeyLongPressListener");
            Method setOnVolumeKeyLongPressListenerMethod = mediaSessionManager.getClass().getMethod("setOnVolumeKeyLongPressListener", listenerClass, Handler.class);
            setOnVolumeKeyLongPressListenerMethod.invoke(mediaSessionManager, null, null);
        }
    }

    /**
     * Called for each volume-key long press with the running service, the raw key event and the
     * key name from keyNames.
     */
    public interface KeyEventListener {
        void onVolumeKeyLongPress(ActionManagerService service, KeyEvent keyEvent, String keyName);
    }

}
