/*
 * Holds one shared English-symbol formatter for the geometry toString methods; the pattern prints
 * exactly six decimal places.
 */
package ch.talnofen.ppam.androidautomagiclib.a;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Formats {

    public static final DecimalFormat format = new DecimalFormat("###.000000", new DecimalFormatSymbols(Locale.ENGLISH));

}
