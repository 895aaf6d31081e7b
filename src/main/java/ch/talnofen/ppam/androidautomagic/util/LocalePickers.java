/*
 * Builds a map from locale codes such as "de_CH" to readable names, for single- and multi-select
 * locale dialogs. The candidates come from the system asset manager. Only five-character
 * language_country codes are kept, and each is labelled in its own language. When two kept locales
 * share a language, both get the full display name so they can be told apart. The items are then
 * sorted by label with a collator and written to an insertion-ordered map.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;

import java.text.Collator;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Utility class that shows the user various dialogs to select locales.
 */
@SuppressWarnings("WeakerAccess")
public final class LocalePickers {
    /**
     * Builds a map from locale code to the display name of all locales known to the system.
     */
    public static LinkedHashMap<String, String> buildLocaleMap() {
        // If there are no system resources, the method returns an empty map.
        LinkedHashMap<String, String> locales = new LinkedHashMap<>();

        Resources system = Resources.getSystem();
        if (system == null) {
            return locales;
        }

        String[] languages = system.getAssets().getLocales();
        // Sorting the raw codes puts locales of one language next to each other. The relabelling
        // below depends on this, because it compares each locale only with the one kept just
        // before it.
        Arrays.sort(languages);

        // The array is sized for every code, and len counts how many entries are actually filled.
        // Only the first len entries are copied out later.
        LocaleItem[] localeInfos = new LocaleItem[languages.length];
        int len = 0;
        for (String s : languages) {
            String lang = s.replace("-", "_");

            // only locales of the form ll_CC are taken
            if (lang.length() == 5) {
                Locale loc = LocaleUtils.parseLocaleWithUnderscores(lang);

                // The first kept locale gets just its language name. No zz_ZZ check is needed
                // here, because that key is removed from the map at the end.
                if (len == 0) {
                    localeInfos[len++] = new LocaleItem(loc.getDisplayLanguage(loc), loc);
                } else {
                    LocaleItem prev = localeInfos[len - 1];
                    if (!prev.locale.getLanguage().equals(loc.getLanguage())) {
                        String displayName;
                        if (lang.equals("zz_ZZ")) {
                            displayName = "Pseudo...";
                        } else {
                            displayName = loc.getDisplayLanguage(loc);
                        }
                        localeInfos[len++] = new LocaleItem(displayName, loc);
                    } else {
                        // prev & loc have the same language, so use the
                        // full display name to tell them apart.
                        prev.label = prev.locale.getDisplayName(prev.locale);
                        localeInfos[len++] = new LocaleItem(loc.getDisplayName(loc), loc);
                    }
                }
            }
        }

        LocaleItem[] finalLocales = new LocaleItem[len];
        System.arraycopy(localeInfos, 0, finalLocales, 0, len);
        // Sorting uses LocaleItem.compareTo, which orders by label with the default-locale
        // collator, not by code.
        Arrays.sort(finalLocales);
        for (LocaleItem finalLocale : finalLocales) {
            // The key is Locale.toString, such as "de_CH". The label is capitalized and prefixed
            // with U+200E, the left-to-right mark.
            locales.put(finalLocale.locale.toString(), "\u200E" + capitalize(finalLocale.label));
        }

        locales.remove("zz_ZZ");

        return locales;
    }

    /**
     * Upper-cases only the first char and leaves the rest unchanged. An empty string is returned
     * as is.
     */
    private static String capitalize(String string) {
        if (string.length() == 0) {
            return string;
        }
        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    /**
     * The field's current text is passed as the selected key, so a stored code such as "fr_FR" can
     * be preselected.
     */
    public static void showLocalePicker(Activity context, final TextView localeTextView) {
        LinkedHashMap<String, String> locales = buildLocaleMap();
        SelectionDialogs.showMapSingleSelectDialog(context
                , localeTextView, context.getString(R.string.select_locale_title), locales, localeTextView.getText().toString());
    }

    public static void showLocaleMultiPicker(Activity context, final TextView localeTextView) {
        LinkedHashMap<String, String> locales = buildLocaleMap();
        SelectionDialogs.showMapMultiSelectDialog(false, context
                , localeTextView, true, context.getString(R.string.select_locale_title), locales, null, false);
    }

    /**
     * Pairs a locale with a mutable label, which buildLocaleMap rewrites when a second locale of
     * the same language appears. It implements raw Comparable, so compareTo casts its argument to
     * LocaleItem and compares labels with a shared collator.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class LocaleItem implements Comparable {
        static final Collator collator = Collator.getInstance();
        Locale locale;
        String label;

        public LocaleItem(String label, Locale locale) {
            this.label = label;
            this.locale = locale;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public int compareLabel(LocaleItem another) {
            return collator.compare(this.label, another.label);
        }

        @Override
        public int compareTo(Object another) {
            return compareLabel((LocaleItem) another);
        }
    }
}
