/*
 * Bundles a target, a string and one extra object so a callback can be posted, for example through
 * runOnUiThread, and run later; run casts target and extra according to kind and calls one of
 * three static entry points, passing value through unchanged.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.norrotec.rplayer.models.RequestNetwork;

import java.io.IOException;

// Runs a deferred callback; kind selects which target is invoked
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String value;
    public final Object extra;

    public DispatchRunnable(Object target, String value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String value = this.value;
        Object extra = this.extra;
        Object target = this.target;
        // Kind 0 reports a network IOException, kind 1 runs a premium status query, and any other
        // number, such as the 2 the controller posts, reports a generic Exception; kind and
        // argument types must agree or the casts throw.
        switch (kind) {
            case 0:
                RequestNetworkController.RequestCallback.runFailureCallback((RequestNetwork.RequestListener) target, value, (IOException) extra);
                return;
            case 1:
                PremiumManager.runStatusQuery((PremiumManager) target, value, (Context) extra);
                return;
            default:
                RequestNetworkController.runErrorCallback((RequestNetwork.RequestListener) target, value, (Exception) extra);
                return;
        }
    }
}
