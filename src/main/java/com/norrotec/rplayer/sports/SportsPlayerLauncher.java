package com.norrotec.rplayer.sports;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.SportModel;

import java.util.List;

import noxid.fox.sckit.VMPPBridge;

/**
 * Launches the player for a selected sports match.
 * Matching channels are looked up in the PlaylistManager by customId;
 * a single match starts playback directly, several show a selection dialog.
 */
public class SportsPlayerLauncher {

    final Context context;

    public SportsPlayerLauncher(Context context) {
        this.context = context;
    }

    /**
     * These static methods forward to private methods so other classes, such as
     * DeferredCallRunnable, can reach them.
     */
    public static void dismissAndStartActivity(SportsPlayerLauncher launcher, ProgressDialog progressDialog, Intent intent) {
        launcher.startPlayerActivity(progressDialog, intent);
    }

    public static void onChannelSelected(SportsPlayerLauncher launcher, String title, Channel channel) {
        launcher.launchFromChannelSelection(title, channel);
    }

    public void launchMatch(SportModel.Match match) {
        VMPPBridge.invoke(8421, new Object[]{this, match});
    }

    /**
     * Launches the player for the given channel.
     */
    final void launchPlayer(Channel channel, String title, Handler mainHandler, ProgressDialog progressDialog) {
        VMPPBridge.invoke(8418, new Object[]{this, channel, title, mainHandler, progressDialog});
    }

    /**
     * Shows a dialog for choosing among several matching channels.
     */
    final void showChannelSelectionDialog(List<Channel> channels, String title) {
        VMPPBridge.invoke(8419, new Object[]{this, channels, title});
    }

    private void startPlayerActivity(ProgressDialog progressDialog, Intent intent) {
        // The dialog may be null, since a channel picked from the selection dialog passes none, or
        // it may already be closed. It is dismissed only while it is showing, before the activity
        // starts.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK on the intent for this call to
        // succeed.
        context.startActivity(intent);
    }

    private void launchFromChannelSelection(String title, Channel channel) {
        // A channel picked from the selection dialog launches without a progress dialog, on a
        // handler bound to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ProgressDialog nullProgress = null;
        launchPlayer(channel, title, mainHandler, nullProgress);
    }
}
