package ch.talnofen.ppam.androidautomagic.service.qstiles.manager;

import android.annotation.TargetApi;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * The tile service behind one quick settings tile; each tile id has its own subclass so that each
 * can be placed in the panel on its own.
 */
@TargetApi(24)
public abstract class QuickSettingsTileService extends TileService {

    /**
     * Ties the subclass to one slot. The manager keys its maps by this id.
     */
    protected abstract QuickSettingsTileId getTileId();

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Registering makes the manager push the current content at once.
        QuickSettingsTileManager.startListening(getTileId(), this);
    }

    @Override
    public void onStopListening() {
        // Unregisters before the framework stops listening, and only while this instance is still
        // the registered one.
        QuickSettingsTileManager.stopListening(getTileId(), this);
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        QuickSettingsTileManager.tileClicked(getTileId());
    }

    void show(QuickSettingsTile quickSettingsTile) {
        // Returns null when the system has no tile for this service yet, and then nothing is
        // shown.
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setLabel(quickSettingsTile.getLabel());
            tile.setContentDescription(quickSettingsTile.getContentDescription());
            tile.setIcon(quickSettingsTile.getIcon());
            tile.setState(quickSettingsTile.getState());
            // Sends all four values to the panel together.
            tile.updateTile();
        }
    }

    /**
     * Each id needs its own class so that setTile can enable or disable its component alone.
     */
    public static class Tile1 extends QuickSettingsTileService {
        @Override
        protected QuickSettingsTileId getTileId() {
            return QuickSettingsTileId.TILE_1;
        }
    }

    public static class Tile2 extends QuickSettingsTileService {
        @Override
        protected QuickSettingsTileId getTileId() {
            return QuickSettingsTileId.TILE_2;
        }
    }

    public static class Tile3 extends QuickSettingsTileService {
        @Override
        protected QuickSettingsTileId getTileId() {
            return QuickSettingsTileId.TILE_3;
        }
    }

    public static class Tile4 extends QuickSettingsTileService {
        @Override
        protected QuickSettingsTileId getTileId() {
            return QuickSettingsTileId.TILE_4;
        }
    }

    public static class Tile5 extends QuickSettingsTileService {
        @Override
        protected QuickSettingsTileId getTileId() {
            return QuickSettingsTileId.TILE_5;
        }
    }

    public static class Tile6 extends QuickSettingsTileService {
        @Override
        protected QuickSettingsTileId getTileId() {
            return QuickSettingsTileId.TILE_6;
        }
    }

    public static class Tile7 extends QuickSettingsTileService {
        @Override
        protected QuickSettingsTileId getTileId() {
            return QuickSettingsTileId.TILE_7;
        }
    }

    public static class Tile8 extends QuickSettingsTileService {
        @Override
        protected QuickSettingsTileId getTileId() {
            return QuickSettingsTileId.TILE_8;
        }
    }
}
