/*
 * Stores the app's language choice and applies it. Each ROVERCASH_LANGUAGES constant holds a label
 * resource, a Locale, a devise id, the date-format key that LMBDateFormatters reads, a number
 * separator style and a country id. Switching language saves the format key and the locale string
 * through MappingManager, sets LMBNumberDisplay's separators, caches the constant and pushes the
 * locale into the Android resource configuration. At start-up the saved locale string is tried
 * first, then the system language, then French; getCurrentLanguage rebuilds the cached choice from
 * the saved value when needed.
 */
package fr.zalritia.core.display;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class RoverCashLanguage {

    public enum ROVERCASH_LANGUAGES {
        FRENCH(R.string.french, Locale.FRANCE, 1, "french_formatter", LMBNumberDisplay.NUMBER_SEPARATOR.french, 77L),
        ENGLISH_GP(R.string.english, Locale.ENGLISH, 3, "uk_formatter", LMBNumberDisplay.NUMBER_SEPARATOR.english, 184L),
        SPANISH(R.string.spanish, new Locale("es", "ES"), 1, "french_formatter", LMBNumberDisplay.NUMBER_SEPARATOR.french, 69L),
        /**
         * GERMAN is the only constant that uses the seven-argument constructor, with isOnlyGL true
         * and a country id of -1.
         */
        GERMAN(R.string.german, Locale.GERMAN, 1, "french_formatter", LMBNumberDisplay.NUMBER_SEPARATOR.french, -1L, true);

        private final int lib;
        private final Locale locale;
        private final long idDevise;
        private final String formatter;
        private final LMBNumberDisplay.NUMBER_SEPARATOR numberFormat;
        private final Long idCountry;
        private final boolean isOnlyGL;

        ROVERCASH_LANGUAGES(int lib, Locale locale, long idDevise, String formatter, LMBNumberDisplay.NUMBER_SEPARATOR number_separator, Long idCountry) {
            // The six-argument form sets isOnlyGL to false.
            this(lib, locale, idDevise, formatter, number_separator, idCountry, false);
        }

        ROVERCASH_LANGUAGES(int lib, Locale locale, long idDevise, String formatter, LMBNumberDisplay.NUMBER_SEPARATOR number_separator, Long idCountry, boolean isOnlyGL) {
            this.lib = lib;
            this.locale = locale;
            this.idDevise = idDevise;
            this.formatter = formatter;
            this.numberFormat = number_separator;
            this.idCountry = idCountry;
            this.isOnlyGL = isOnlyGL;
        }

        public String getLib(Context context) {
            return context.getResources().getString(lib);
        }

        public String getCountryLib(Context context){
            // The label is cut at the first hyphen and trimmed, so a label "A - B" gives "A"; a
            // label with no hyphen is returned whole, trimmed.
            return getLib(context).split("-")[0].trim();
        }

        public Locale getLocale() {
            return locale;
        }

        public long getDeviseId(){
            return idDevise;
        }

        public String getStringFormatter() {
            return formatter;
        }

        public LMBNumberDisplay.NUMBER_SEPARATOR getNumberFormat() {
            return numberFormat;
        }

        public Long getIdCountry(){
            return idCountry;
        }

        public boolean isOnlyGL(){
            return isOnlyGL;
        }
    }

    /**
     * Static cache that stays null until the first read or switch; only getCurrentLanguage and
     * initForLanguage assign it.
     */
    private static ROVERCASH_LANGUAGES currentLanguage;

    public static ROVERCASH_LANGUAGES getCurrentLanguage() {

        if (currentLanguage == null) {
            // FRENCH is set first so that a missing or unknown saved value keeps it. Matching uses
            // Locale.toString, which gives "fr_FR" for FRANCE, "es_ES" for the Spanish locale and
            // "en" or "de" for the language-only locales.
            String stringLang = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO);
            currentLanguage = ROVERCASH_LANGUAGES.FRENCH;
            for (ROVERCASH_LANGUAGES lang : ROVERCASH_LANGUAGES.values()) {
                if (lang.getLocale().toString().equals(stringLang)) {
                    currentLanguage = lang;
                    break;
                }
            }
        }
        return currentLanguage;
    }

    public static Locale getCurrentLocale() {
        return getCurrentLanguage().getLocale();
    }

    public static void initAppForDefaultLocale(Context context) {
        Locale defaultLocale = Resources.getSystem().getConfiguration().locale;
        for (ROVERCASH_LANGUAGES language : ROVERCASH_LANGUAGES.values()) {
            // Only language codes are compared, so English in any country maps to ENGLISH_GP; the
            // first constant in declaration order wins.
            if (language.getLocale().getLanguage().equals(defaultLocale.getLanguage())) {
                initAppForNewLanguage(context, language);
                return;
            }
        }

        initAppForNewLanguage(context, ROVERCASH_LANGUAGES.FRENCH);
    }

    public static void initAppForNewLanguage(Context context, ROVERCASH_LANGUAGES lang) {
        switchCurrentLanguage(context, lang);
    }

    public static void switchCurrentLanguage(Context context, ROVERCASH_LANGUAGES lang) {
        Locale newLocale = lang.getLocale();
        // Saving the format key first makes later LMBDateFormatters calls pick the matching
        // layout; the locale string saved next is what getCurrentLanguage and
        // initForSelectedLanguage read back.
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.DATE_FORMATTER, lang.getStringFormatter());
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO, newLocale.toString());
        LMBNumberDisplay.initSeparator(lang.getNumberFormat());
        initForLanguage(context, lang);
    }

    private static void initForLanguage(Context context, ROVERCASH_LANGUAGES lang) {
        // Setting the cache here lets getCurrentLanguage return the new choice without reading
        // MappingManager again.
        currentLanguage = lang;
        Locale newLocale = lang.getLocale();
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        configuration.setLocale(newLocale);
        // Writing the changed Configuration back makes later resource lookups resolve strings for
        // the new locale.
        resources.updateConfiguration(configuration, null);
    }

    public static void initForSelectedLanguage(Context context) {
        String lang = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO);

        // A blank saved value goes straight to the system-locale path.
        if (StringUtils.isNotBlank(lang)) {
            for (ROVERCASH_LANGUAGES languages : ROVERCASH_LANGUAGES.values()) {
                // String.matches treats the locale string as a pattern, but letters and
                // underscores have no regex meaning, so this is an exact whole-string match.
                if (lang.matches(languages.getLocale().toString())) {
                    switchCurrentLanguage(context, languages);
                    return;
                }
            }
        }

        initAppForDefaultLocale(context);
    }

    public static boolean isCurrentLanguage(ROVERCASH_LANGUAGES languages) {
        String lang = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO);
        // Reads the saved value, not the cached currentLanguage, so it reports what MappingManager
        // holds.
        return languages.getLocale().toString().equals(lang);
    }

    public static void loadLanguageDatas(Context context, ROVERCASH_LANGUAGES language) {
        // Unlike switchCurrentLanguage, this sets only the separators and the resources: nothing
        // is saved and currentLanguage is unchanged, so getCurrentLanguage still returns the
        // earlier choice.
        LMBNumberDisplay.initSeparator(language.getNumberFormat());
        initLanguageFiles(context, language);
    }

    /**
     * Performs the same resource update as initForLanguage without setting the cached language.
     */
    private static void initLanguageFiles(Context context, ROVERCASH_LANGUAGES language) {
        Locale newLocale = language.getLocale();
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        configuration.setLocale(newLocale);
        resources.updateConfiguration(configuration, null);
    }


}
