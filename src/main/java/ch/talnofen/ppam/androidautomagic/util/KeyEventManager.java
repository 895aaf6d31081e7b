package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Receives the long presses of the volume keys through the media session manager's volume key
 * long press listener (API 26, a system API reached by reflection that needs the
 * SET_VOLUME_KEY_LONG_PRESS_LISTENER permission) and hands each key event to the registered
 * listeners, with the key's name without "KEYCODE_" (for example "VOLUME_DOWN") as the source.
 * The system listener is set while at least one listener is registered.
 */
public final class KeyEventManager {

    public static final KeyEventManager INSTANCE = new KeyEventManager();

    public interface KeyEventListener {
        void onKeyEvent(ActionManagerService service, KeyEvent event, String source);
    }

    private final Set<KeyEventListener> listeners = new LinkedHashSet<>();

    private KeyEventManager() {
    }

    public synchronized void register(final ActionManagerService service, KeyEventListener listener) throws ReflectiveOperationException {
        // The system listener is set only for the first registration; later ones just join the
        // set.
        if (listeners.isEmpty()) {
            // Looked up by name because the type is not in the public SDK. Where it is missing,
            // Class.forName throws a ReflectiveOperationException.
            Class<?> listenerType = Class.forName("android.media.session.MediaSessionManager$OnVolumeKeyLongPressListener");
            Object systemListener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if ("onVolumeKeyLongPress".equals(method.getName())) {
                        dispatch(service, (KeyEvent) args[0]);
                        return null;
                    }
                    // Other methods, such as those of Object, are called on the handler itself.
                    return method.invoke(this, args);
                }
            });
            // If setting fails, the exception leaves listeners empty, so the next register tries
            // again.
            setSystemListener(service, listenerType, systemListener);
        }
        listeners.add(listener);
    }

    public synchronized void unregister(ActionManagerService service, KeyEventListener listener) throws ReflectiveOperationException {
        // Only removing the last listener clears the system listener; removing an unknown listener
        // changes nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            setSystemListener(service, Class.forName("android.media.session.MediaSessionManager$OnVolumeKeyLongPressListener"), null);
        }
    }

    private void dispatch(ActionManagerService service, KeyEvent event) {
        String source = KeyEvent.keyCodeToString(event.getKeyCode());
        // A name without the prefix is kept unchanged as the source.
        if (source.startsWith("KEYCODE_")) {
            source = source.substring("KEYCODE_".length());
        }
        ArrayList<KeyEventListener> current;
        synchronized (this) {
            // Copied under the lock so the listeners run without holding it.
            current = new ArrayList<>(listeners);
        }
        for (KeyEventListener listener : current) {
            listener.onKeyEvent(service, event, source);
        }
    }

    private static void setSystemListener(Context context, Class<?> listenerType, Object systemListener) throws ReflectiveOperationException {
        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // The handler makes the system call back on the main thread.
        MediaSessionManager.class.getMethod("setOnVolumeKeyLongPressListener", listenerType, Handler.class)
                .invoke(mediaSessionManager, systemListener, new Handler(Looper.getMainLooper()));
    }
}
