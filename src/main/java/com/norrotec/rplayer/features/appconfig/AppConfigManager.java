package com.norrotec.rplayer.features.appconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.norrotec.rplayer.BuildConfig;
import com.norrotec.rplayer.features.api.TmdbApiService;
import com.norrotec.rplayer.models.AppConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the last app config received from the backend. It is kept in memory and in the preferences
 * file "app_config", so the start-up checks see the previous config before a new one arrives.
 */
public class AppConfigManager {

    private static final String PREFS_NAME = "app_config";
    private static final String KEY_CONFIG = "config_json";

    private static AppConfigManager instance;
    private static TmdbApiService apiService;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private AppConfig appConfig;

    private AppConfigManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigManager(context);
        }
        return instance;
    }

    /**
     * Returns null when no config was ever received, or when the saved one cannot be parsed.
     */
    public synchronized AppConfig getAppConfig() {
        if (appConfig == null) {
            String json = prefs.getString(KEY_CONFIG, null);
            if (json != null) {
                try {
                    appConfig = gson.fromJson(json, AppConfig.class);
                } catch (Exception e) {
                    appConfig = null;
                }
            }
        }
        return appConfig;
    }

    public synchronized void setAppConfig(AppConfig config) {
        this.appConfig = config;
        if (config != null) {
            prefs.edit().putString(KEY_CONFIG, gson.toJson(config)).apply();
        }
    }

    /**
     * One shared Retrofit service for the movie database, built on first use at
     * BuildConfig.BASE_URL. Its callbacks run on the main looper on every runtime, as on Android.
     */
    public static synchronized TmdbApiService getApiService() {
        if (apiService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BuildConfig.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            apiService = retrofit.create(TmdbApiService.class);
        }
        return apiService;
    }
}
