/*
 * Checks that every bit of a mask is set; a zero mask always passes.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public final class BitFlags {

    public static boolean containsFlags(int flagsToCheck, int flag) {
        return (flagsToCheck & flag) == flag;
    }
}
