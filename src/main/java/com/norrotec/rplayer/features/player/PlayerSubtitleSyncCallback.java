/*
 * Reports the end of a subtitle sync to the user: it closes the progress dialog if it is still
 * showing, then shows a toast with either the fixed success text or "Error: " plus the exception
 * message. The SyncCallback methods do none of this directly. Each posts a runnable to
 * localHandler that carries this callback and the dialog. The static handleSuccess and handleError
 * are the entry points into the private dismiss-and-toast methods.
 */
package com.norrotec.rplayer.features.player;

import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrotec.rplayer.R;

class PlayerSubtitleSyncCallback implements SubtitleSyncHelper.SyncCallback {
    final ReeznPlayer player;
    final Handler localHandler;
    final AlertDialog progressDialog;

    public PlayerSubtitleSyncCallback(ReeznPlayer player, Handler localHandler, AlertDialog progressDialog) {
        this.player = player;
        this.localHandler = localHandler;
        this.progressDialog = progressDialog;
    }

    public static void handleSuccess(PlayerSubtitleSyncCallback callback, AlertDialog progressDialog) {
        callback.dismissAndShowSuccess(progressDialog);
    }

    public static void handleError(PlayerSubtitleSyncCallback callback, AlertDialog progressDialog, Exception exc) {
        callback.dismissAndShowError(progressDialog, exc);
    }

    private void dismissAndShowError(AlertDialog progressDialog, Exception exc) {
        // The isShowing check means a result that arrives after the dialog was already closed does
        // not dismiss it a second time.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // getMessage() may be null, which shows as "Error: null".
        Toast.makeText(this.player, "Error: " + exc.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void dismissAndShowSuccess(AlertDialog progressDialog) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(this.player, R.string.subtitle_fixed, Toast.LENGTH_SHORT).show();
    }

    @Override // com.norrotec.rplayer.features.player.SubtitleSyncHelper.SyncCallback
    public void onError(Exception exc) {
        localHandler.post(new SerializableArgRunnable(2, exc, this, progressDialog));
    }

    @Override // com.norrotec.rplayer.features.player.SubtitleSyncHelper.SyncCallback
    public void onSuccess(SubtitleSyncHelper.SyncResult syncResult) {
        // The SyncResult is not passed on, so every success shows the same fixed message.
        localHandler.post(new PlayerCallbackRunnable(4, this, progressDialog));
    }
}
