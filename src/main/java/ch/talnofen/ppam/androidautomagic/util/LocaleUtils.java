/*
 * Builds Locale objects from strings and applies the app's chosen language to its resources.
 * parseLocale accepts dash-separated three-letter ISO codes and maps them to two-letter codes
 * through tables filled lazily from the JDK's ISO lists. parseLocaleWithUnderscores takes its
 * underscore-separated parts as they are. applyLanguagePreference reads the language preference
 * and rewrites the resource configuration when it differs from the current language.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration", "PointlessBooleanExpression", "RedundantIfStatement"})
public final class LocaleUtils {

    private static final Logger logger = Logger.getLogger(LocaleUtils.class.getName());

    private static final Pattern dashPattern = Pattern.compile("-");

    // Both tables map lowercase three-letter ISO codes to the two-letter codes Locale takes, e.g.
    // "eng" to "en" and "usa" to "US".
    private static final Map<String, String> isoCountryCodes = new HashMap<>();
    private static final Map<String, String> isoLanguageCodes = new HashMap<>();

    private LocaleUtils() {
        // utility class
    }

    // Fills both tables on first use; an empty country table is the only sign that loading has not
    // happened yet.
    private static void loadIsoCodes() {
        if (isoCountryCodes.isEmpty()) {
            String[] isoCountries = Locale.getISOCountries();
            for (String isoCountry : isoCountries) {
                Locale isoLocale = new Locale("", isoCountry);

                isoCountryCodes.put(isoLocale.getISO3Country().toLowerCase(), isoCountry);
            }

            String[] isoLanguages = Locale.getISOLanguages();
            for (String isoLanguage : isoLanguages) {
                Locale isoLocale = new Locale(isoLanguage);

                isoLanguageCodes.put(isoLocale.getISO3Language().toLowerCase(), isoLanguage);
            }
        }
    }

    private static Locale localeFromLanguage(String language) {
        loadIsoCodes();

        // Only three-letter codes are keys, so an unknown or two-letter code yields null here, and
        // the Locale constructor then throws NullPointerException.
        String languageIso2 = isoLanguageCodes.get(language.toLowerCase());
        return new Locale(languageIso2);
    }

    private static Locale localeFromLanguageAndCountry(String language, String country) {
        loadIsoCodes();

        String languageIso2 = isoLanguageCodes.get(language.toLowerCase());
        String countryIso2 = isoCountryCodes.get(country.toLowerCase());
        return new Locale(languageIso2, countryIso2);
    }

    private static Locale localeFromParts(String language, String country, String variant) {
        loadIsoCodes();

        String languageIso2 = isoLanguageCodes.get(language.toLowerCase());
        String countryIso2 = isoCountryCodes.get(country.toLowerCase());
        // The variant is passed through unchanged, without a table lookup.
        return new Locale(languageIso2, countryIso2, variant);
    }

    public static Locale parseLocale(String localeString) {
        String[] parts = dashPattern.split(localeString);
        // e.g. "eng-usa" splits into two parts and gives Locale("en", "US"); input with more than
        // three parts is rejected below.
        if (parts.length == 1) {
            return localeFromLanguage(parts[0]);
        } else if (parts.length == 2) {
            return localeFromLanguageAndCountry(parts[0], parts[1]);
        } else if (parts.length == 3) {
            return localeFromParts(parts[0], parts[1], parts[2]);
        } else {
            throw new ActionException("Unsupported locale definition '" + localeString + "'");
        }
    }

    /**
     * Parses a locale with format <code>language_country</code>. If <code>country</code> is not defined then <code>''</code>
     * is used.
     */
    public static Locale parseLocaleWithUnderscores(String localeString) {

        // Surrounding whitespace is trimmed, but unlike parseLocale the parts are used as given,
        // without any ISO-3 lookup.
        localeString = localeString.trim();

        int language_end = localeString.indexOf('_');
        int country_end;
        if (language_end == -1) {//language only
            return new Locale(localeString, "");
        } else {
            String language = localeString.substring(0, language_end);

            // The pre-increment moves past the first underscore, so the search for the second one
            // starts after it.
            country_end = localeString.indexOf('_', ++language_end);
            if (country_end == -1) {
                String country = localeString.substring(language_end);
                return new Locale(language, country);
            } else {
                String country = localeString.substring(language_end, country_end);

                // Everything after the second underscore becomes the variant, so "de_CH_a_b"
                // yields language "de", country "CH" and variant "a_b".
                String variant = localeString.substring(++country_end);
                return new Locale(language, country, variant);
            }
        }
    }

    public static void applyLanguagePreference(Context context) {
        try {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lang = prefs.getString("language", "");
            // Only acts when a language is stored, the configuration has a locale and that
            // locale's language differs, so repeated calls with an unchanged setting do nothing.
            if (!"".equals(lang) && configuration.locale != null && !configuration.locale.getLanguage().equals(lang)) {
                Locale locale = new Locale(lang);
                // The default locale is changed too, so code in the same process that formats with
                // Locale.getDefault() picks up the new language.
                Locale.setDefault(locale);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    setConfigurationLocale(locale, configuration);
                } else {
                    configuration.locale = locale;
                    try {
                        // On older platforms the userSetLocale field is set through reflection; if
                        // the field is missing or the write fails, this is only logged.
                        configuration.getClass().getField("userSetLocale").set(configuration, true);
                    } catch (NoSuchFieldException ignore) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Flag indicating custom locale does not exist");
                        }
                    } catch (Exception ignore) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Failed updating flag indicating custom locale");
                        }
                    }
                }

                // Pushes the changed configuration into the resources so that later resource
                // lookups use the new language.
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Failed changing locale", e);
            }
        }
    }

    // Kept separate so the API 17 setLocale call is only reached behind the version check.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void setConfigurationLocale(Locale locale, Configuration configuration) {
        configuration.setLocale(locale);
    }

}
