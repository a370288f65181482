/*
 * Fetches a playlist document over HTTP with one lazily built, shared OkHttpClient and parses it
 * with Gson into a RootResponse wrapper. fetchFullMasterPlaylist returns the wrapper's data only
 * when the HTTP call succeeds and the body reports success. Other outcomes, including IO and parse
 * errors, give null. The call blocks, so on Android it has to run off the main thread.
 */
package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JsonDataHelper {

    private static OkHttpClient client;

    /**
     * Synchronized so that concurrent first calls build only one client. Later calls reuse it,
     * along with its interceptors and 30-second timeouts.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new SecurityInterceptor())
                    .addInterceptor(new FallbackDomainInterceptor())
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return client;
    }

    public static JsonPlaylistResponse fetchFullMasterPlaylist(String url) {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response and its body on every path, including the early
        // returns.
        try (Response response = getClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            RootResponse root = new Gson().fromJson(response.body().charStream(), RootResponse.class);
            // A null parse result, as from an empty body, gives null, and so does success being
            // false.
            return root != null && root.success ? root.data : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Mirrors the JSON envelope. Gson fills the fields by name and can call the private
     * constructor through reflection.
     */
    public static class RootResponse {
        public boolean success;
        public String message;
        public JsonPlaylistResponse data;

        private RootResponse() {}
    }
}
