package ch.talnofen.ppam.androidautomagic.service.qstiles.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.quicksettings.TileService;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds what each tile shows and who listens to it. A tile's service is enabled while a tile is
 * set for it, so the user can place it in the panel only then; a tap on it reaches the listener.
 */
public final class QuickSettingsTileManager {

    private static final EnumMap<QuickSettingsTileId, QuickSettingsTile> tiles = new EnumMap<>(QuickSettingsTileId.class);
    private static final EnumMap<QuickSettingsTileId, QuickSettingsTileListener> listeners = new EnumMap<>(QuickSettingsTileId.class);
    private static final EnumMap<QuickSettingsTileId, QuickSettingsTileService> listeningServices = new EnumMap<>(QuickSettingsTileId.class);

    private QuickSettingsTileManager() {
    }

    public static synchronized boolean isInUse(QuickSettingsTileId id) {
        return tiles.get(id) != null;
    }

    public static synchronized QuickSettingsTile getTile(QuickSettingsTileId id) {
        return tiles.get(id);
    }

    /**
     * A null tile frees the slot and disables its service.
     */
    public static synchronized void setTile(QuickSettingsTileId id, QuickSettingsTile tile) {
        if (tile == null) {
            tiles.remove(id);
        } else {
            tiles.put(id, tile);
        }
        Context context = ActionManagerHolder.getService();
        if (context != null) {
            ComponentName component = new ComponentName(context, id.getServiceClass());
            context.getPackageManager().setComponentEnabledSetting(component, tile != null
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            if (tile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                TileService.requestListeningState(context, component);
            }
        }
        showTile(id);
    }

    public static synchronized void updateTile(QuickSettingsTileId id, QuickSettingsTile tile) {
        tiles.put(id, tile);
        showTile(id);
    }

    public static synchronized void setListener(QuickSettingsTileId id, QuickSettingsTileListener listener) {
        listeners.put(id, listener);
    }

    public static synchronized void removeListener(QuickSettingsTileListener listener) {
        Iterator<Map.Entry<QuickSettingsTileId, QuickSettingsTileListener>> iterator = listeners.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() == listener) {
                iterator.remove();
            }
        }
    }

    static synchronized void startListening(QuickSettingsTileId id, QuickSettingsTileService service) {
        listeningServices.put(id, service);
        showTile(id);
    }

    static synchronized void stopListening(QuickSettingsTileId id, QuickSettingsTileService service) {
        if (listeningServices.get(id) == service) {
            listeningServices.remove(id);
        }
    }

    static void tileClicked(QuickSettingsTileId id) {
        QuickSettingsTileListener listener;
        synchronized (QuickSettingsTileManager.class) {
            listener = listeners.get(id);
        }
        if (listener != null) {
            listener.onTileSelected(id);
        }
    }

    private static void showTile(QuickSettingsTileId id) {
        QuickSettingsTileService service = listeningServices.get(id);
        QuickSettingsTile tile = tiles.get(id);
        if (service != null && tile != null) {
            service.show(tile);
        }
    }
}
