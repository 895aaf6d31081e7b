/*
 * Five steps on a scale, each with an offset from -2 to 2 around DEFAULT and a level from 1 to 5;
 * the level is always the offset plus 3.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum ScaleLevel {

    MIN(-2, 1),
    LOW(-1, 2),
    DEFAULT(0, 3),
    HIGH(1, 4),
    MAX(2, 5);

    private int offset;
    private int level;

    ScaleLevel(int offset, int level) {
        this.offset = offset;
        this.level = level;
    }

    public int getOffset() {
        return offset;
    }

    public int getLevel() {
        return level;
    }
}
