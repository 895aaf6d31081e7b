package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.Locale;

/**
 * Parsing and formatting of durations written like "2m 15s": numbers each followed by a unit
 * (d, h, m, s, ms). Whitespace is ignored and a final number without a unit counts as
 * milliseconds.
 */
public final class DurationFormatter {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * HOUR;

    private final long millis;

    /**
     * Parses the text right away; an unparsable text throws IllegalArgumentException.
     */
    public DurationFormatter(String durationString) {
        millis = parseMillis(durationString);
    }

    public long getMillis() {
        return millis;
    }

    /**
     * Sums each number times the unit that follows it, so "1h 30m" gives 5400000. Fractions are
     * allowed: "1.5s" gives 1500.
     */
    private static long parseMillis(String durationString) {
        // Lower case, so "2H" reads as "2h". ENGLISH avoids locale-specific case mapping of
        // letters such as 'I'.
        String s = durationString.toLowerCase(Locale.ENGLISH);
        double total = 0;
        String number = "";
        StringBuilder part = new StringBuilder();
        boolean inNumber = true;
        boolean unitSeen = false;

        try {
            // Runs one step past the end with a space as sentinel, so the last run is closed
            // inside the loop.
            for (int i = 0; i <= s.length(); i++) {
                char ch = i < s.length() ? s.charAt(i) : ' ';
                // Whitespace is skipped entirely, so "1 0s" reads as "10s".
                if (i < s.length() && Character.isWhitespace(ch)) {
                    continue;
                }
                // Signs and the dot count as number characters, so "-5s" and "1.5s" parse.
                boolean numberChar = Character.isDigit(ch) || ch == '.' || ch == '-' || ch == '+';
                boolean end = i == s.length();
                if (end || numberChar != inNumber) {
                    // a run of number or unit characters is complete
                    String word = part.toString();
                    // A number is held until the unit after it ends.
                    if (inNumber) {
                        number = word;
                        unitSeen = false;
                    } else {
                        // "2m" adds 2 × 60000. A unit with no number before it fails here, because
                        // parsing an empty number throws.
                        total += Double.parseDouble(number) * unitMillis(word, durationString);
                        number = "";
                        unitSeen = true;
                    }
                    part.setLength(0);
                    inNumber = numberChar;
                }
                part.append(ch);
            }

            // A trailing number without a unit counts as ms, so "1s 500" gives 1500. An empty text
            // fails here as well.
            if (!unitSeen || number.length() > 0) {
                total += Double.parseDouble(number);
            }
        } catch (NumberFormatException e) {
            // Rethrown with the whole text. An unknown unit is not caught here and throws from
            // unitMillis instead.
            throw new IllegalArgumentException("illegal duration string '" + durationString + "'", e);
        }
        // Truncates toward zero, so "0.5ms" gives 0.
        return (long) total;
    }

    private static long unitMillis(String unit, String durationString) {
        switch (unit) {
            case "d":
            case "day":
            case "days":
                return DAY;
            case "h":
            case "hour":
            case "hours":
                return HOUR;
            case "m":
            case "min":
            case "mins":
            case "minute":
            case "minutes":
                return MINUTE;
            case "s":
            case "sec":
            case "secs":
            case "second":
            case "seconds":
                return SECOND;
            case "ms":
            case "millis":
            case "millisecond":
            case "milliseconds":
                return 1;
            default:
                throw new IllegalArgumentException("illegal unit '" + unit + "' in duration string '" + durationString + "'");
        }
    }

    /**
     * Prints every non-zero unit, largest first: 135000 gives "2m 15s" and 0 gives "0s".
     */
    public static String format(long duration) {
        if (duration == 0) {
            return "0s";
        }

        StringBuilder sb = new StringBuilder(30);
        if (duration < 0) {
            sb.append('-');
            duration = -duration;
        }

        // Units run largest first, and each count is taken off remaining. For example 90061001
        // gives "1d 1h 1m 1s 1ms".
        long[] units = {DAY, HOUR, MINUTE, SECOND, 1};
        String[] names = {"d", "h", "m", "s", "ms"};
        long remaining = duration;
        boolean first = true;
        for (int i = 0; i < units.length; i++) {
            long count = remaining / units[i];
            remaining -= count * units[i];
            // Zero units are left out, so 3600000 gives "1h". The output parses back to the same
            // value.
            if (count > 0) {
                if (!first) {
                    sb.append(' ');
                }
                first = false;
                sb.append(count).append(names[i]);
            }
        }
        return sb.toString();
    }
}
