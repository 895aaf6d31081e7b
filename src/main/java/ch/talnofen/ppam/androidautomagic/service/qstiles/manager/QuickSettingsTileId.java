package ch.talnofen.ppam.androidautomagic.service.qstiles.manager;

/**
 * The tiles the app offers in the quick settings panel, each served by its own tile service.
 */
public enum QuickSettingsTileId {
    /**
     * Each id names its own service subclass, so adding a tile needs a new subclass as well.
     */
    TILE_1(1, QuickSettingsTileService.Tile1.class),
    TILE_2(2, QuickSettingsTileService.Tile2.class),
    TILE_3(3, QuickSettingsTileService.Tile3.class),
    TILE_4(4, QuickSettingsTileService.Tile4.class),
    TILE_5(5, QuickSettingsTileService.Tile5.class),
    TILE_6(6, QuickSettingsTileService.Tile6.class),
    TILE_7(7, QuickSettingsTileService.Tile7.class),
    TILE_8(8, QuickSettingsTileService.Tile8.class);

    /**
     * Starts at 1 and equals the ordinal plus one for every constant.
     */
    private final int number;
    private final Class<? extends QuickSettingsTileService> serviceClass;

    QuickSettingsTileId(int number, Class<? extends QuickSettingsTileService> serviceClass) {
        this.number = number;
        this.serviceClass = serviceClass;
    }

    public int getNumber() {
        return number;
    }

    public Class<? extends QuickSettingsTileService> getServiceClass() {
        return serviceClass;
    }
}
