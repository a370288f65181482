package com.norrotec.rplayer.helpers;

import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Reload task. It holds the WebView weakly, so a pending task does not keep a discarded view
 * alive.
 */
class AdsterraHelper$1 implements Runnable {
    final WeakReference webViewRef;
    final String script;

    public AdsterraHelper$1(WeakReference webViewRef, String script) {
        this.webViewRef = webViewRef;
        this.script = script;
    }

    @Override
    public void run() {
        WebView webView = (WebView) webViewRef.get();
        // A collected or hidden view is not reloaded, and its reload chain ends here.
        if (webView == null || webView.getVisibility() != View.VISIBLE) return;
        AdsterraHelper.reload(webView, script);
    }
}
