package com.norrotec.rplayer.features.appconfig;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a request to the primary domain again on the fallback domain when it fails to connect or
 * the server answers 5xx. Until setDomains is called, requests pass through unchanged.
 */
public class FallbackDomainInterceptor implements Interceptor {

    private static volatile String primaryHost;
    private static volatile String fallbackHost;

    /**
     * Takes host names or full base URLs; a null or empty value turns the fallback off.
     */
    public static void setDomains(String primary, String fallback) {
        primaryHost = hostOf(primary);
        fallbackHost = hostOf(fallback);
    }

    private static String hostOf(String domain) {
        if (domain == null || domain.isEmpty()) return null;
        HttpUrl url = HttpUrl.parse(domain.contains("://") ? domain : "https://" + domain);
        return url != null ? url.host() : null;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        String primary = primaryHost;
        String fallback = fallbackHost;
        if (primary == null || fallback == null || !primary.equalsIgnoreCase(request.url().host())) {
            return chain.proceed(request);
        }

        Response response;
        try {
            response = chain.proceed(request);
            if (response.code() < 500) {
                return response;
            }
            response.close();
        } catch (IOException e) {
            // The fallback domain is tried below.
        }

        Request fallbackRequest = request.newBuilder()
                .url(request.url().newBuilder().host(fallback).build())
                .build();
        return chain.proceed(fallbackRequest);
    }
}
