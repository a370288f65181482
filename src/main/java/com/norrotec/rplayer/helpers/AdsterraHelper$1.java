package com.norrotec.rplayer.helpers;

import java.lang.ref.WeakReference;

import noxid.fox.sckit.VMPPBridge;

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
        VMPPBridge.invoke(8251, new Object[]{this});
    }
}
