package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import noxid.fox.sckit.VMPPBridge;

/**
 * WebViewClient for ad views. URL overriding and request interception are delegated to VMPPBridge.
 */
class AdsterraHelper$3 extends WebViewClient {
    final Context context;

    public AdsterraHelper$3(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return (boolean)VMPPBridge.invoke(8273, new Object[]{this,view,request});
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
        return (WebResourceResponse) VMPPBridge.invoke(8270, new Object[]{this,view,request});
    }
}
