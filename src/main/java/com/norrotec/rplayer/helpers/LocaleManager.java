package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

/**
 * Keeps the app's interface language. The code is saved in user_data, so it survives restarts,
 * and applied through AppCompat, which recreates the running activities in the new language.
 */
public class LocaleManager {

    private static final String PREFS_NAME = "user_data";
    private static final String KEY_APP_LANGUAGE = "app_language";
    private static final String DEFAULT_LANGUAGE = "en";

    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Falls back to "en" when no language was ever chosen.
     */
    public String getSavedLanguageCode() {
        return prefs.getString(KEY_APP_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * A null or empty code does nothing.
     */
    public void setLocale(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) return;
        prefs.edit().putString(KEY_APP_LANGUAGE, languageCode).apply();
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageCode));
    }
}
