package ch.talnofen.ppam.androidautomagic.common.gesture;

/**
 * Reordering these constants changes each one's ordinal().
 */
public enum GestureType {

    CLICK,
    LONG_CLICK,
    DOUBLE_CLICK,
    SWIPE_LEFT,
    SWIPE_RIGHT,
    SWIPE_UP,
    SWIPE_DOWN

}
