package ch.talnofen.ppam.androidautomagic.model;

/**
 * When WiFi stays on while the device sleeps; the values are those of the global setting
 * wifi_sleep_policy (2 never sleep, 1 never sleep while plugged in, 0 sleep with the screen).
 */
public enum WifiPolicy {
    ALWAYS(2),
    ONLY_WHEN_PLUGGED_IN(1),
    NEVER(0);

    private final int value;

    WifiPolicy(int value) {
        this.value = value;
    }

    /**
     * The constants are declared from 2 down to 0, so the ordinal and the setting value differ.
     * Use this value for the setting.
     */
    public int getValue() {
        return value;
    }
}
