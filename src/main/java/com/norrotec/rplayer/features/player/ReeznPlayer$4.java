package com.norrotec.rplayer.features.player;

import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrotec.rplayer.R;

/**
 * Result handler for a subtitle sync started from the player; it holds the Handler and the
 * progress dialog shown for that request.
 */
class ReeznPlayer$4 implements SubtitleSyncHelper.SyncCallback {
    final ReeznPlayer this$0;
    final Handler val$localHandler;
    final AlertDialog val$progressDialog;

    public ReeznPlayer$4(ReeznPlayer reeznPlayerVar, Handler handler, AlertDialog bottomSheetDialog) {
        this.this$0 = reeznPlayerVar;
        this.val$localHandler = handler;
        this.val$progressDialog = bottomSheetDialog;
    }

    /**
     * Static entry points that forward to the private dismiss-and-toast methods.
     */
    public static void handleSuccess(ReeznPlayer$4 reeznPlayer$4, AlertDialog bottomSheetDialog) {
        reeznPlayer$4.dismissAndShowSuccess(bottomSheetDialog);
    }

    public static void handleError(ReeznPlayer$4 reeznPlayer$4, AlertDialog bottomSheetDialog, Exception exc) {
        reeznPlayer$4.dismissAndShowError(bottomSheetDialog, exc);
    }

    private void dismissAndShowError(AlertDialog bottomSheetDialog, Exception exc) {
        // Dismiss only while showing, so a dialog already closed is left alone.
        if (bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
        // getMessage() may be null, which shows as "Error: null". Duration 0 is
        // Toast.LENGTH_SHORT.
        Toast.makeText(this.this$0, "Error: " + exc.getMessage(), 0).show();
    }

    private void dismissAndShowSuccess(AlertDialog bottomSheetDialog) {
        if (bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
        Toast.makeText(this.this$0, R.string.subtitle_fixed, 0).show();
    }

    @Override // com.norrotec.rplayer.features.player.SubtitleSyncHelper.SyncCallback
    public void onError(Exception exc) {
        val$localHandler.post(new SerializableArgRunnable(2, exc, this, val$progressDialog));
    }

    @Override // com.norrotec.rplayer.features.player.SubtitleSyncHelper.SyncCallback
    public void onSuccess(SubtitleSyncHelper.SyncResult syncResult) {
        val$localHandler.post(new PlayerCallbackRunnable(4, this, val$progressDialog));
    }
}
