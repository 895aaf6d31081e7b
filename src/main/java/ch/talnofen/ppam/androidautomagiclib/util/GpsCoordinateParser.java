/*
 * Parses a compact coordinate string: a sign, degrees, optional minutes and seconds and an
 * optional decimal fraction, repeated for latitude and then longitude, followed by an optional
 * signed distance and an optional CRS name. All parsing happens in the constructor, which walks
 * the trimmed, upper-cased text through readToken. readToken advances the shared position and
 * leaves the token's numeric payload in value, which the constructor reads right after each call.
 * Malformed or out-of-range input throws NumberFormatException, so a constructed object holds a
 * latitude in -90..90 and a longitude in -180..180.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class GpsCoordinateParser {

    private int position;

    private String text;

    /**
     * Payload of the last token read: +1 or -1 for a sign, the parsed digits for a number, the
     * scaled fraction for a dot, or 0 for '/' and CRS.
     */
    private double value;

    private boolean distanceSet = false;

    private boolean crsSet = false;

    private double latitude = 0;

    private double longitude = 0;

    private double distance;

    private String crs;

    /**
     * Unit codes 0-2 record which component a trailing fraction belongs to. Token codes 3-7 share
     * the same int space but are never compared with unit codes.
     */
    private static int DEGREE_UNIT = 0;

    private static int MINUTE_UNIT = 1;

    private static int SECOND_UNIT = 2;

    private static int DOT_TOKEN = 3;

    private static int SIGN_TOKEN = 4;

    private static int NUMBER_TOKEN = 5;

    private static int END_TOKEN = 6;

    private static int CRS_TOKEN = 7;

    public GpsCoordinateParser(String text) {
        this.text = text;
        this.text = this.text.trim().toUpperCase();
        // Seven characters is the shortest acceptable input, e.g. "+47+008": two signs, two
        // latitude digits and three longitude digits.
        if (this.text.length() < 7) {
            throw new NumberFormatException();
        }

        int token;
        int unitType;
        double factor;

        // Worked example for "+4723.5+00832.25/": degrees 47, minutes 23, then the dot reads the
        // fraction 0.5, which counts as minutes, giving 47 + 23/60 + 0.5/60 = 47.3916... The
        // longitude part gives 8 + 32/60 + 0.25/60 = 8.5375, and '/' ends the parse.
        token = readToken(0);
        if (token != SIGN_TOKEN) {
            throw new NumberFormatException();
        }
        // The sign is applied last by multiplying, so every component is first summed as a
        // positive magnitude.
        factor = value;
        token = readToken(2);
        if (token != NUMBER_TOKEN) {
            throw new NumberFormatException();
        }
        latitude = value;
        unitType = DEGREE_UNIT;
        token = readToken(2);
        if (token == NUMBER_TOKEN) {
            latitude += value / 60;
            unitType = MINUTE_UNIT;
            token = readToken(2);
        }
        if (token == NUMBER_TOKEN) {
            latitude += value / 3600;
            unitType = SECOND_UNIT;
            token = readToken(2);
        }
        // A fraction always refines the last unit read: 0.5 after degrees adds 0.5, after minutes
        // 0.5/60, and after seconds 0.5/3600.
        if (token == DOT_TOKEN) {
            latitude += fractionForUnit(unitType);
            // With maxDigits 0, a digit in this spot makes readToken parse an empty string and
            // throw.
            token = readToken(0);
        }
        latitude *= factor;
        if (latitude < -90 || latitude > 90) {
            throw new NumberFormatException();
        }
        if (token != SIGN_TOKEN) {
            throw new NumberFormatException();
        }
        factor = value;
        // Longitude degrees take three digits, whereas latitude degrees take two.
        token = readToken(3);
        if (token != NUMBER_TOKEN) {
            throw new NumberFormatException();
        }
        longitude = value;
        unitType = DEGREE_UNIT;
        token = readToken(2);
        if (token == NUMBER_TOKEN) {
            longitude += value / 60;
            unitType = MINUTE_UNIT;
            token = readToken(2);
        }
        if (token == NUMBER_TOKEN) {
            longitude += value / 3600;
            unitType = SECOND_UNIT;
            token = readToken(2);
        }
        if (token == DOT_TOKEN) {
            longitude += fractionForUnit(unitType);
            token = readToken(0);
        }
        longitude *= factor;
        if (longitude < -180 || longitude > 180) {
            throw new NumberFormatException();
        }

        // A third sign introduces the optional distance; readDistance consumes everything up to
        // '/' or 'C'.
        if (token == SIGN_TOKEN) {
            factor = value;
            distance = factor * readDistance();
            distanceSet = true;
            token = readToken(0);
        }
        // readToken has already stored the name itself in crs; this only records that one was
        // present.
        if (token == CRS_TOKEN) {
            crsSet = true;
        }
    }

    /**
     * Reads one token at position and advances past it. Both '/' and the end of the text count as
     * END_TOKEN, and a 'C' must start "CRS" or parsing fails.
     */
    private int readToken(int maxDigits) {
        if (position >= text.length()) {
            return END_TOKEN;
        }
        if (text.charAt(position) == '.') {
            position += 1;
            readFraction();
            return DOT_TOKEN;
        }
        if (text.charAt(position) == '+') {
            value = 1;
            position += 1;
            return SIGN_TOKEN;
        }
        if (text.charAt(position) == '-') {
            value = -1;
            position += 1;
            return SIGN_TOKEN;
        }
        if (text.charAt(position) == '/') {
            value = 0;
            position += 1;
            return END_TOKEN;
        }
        if (text.charAt(position) == 'C') {
            // Ensures two more characters exist before reading "RS".
            if (position < text.length() - 2 && text.charAt(position + 1) == 'R' && text.charAt(position + 2) == 'S') {
                value = 0;
                position += 3;
                crs = readCrs();
                return CRS_TOKEN;
            } else {
                throw new NumberFormatException();
            }
        }

        // Throws NumberFormatException if fewer than maxDigits characters remain.
        if (position + maxDigits > text.length()) {
            throw new NumberFormatException();
        }
        value = Integer.parseInt(text.substring(position, position + maxDigits));
        position += maxDigits;
        return NUMBER_TOKEN;
    }

    /**
     * Collects every character up to the next sign, '/' or 'C' and scales it down by one decimal
     * place per character: "25" gives 25, then 2.5, then 0.25. With no characters the fraction is
     * 0.
     */
    private void readFraction() {
        int digits;

        String fractionString = "";

        digits = 0;
        while (position < text.length() && text.charAt(position) != '+' && text.charAt(position) != '-'
                && text.charAt(position) != '/' && text.charAt(position) != 'C') {
            fractionString += text.charAt(position);
            position += 1;
            digits += 1;
        }

        if (digits != 0) {
            int i;

            value = Integer.parseInt(fractionString);
            for (i = 0; i < digits; i++) {
                value /= 10;
            }
        } else {
            value = 0;
        }
    }

    /**
     * The leading "0" makes an empty distance parse as 0 and turns "12.5" into "012.5", which
     * still parses as 12.5.
     */
    private double readDistance() {
        String distanceString = "0";

        while (position < text.length() && (text.charAt(position) != '/') && (text.charAt(position) != 'C')) {
            distanceString += text.charAt(position);
            position += 1;
        }

        return Double.parseDouble(distanceString);
    }

    /**
     * Takes everything after "CRS" up to '/' or the end of the text as the name.
     */
    private String readCrs() {
        String crsName = "";

        while (position < text.length() && (text.charAt(position) != '/')) {
            crsName += text.charAt(position);
            position += 1;
        }

        return crsName;
    }

    /**
     * Converts the fraction to degrees for the unit it follows; an unknown unit contributes
     * nothing.
     */
    private double fractionForUnit(int unitType) {
        if (unitType == DEGREE_UNIT) {
            return value;
        }

        if (unitType == MINUTE_UNIT) {
            return value / 60.0;
        }

        if (unitType == SECOND_UNIT) {
            return value / 3600.0;
        }

        return 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Meaningful only when hasDistance is true; otherwise the value is left at 0.
     */
    public double getDistance() {
        return distance;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean hasDistance() {
        return distanceSet;
    }
}
