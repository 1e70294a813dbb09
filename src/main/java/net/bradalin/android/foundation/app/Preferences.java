/*
 * Typed access to the app's default shared preferences. Getters fall back to resource values when
 * a key is unset, and setters write through apply, so the in-memory value changes at once and the
 * disk write follows later. ABradalinApp reads the base URL and app name through it.
 */
package net.bradalin.android.foundation.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.bradalin.android.foundation.R;

public class Preferences {

    public static final String PREF_BASE_URL = "baseUrl";
    public static final String PREF_REFRESH_TOKEN = "refresh_token";
    public static final String PREF_APP_NAME = "app.name";
    public static final String PREF_LANGUAGE = "language";

    private static final String TAG = Preferences.class.getName();

    protected Context ctx;
    protected SharedPreferences prefs;

    /**
     * When a listener is given, it is registered right away and gets all later changes.
     */
    public Preferences(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.ctx = ctx;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (listener != null) {
            registerListener(listener);
        }
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public SharedPreferences.Editor edit() {
        return this.prefs.edit();
    }

    public SharedPreferences get() {
        return this.prefs;
    }

    public String getBaseUrl() {
        // Falls back to the configured API base URL string resource when nothing is stored.
        return prefs.getString(PREF_BASE_URL, this.ctx.getResources().getString(R.string.net_bradalin_app_config_api_base_url));
    }

    public void setBaseUrl(String baseUrl) {
        edit().putString(PREF_BASE_URL, baseUrl).apply();
    }

    public String getLanguage() {
        // Returns an empty string when no language is stored.
        return get().getString(PREF_LANGUAGE, "");
    }

    public String getAppName() {
        return get().getString(PREF_APP_NAME, ctx.getResources().getString(R.string.app_name));
    }

    public void setAppName(String val) {
        edit().putString(PREF_APP_NAME, val).apply();
    }

    /**
     * Removing the key makes getAppName fall back to the app_name resource.
     */
    public void resetAppName() {
        edit().remove(PREF_APP_NAME).apply();
    }
}
