package com.norrotec.rplayer.helpers;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import noxid.fox.sckit.VMPPBridge;

/**
 * Progress step. It carries the progress views, dialog and force-update flag so that each run
 * updates the same dialog.
 */
class AppUpdateChecker$1 implements Runnable {
    final AppUpdateChecker checker;
    final ProgressBar progressBar;
    final TextView progressText;
    final boolean isForceUpdate;
    final AlertDialog dialog;

    public AppUpdateChecker$1(AppUpdateChecker checker, ProgressBar bar, TextView view, boolean z, AlertDialog dialog) {
        this.checker = checker;
        this.progressBar = bar;
        this.progressText = view;
        this.isForceUpdate = z;
        this.dialog = dialog;
    }

    @Override
    public void run() {

        VMPPBridge.invoke(8286, new Object[]{this});
    }
}
