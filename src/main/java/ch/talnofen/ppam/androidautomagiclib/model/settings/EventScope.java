package ch.talnofen.ppam.androidautomagiclib.model.settings;

/**
 * The table of the Android settings provider that a setting lives in.
 */
public enum EventScope {
    /**
     * Each constant matches the settings table of the same name: Settings.System, Settings.Secure
     * and Settings.Global.
     */
    SYSTEM,
    SECURE,
    GLOBAL
}
