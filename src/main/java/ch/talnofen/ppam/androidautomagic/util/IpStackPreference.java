/*
 * Switches two JVM-wide networking system properties between forced IPv4 and whatever values they
 * held when the class was loaded. The two static fields capture those starting values once, and
 * setPreferIPv4(false) puts each property back to its saved value.
 */
package ch.talnofen.ppam.androidautomagic.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to configure prefer IPv4 stack
 */
public final class IpStackPreference {

    private static final Logger LOGGER = Logger.getLogger(IpStackPreference.class.getName());

    /**
     * Read once during class initialisation; null means the property was not set, and restoring
     * then clears the property rather than setting a value.
     */
    private static String preferIPv4Stack = System.getProperty("java.net.preferIPv4Stack");
    private static String preferIPv6Addresses = System.getProperty("java.net.preferIPv6Addresses");

    private IpStackPreference() {
    }

    /**
     * If argument is true, set preferIPv4Stack to true.  Otherwise, restore original settings.
     *
     * @param preferIPv4 if true, set preferIPv4Stack to true.  Otherwise, restore original settings
     */
    public static void setPreferIPv4(final boolean preferIPv4) {
        if (preferIPv4) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Prefer IPv4 (" + preferIPv4Stack + ", " + preferIPv6Addresses + ")");
            }
            // Both properties are set together so IPv6 addresses are not preferred while the IPv4
            // stack is.
            System.setProperty("java.net.preferIPv4Stack", "true");
            System.setProperty("java.net.preferIPv6Addresses", "false");
        } else {
            // Each property is touched only when its current value differs from the saved one.
            // isChanged records whether any was touched, so the log line below appears only on a
            // real change.
            boolean isChanged = false;
            if (preferIPv4Stack == null && System.getProperty("java.net.preferIPv4Stack") != null) {
                System.clearProperty("java.net.preferIPv4Stack");
                isChanged = true;
            } else if (preferIPv4Stack != null && !preferIPv4Stack.equals(System.getProperty("java.net.preferIPv4Stack"))) {
                System.setProperty("java.net.preferIPv4Stack", preferIPv4Stack);
                isChanged = true;
            }
            if (preferIPv6Addresses == null && System.getProperty("java.net.preferIPv6Addresses") != null) {
                System.clearProperty("java.net.preferIPv6Addresses");
                isChanged = true;
            } else if (preferIPv6Addresses != null && !preferIPv6Addresses.equals(System.getProperty("java.net.preferIPv6Addresses"))) {
                System.setProperty("java.net.preferIPv6Addresses", preferIPv6Addresses);
                isChanged = true;
            }
            if (isChanged && LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Clear prefer IPv4 (" + preferIPv4Stack + ", " + preferIPv6Addresses + ")");
            }
        }
    }

}
