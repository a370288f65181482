/*
 * Sends HTTP requests described by a RequestNetwork through OkHttp and reports the outcome to its
 * listener on the activity's UI thread. execute builds headers and a query or body from the
 * request's maps, picks a client and enqueues the call. RequestCallback reads the body on OkHttp's
 * thread and posts success, while build errors and transport failures are posted through
 * DispatchRunnable as error messages tagged with the caller's tag.
 */
package com.norrotec.rplayer.helpers;

import com.google.gson.Gson;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;
import com.norrotec.rplayer.models.RequestNetwork;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestNetworkController {

    private static RequestNetworkController mInstance;
    /**
     * Request type that sends non-GET params as a form body; any other type sends them as a JSON
     * object.
     */
    public static final int REQUEST_PARAM = 0;

    /**
     * Connect timeout in milliseconds; READ_TIMEOUT below is used for both reads and writes.
     */
    private static final int SOCKET_TIMEOUT = 15000;

    private static final int READ_TIMEOUT = 25000;


    private OkHttpClient regularClient;
    private OkHttpClient secureClient;


    public static String GET = "GET";



    /**
     * Synchronized so concurrent first callers share one instance; the clients inside are then
     * created lazily on first use.
     */
    public static synchronized RequestNetworkController getInstance() {
        if (mInstance == null) {
            mInstance = new RequestNetworkController();
        }
        return mInstance;
    }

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

    /**
     * Only used for URLs under the native API base URL, adding the two interceptors to that
     * traffic.
     */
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
            // The method match is exact and case-sensitive; for GET, params become query
            // parameters and no body is sent. HttpUrl.parse returns null for a malformed URL,
            // which surfaces as an exception and reaches the error callback.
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
                    // Params are serialized with Gson, so a map {a=1} is sent as {"a":1}.
                    body = RequestBody.create(new Gson().toJson(requestNetwork.getParams()), MediaType.parse("application/json"));
                }
                builder.url(url).method(method, body);
            }
            // The choice is a plain string prefix test, so only URLs starting with the API base
            // get the interceptors and every other URL uses the regular client.
            OkHttpClient client = url.startsWith(DomainHelper.getApiBaseUrlNative()) ? getSecureClient() : getRegularClient();
            client.newCall(builder.build()).enqueue(new RequestCallback(this, requestNetwork, requestListener, tag));
        } catch (Exception e) {
            // Failures while building the request are posted as kind 2, which calls
            // onErrorResponse with the exception's message on the UI thread.
            requestNetwork.getActivity().runOnUiThread(new DispatchRunnable(requestListener, tag, e, 2));
        }
    }

    public static void runErrorCallback(RequestNetwork.RequestListener listener, String tag, Exception e) {
        listener.onErrorResponse(tag, e.getMessage());
    }

    static class RequestCallback implements Callback {
        final RequestNetworkController controller;
        final RequestNetwork requestNetwork;
        final RequestNetwork.RequestListener requestListener;
        final String tag;

        public RequestCallback(
                RequestNetworkController requestNetworkController,
                RequestNetwork requestNetwork,
                RequestNetwork.RequestListener requestListener,
                String tag) {
            controller = requestNetworkController;

            this.requestNetwork = requestNetwork;
            this.requestListener = requestListener;
            this.tag = tag;
        }

        @Override
        public void onFailure(Call call, IOException iOException) {
            requestNetwork.getActivity().runOnUiThread(
                    new DispatchRunnable(requestListener, tag, iOException, 0)
            );
        }

        public static void runFailureCallback(RequestNetwork.RequestListener listener, String tag, IOException iOException) {
            listener.onErrorResponse(tag, iOException.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read here, on OkHttp's callback thread, because string() blocks; an
            // IOException from reading propagates out of onResponse and the listener is not
            // called.
            final String responseBody = response.body().string().trim();

            requestNetwork.getActivity()
                    .runOnUiThread(
                            () -> {
                                Headers headers = response.headers();
                                HashMap<String, Object> headerMap = new HashMap<>();

                                // names() holds each header name once and get returns the last
                                // value for it, so repeated headers collapse to one entry; a
                                // missing value becomes the string null.
                                for (String name : headers.names()) {
                                    String headerValue = headers.get(name);
                                    headerMap.put(name, headerValue != null ? headerValue : "null");
                                }

                                requestListener.onResponse(tag, responseBody, headerMap);
                            });
        }
    }
}
