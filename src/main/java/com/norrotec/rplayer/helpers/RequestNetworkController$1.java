package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.RequestNetwork;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * OkHttp callback for a single request; both success and failure are handed to the listener on the
 * activity's UI thread.
 */
class RequestNetworkController$1 implements Callback {
    final RequestNetworkController controller;
    final RequestNetwork requestNetwork;
    final RequestNetwork.RequestListener requestListener;
    final String tag;

    public RequestNetworkController$1(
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
        // Kind 0 makes DispatchRunnable call runFailureCallback once it runs on the UI thread.
        requestNetwork.getActivity().runOnUiThread(
                new DispatchRunnable(requestListener, tag, iOException, 0)
        );
    }

    public static void runFailureCallback(RequestNetwork.RequestListener listener, String tag, IOException iOException) {
        listener.onErrorResponse(tag, iOException.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Reading the body does I/O, so it happens here on OkHttp's callback thread rather than on
        // the UI thread.
        final String responseBody = response.body().string().trim();

        requestNetwork.getActivity()
                .runOnUiThread(
                        () -> {
                            Headers headers = response.headers();
                            HashMap<String, Object> headerMap = new HashMap<>();

                            // names() holds each header name once, and get() returns the last
                            // value, so repeated headers keep only their final value.
                            for (String name : headers.names()) {
                                String headerValue = headers.get(name);
                                headerMap.put(name, headerValue != null ? headerValue : "null");
                            }

                            requestListener.onResponse(tag, responseBody, headerMap);
                        });
    }
}
