package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient for ad views.
 */
class AdsterraHelper$3 extends WebViewClient {
    final Context context;

    public AdsterraHelper$3(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The ad view never navigates away; a link the user taps opens in the browser.
        if (request.hasGesture()) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Load errors are ignored; the view is left as it is and no retry is made here.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    /**
     * Under the WebViewClient contract, a null response lets the WebView load the request itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }
}
