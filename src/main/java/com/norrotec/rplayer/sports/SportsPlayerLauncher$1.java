package com.norrotec.rplayer.sports;

import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.SportModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlist load callback for one match. It keeps the launcher, the match, the main handler and the
 * progress dialog so the result can be reported.
 */
class SportsPlayerLauncher$1 implements PlaylistManager.LoadCallback {
    final ProgressDialog progressDialog;
    final SportModel.Match match;
    final Handler mainHandler;
    final SportsPlayerLauncher launcher;

    public SportsPlayerLauncher$1(SportsPlayerLauncher launcher, SportModel.Match match, Handler mainHandler, ProgressDialog progressDialog) {
        this.launcher = launcher;
        this.match = match;
        this.mainHandler = mainHandler;
        this.progressDialog = progressDialog;
    }

    public static void dismissAndShowError(SportsPlayerLauncher$1 callback, ProgressDialog progressDialog, String msg) {
        callback.showErrorAndDismiss(progressDialog, msg);
    }

    public static void deliverChannels(SportsPlayerLauncher$1 callback, ProgressDialog progressDialog, List<Channel> channelList, String string, Handler mainHandler) {
        callback.routeChannels(progressDialog, channelList, string, mainHandler);
    }

    public static void collectMatchChannels(SportsPlayerLauncher$1 callback, SportModel.Match match, Handler mainHandler, ProgressDialog progressDialog) {
        callback.loadChannelsForMatch(match, mainHandler, progressDialog);
    }

    @Override
    public void onSuccess() {
        new Thread(() -> collectMatchChannels(this, match, mainHandler, progressDialog)).start();
    }

    private void loadChannelsForMatch(SportModel.Match match, Handler mainHandler, ProgressDialog progressDialog) {
        String string = DomainHelper.getApiBaseUrlNative() + "get_channels_db.php";

        ArrayList<Channel> foundChannels = new ArrayList<>();
        List<Channel> allChannels = PlaylistManager.getInstance().getAllChannels();

        // Each mapped id is trimmed and decoded, then matched to the first channel with that
        // customId. Ids with no channel are skipped. The result follows the order of
        // mappedChannels, and a repeated id adds its channel twice.
        for (String mc : match.mappedChannels) {
            String targetId = PlaylistManager.getInstance().decodeStringIfNecessary(mc.trim());
            for (Channel ch : allChannels) {
                if (ch.getCustomId() != null && ch.getCustomId().equals(targetId)) {
                    foundChannels.add(ch);
                    break;
                }
            }
        }

        // Results go back to the main thread because routing touches the dialog, shows Toasts and
        // starts activities.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliverChannels(SportsPlayerLauncher$1.this, progressDialog, foundChannels, string, mainHandler);
            }
        });
    }

    @Override
    public void onUpdateStarted() {}

    @Override
    public void onError(String string) {
        mainHandler.post(new DeferredCallRunnable(this, progressDialog, string, 0));
    }

    private void routeChannels(ProgressDialog progressDialog, List<Channel> channelList, String string, Handler mainHandler) {
        // No null check here, so this callback must be given a real dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // No channels shows a Toast. One channel starts playback directly without a progress
        // dialog. Several channels open the picker.
        if (channelList.isEmpty()) {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(launcher.context, launcher.context.getString(R.string.no_channel_found), 0).show();
        } else if (channelList.size() == 1) {
            launcher.launchPlayer(channelList.get(0), string, mainHandler, null);
        } else {
            launcher.showChannelSelectionDialog(channelList, string);
        }
    }

    private void showErrorAndDismiss(ProgressDialog progressDialog, String msg) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(launcher.context, msg, 0).show();
    }
}
