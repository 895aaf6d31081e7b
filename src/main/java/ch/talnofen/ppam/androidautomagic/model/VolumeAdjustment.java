/*
 * Volume changes given as a relative flag and a delta: a step of -1 or 1, 0 for same or absolute,
 * and ±100 for mute and unmute.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum VolumeAdjustment {

    ADJUST_SET_ABSOLUTE(false, 0),
    ADJUST_LOWER(true, -1),
    ADJUST_RAISE(true, 1),
    ADJUST_SAME(true, 0),
    ADJUST_MUTE(true, -100),
    ADJUST_UNMUTE(true, 100);

    private boolean relative;
    private int delta;

    VolumeAdjustment(boolean relative, int delta) {
        this.relative = relative;
        this.delta = delta;
    }

    public int getDelta() {
        return delta;
    }
}
