package ch.talnofen.ppam.androidautomagic.service.qstiles.manager;

import android.graphics.drawable.Icon;

/**
 * What a tile shows: label, content description, icon and one of the framework's Tile.STATE_*
 * values.
 */
public class QuickSettingsTile {

    private final String label;
    private final String contentDescription;
    private final Icon icon;
    /**
     * One of Tile.STATE_*, passed to Tile.setState unchanged when the tile is shown.
     */
    private final int state;

    /**
     * A tile is immutable, so updateTile replaces it whole.
     */
    public QuickSettingsTile(String label, String contentDescription, Icon icon, int state) {
        this.label = label;
        this.contentDescription = contentDescription;
        this.icon = icon;
        this.state = state;
    }

    public String getLabel() {
        return label;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public Icon getIcon() {
        return icon;
    }

    public int getState() {
        return state;
    }
}
