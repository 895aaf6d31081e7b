package ch.talnofen.ppam.androidautomagiclib.vibration;

import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;

/**
 * Reads a vibration pattern written as a list of durations in milliseconds, alternating pause
 * and vibration and starting with a pause, e.g. "0,500,200,500".
 */
public final class VibrationPatternParser {

    private VibrationPatternParser() {
    }

    /**
     * @throws NumberFormatException for an entry that is not a whole number or is negative
     */
    public static long[] parse(String pattern) {
        ArrayList<String> entries = ListParser.parseLine(pattern);
        // One long per entry, in order; index 0 is the first pause.
        long[] millis = new long[entries.size()];
        for (int i = 0; i < millis.length; i++) {
            // trim allows spaces around entries, so "0, 500" reads as 0 and 500.
            millis[i] = Long.parseLong(entries.get(i).trim());
            if (millis[i] < 0) {
                throw new NumberFormatException("Negative duration in vibration pattern: " + entries.get(i));
            }
        }
        return millis;
    }
}
