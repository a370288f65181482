package com.norrotec.rplayer.sports;

import android.app.ProgressDialog;
import android.content.Intent;

/**
 * Holds a call to run later, for example on a Handler. The kind field decides which target it
 * calls.
 */
public final class DeferredCallRunnable implements Runnable {
    public final int kind;
    public final ProgressDialog progressDialog;
    public final Object target;
    public final Object argument;

    public DeferredCallRunnable(Object target, ProgressDialog progressDialog, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.progressDialog = progressDialog;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        ProgressDialog progressDialog = this.progressDialog;
        Object argument = this.argument;
        Object target = this.target;
        // For kind 0, target must be a SportsPlayerLauncher.MatchChannelsLoadCallback and argument the message. Any other
        // kind needs a SportsPlayerLauncher target and an Intent. A mismatched pairing throws
        // ClassCastException.
        switch (kind) {
            case 0:
                SportsPlayerLauncher.MatchChannelsLoadCallback.dismissAndShowError((SportsPlayerLauncher.MatchChannelsLoadCallback) target, progressDialog, (String) argument);
                return;
            default:
                SportsPlayerLauncher.dismissAndStartActivity((SportsPlayerLauncher) target, progressDialog, (Intent) argument);
                return;
        }
    }
}
