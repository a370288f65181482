/*
 * Holds one screen's request settings, namely the headers, parameters and how the parameters are
 * sent, and passes itself to the shared RequestNetworkController. Settings persist between calls,
 * so one instance reuses the last headers and parameters for every request it starts until they
 * are replaced.
 */
package com.norrotec.rplayer.models;

import android.app.Activity;

import com.norrotec.rplayer.helpers.RequestNetworkController;

import java.util.HashMap;

/**
 * One request helper per screen. The listener is called on the activity's UI thread by
 * RequestNetworkController.
 */
public class RequestNetwork {
    /**
     * Both maps start empty, so a request made without calling the setters sends no parameters or
     * headers.
     */
    private HashMap<String, Object> params = new HashMap<>();
    private HashMap<String, Object> headers = new HashMap<>();

    private final Activity activity;

    private int requestType = 0;

    public RequestNetwork(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the caller's map itself, not a copy, so later edits to that map change what following
     * requests send.
     */
    public void setHeaders(HashMap<String, Object> headers) {
        this.headers = headers;
    }

    /**
     * requestType is RequestNetworkController.REQUEST_PARAM (query or form parameters) or 1 for a
     * JSON body.
     */
    public void setParams(HashMap<String, Object> params, int requestType) {
        this.params = params;
        this.requestType = requestType;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public HashMap<String, Object> getHeaders() {
        return headers;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * The controller takes the tag before the url, the reverse of this method's own parameter
     * order.
     */
    public void startRequestNetwork(String method, String url, String tag, RequestListener requestListener) {
        RequestNetworkController.getInstance().execute(this, method, tag, url, requestListener);
    }

    public interface RequestListener {
        void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

        void onErrorResponse(String tag, String message);
    }
}
