package com.norrotec.rplayer.helpers;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AdsterraHelper$2 extends WebChromeClient {
    public AdsterraHelper$2() {
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message result) {
        // Returning false refuses every request from page content to open a new window.
        return false;
    }
}
