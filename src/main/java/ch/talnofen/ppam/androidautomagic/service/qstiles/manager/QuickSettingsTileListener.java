package ch.talnofen.ppam.androidautomagic.service.qstiles.manager;

/**
 * Told when the user taps the tile it listens to.
 */
public interface QuickSettingsTileListener {
    /**
     * Called outside the manager's lock, so it may call back into the manager.
     */
    void onTileSelected(QuickSettingsTileId id);
}
