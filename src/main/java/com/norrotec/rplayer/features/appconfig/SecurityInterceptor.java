package com.norrotec.rplayer.features.appconfig;

import androidx.annotation.NonNull;

import com.norrotec.rplayer.features.channels.PlaylistManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's client token to every request of the client it is added to (the app's own
 * backend). A request that already carries the header keeps it.
 */
public class SecurityInterceptor implements Interceptor {

    private static final String HEADER_CLIENT_TOKEN = "X-Client-Token";

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header(HEADER_CLIENT_TOKEN) == null) {
            String token = PlaylistManager.getDynamicClientToken();
            if (token != null && !token.isEmpty()) {
                request = request.newBuilder().header(HEADER_CLIENT_TOKEN, token).build();
            }
        }
        return chain.proceed(request);
    }
}
