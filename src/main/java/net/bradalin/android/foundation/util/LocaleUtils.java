package net.bradalin.android.foundation.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

import net.bradalin.android.foundation.R;

public class LocaleUtils {
    private static final String TAG = LocaleUtils.class.getName();

    /**
     * Get language code from preferences or config.
     * Empty language code means the system default is used.
     */
    public static String getLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String language = preferences.getString("language", "");

        // Default language has been set to force in configuration
        String configHasForcedLanguage = context.getResources().getString(R.string.net_bradalin_app_config_languageforce);
        // A saved preference wins; the configured language only fills in when none is saved.
        if (language.isEmpty() && !configHasForcedLanguage.isEmpty()) {
            language = configHasForcedLanguage;
        }

        return language;
    }

    /**
     * @return Context with updated configuration
     */
    public static Context onAttach(Context context) {
        String language = getLanguage(context);
        return setLocale(context, language);
    }

    /**
     * @param language Empty means use get system default
     * @return Context with updated configuration
     */
    public static Context setLocale(Context context, String language) {
        // Null or empty returns the same context, so the system language stays in effect.
        if (language == null || language.isEmpty()) {
            return context;
        }

        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        // Takes tags such as "de" or "pt-BR"; forLanguageTag does not throw on an ill-formed tag.
        Locale locale = Locale.forLanguageTag(language);
        // This changes the default locale of the whole process, not only of the returned context.
        Locale.setDefault(locale);

        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        // Returns a new context; the one passed in keeps its configuration.
        return context.createConfigurationContext(configuration);
    }
}
