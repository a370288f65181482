package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.Toast;

import com.norrotec.rplayer.R;

/**
 * Receives the result of a subtitle sync. It holds the fragment, a handler and the progress dialog
 * to close when the sync finishes.
 */
class PlayerSubtitleFragment$3 implements SubtitleSyncHelper.SyncCallback {
    final PlayerSubtitleFragment fragment;
    final Handler localHandler;
    final AlertDialog progressDialog;

    public PlayerSubtitleFragment$3(final PlayerSubtitleFragment fragment, final Handler localHandler, final AlertDialog progressDialog) {
        this.fragment = fragment;
        this.localHandler = localHandler;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onError(final Exception ex) {
        localHandler.post(new SerializableArgRunnable(1, ex, this, progressDialog));
    }

    /**
     * The dialog is dismissed only if it is still showing. requireContext throws if the fragment
     * has already been detached.
     */
    private void handleSyncError(final AlertDialog alertDialog, final Exception ex) {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.fragment.requireContext(), "Error: " + ex.getMessage(), 0).show();
    }

    /**
     * Static entry point that forwards to the instance handler.
     */
    public static void showSyncError(final PlayerSubtitleFragment$3 callback, final AlertDialog alertDialog, final Exception ex) {
        callback.handleSyncError(alertDialog, ex);
    }

    @Override
    public void onSuccess(final SubtitleSyncHelper.SyncResult syncResult) {
        localHandler.post(new PlayerCallbackRunnable(3, this, progressDialog));
    }

    private void handleSyncSuccess(final AlertDialog alertDialog) {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        Toast.makeText(this.fragment.requireContext(), R.string.subtitle_fixed, 0).show();
    }

    public static void showSyncSuccess(final PlayerSubtitleFragment$3 callback, final AlertDialog alertDialog) {
        callback.handleSyncSuccess(alertDialog);
    }
}
