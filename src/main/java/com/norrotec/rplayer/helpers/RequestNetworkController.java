package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.RequestNetwork;

import java.util.concurrent.TimeUnit;

import noxid.fox.sckit.VMPPBridge;

import okhttp3.OkHttpClient;

/**
 * Lazily created singleton; getInstance is synchronized so concurrent first callers share one
 * instance.
 */
public class RequestNetworkController {

    private static RequestNetworkController mInstance;
    public static final int REQUEST_PARAM = 0;

    private static final int SOCKET_TIMEOUT = 15000;

    private static final int READ_TIMEOUT = 25000;


    private OkHttpClient regularClient;
    private OkHttpClient secureClient;


    public static String GET = "GET";



    public static synchronized RequestNetworkController getInstance() {
        if (mInstance == null) {
            mInstance = new RequestNetworkController();
        }
        return mInstance;
    }

    /**
     * Plain client built on first use, with a 15 s connect timeout, 25 s read and write timeouts,
     * and no interceptors.
     */
    private OkHttpClient getRegularClient() {
        if (regularClient == null) {
            regularClient =
                    new OkHttpClient.Builder()
                            .connectTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                            .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                            .writeTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                            .build();
        }
        return regularClient;
    }

    private OkHttpClient getSecureClient() {
        return (OkHttpClient) VMPPBridge.invoke(8351, new Object[]{this});
    }

    public void execute(
            RequestNetwork requestNetwork,
            final String method,
            String tag,
            String url,
            RequestNetwork.RequestListener requestListener) {
        VMPPBridge.invoke(8353, new Object[]{this, requestNetwork, method, tag, url, requestListener});
    }

    /**
     * Only the exception's message reaches the listener, and that message may be null.
     */
    public static void runErrorCallback(RequestNetwork.RequestListener listener, String tag, Exception e) {
        listener.onErrorResponse(tag, e.getMessage());
    }
}
