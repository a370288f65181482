package com.norrotec.rplayer.helpers;

import com.google.gson.Gson;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;
import com.norrotec.rplayer.models.RequestNetwork;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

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
        if (secureClient == null) {
            secureClient =
                    new OkHttpClient.Builder()
                            .addInterceptor(new SecurityInterceptor())
                            .addInterceptor(new FallbackDomainInterceptor())
                            .connectTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                            .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                            .writeTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                            .build();
        }
        return secureClient;
    }

    public void execute(
            RequestNetwork requestNetwork,
            final String method,
            String tag,
            String url,
            RequestNetwork.RequestListener requestListener) {
        try {
            Request.Builder builder = new Request.Builder();
            for (Map.Entry<String, Object> header : requestNetwork.getHeaders().entrySet()) {
                builder.addHeader(header.getKey(), String.valueOf(header.getValue()));
            }
            if (GET.equals(method)) {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
                for (Map.Entry<String, Object> param : requestNetwork.getParams().entrySet()) {
                    urlBuilder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
                }
                builder.url(urlBuilder.build()).get();
            } else {
                RequestBody body;
                if (requestNetwork.getRequestType() == REQUEST_PARAM) {
                    FormBody.Builder form = new FormBody.Builder();
                    for (Map.Entry<String, Object> param : requestNetwork.getParams().entrySet()) {
                        form.add(param.getKey(), String.valueOf(param.getValue()));
                    }
                    body = form.build();
                } else {
                    body = RequestBody.create(new Gson().toJson(requestNetwork.getParams()), MediaType.parse("application/json"));
                }
                builder.url(url).method(method, body);
            }
            OkHttpClient client = url.startsWith(DomainHelper.getApiBaseUrlNative()) ? getSecureClient() : getRegularClient();
            client.newCall(builder.build()).enqueue(new RequestNetworkController$1(this, requestNetwork, requestListener, tag));
        } catch (Exception e) {
            requestNetwork.getActivity().runOnUiThread(new DispatchRunnable(requestListener, tag, e, 2));
        }
    }

    /**
     * Only the exception's message reaches the listener, and that message may be null.
     */
    public static void runErrorCallback(RequestNetwork.RequestListener listener, String tag, Exception e) {
        listener.onErrorResponse(tag, e.getMessage());
    }
}
