package ch.talnofen.ppam.androidautomagic.model;

/**
 * How the lock pattern is switched: through the secure setting, in the lock settings database, or
 * by the lock settings service's shell command (the last two as root).
 */
public enum LockPatternMethod {
    SECURE_SETTING,
    DATABASE,
    SERVICE
}
