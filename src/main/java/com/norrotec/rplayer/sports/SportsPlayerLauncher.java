/*
 * Finds the playlist channels mapped to a sports match and starts playback. launchMatch shows a
 * blocking progress dialog and asks PlaylistManager to load data, passing a
 * MatchChannelsLoadCallback. On success, a background thread matches each of the match's mapped
 * ids against every channel's customId and posts the result back to the main thread. routeChannels
 * then dismisses the dialog and either shows a toast, plays the single channel, or opens a
 * selection dialog. On error, and when a player is launched, a DeferredCallRunnable is posted to
 * the main Handler so that the progress dialog is dismissed there before the toast or the activity
 * start.
 */
package com.norrotec.rplayer.sports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.SportModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches the player for a selected sports match.
 * Matching channels are looked up in the PlaylistManager by customId;
 * a single match starts playback directly, several show a selection dialog.
 */
public class SportsPlayerLauncher {

    /**
     * Used for the dialogs, inflation, toasts and startActivity; an Activity context launches
     * normally, and any other context forces a new task in launchPlayer.
     */
    final Context context;

    public SportsPlayerLauncher(Context context) {
        this.context = context;
    }

    public static void dismissAndStartActivity(SportsPlayerLauncher launcher, ProgressDialog progressDialog, Intent intent) {
        launcher.startPlayerActivity(progressDialog, intent);
    }

    public static void onChannelSelected(SportsPlayerLauncher launcher, String title, Channel channel) {
        launcher.launchFromChannelSelection(title, channel);
    }

    public void launchMatch(SportModel.Match match) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.finding_channel));
        // Because the dialog is not cancelable, it stays up until routeChannels or
        // showErrorAndDismiss dismisses it, and the user cannot back out while loading.
        progressDialog.setCancelable(false);
        progressDialog.show();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The Handler for the main looper created here travels through the callback, so background
        // results and errors are posted back to the UI thread.
        PlaylistManager.getInstance().loadData(context, new MatchChannelsLoadCallback(this, match, mainHandler, progressDialog));
    }

    /**
     * Launches the player for the given channel.
     */
    final void launchPlayer(Channel channel, String title, Handler mainHandler, ProgressDialog progressDialog) {
        Intent intent = LiveTvLauncher.channelIntent(context, channel, channel.getLogo(), title, channel.getCategory());
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity, such as an application context.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Kind 1 makes DeferredCallRunnable call dismissAndStartActivity, which dismisses the
        // dialog if it is non-null and showing and then starts the player.
        mainHandler.post(new DeferredCallRunnable(this, progressDialog, intent, 1));
    }

    /**
     * Shows a dialog for choosing among several matching channels.
     */
    final void showChannelSelectionDialog(List<Channel> channels, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_channel_selection, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerChannels);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialogTheme)
                .setTitle(R.string.select_channel)
                .setView(view)
                .create();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ChannelAdapter(channels, channel -> {
            // The selection dialog closes before the launch, and launchFromChannelSelection passes
            // a null progress dialog because none is showing by then.
            dialog.dismiss();
            onChannelSelected(this, title, channel);
        }));
        dialog.show();
    }

    private void startPlayerActivity(ProgressDialog progressDialog, Intent intent) {
        // The null check is needed because both the single-channel path and the selection path
        // pass null.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        context.startActivity(intent);
    }

    private void launchFromChannelSelection(String title, Channel channel) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ProgressDialog nullProgress = null;
        launchPlayer(channel, title, mainHandler, nullProgress);
    }

    static class MatchChannelsLoadCallback implements PlaylistManager.LoadCallback {
        final ProgressDialog progressDialog;
        final SportModel.Match match;
        final Handler mainHandler;
        final SportsPlayerLauncher launcher;

        public MatchChannelsLoadCallback(SportsPlayerLauncher launcher, SportModel.Match match, Handler mainHandler, ProgressDialog progressDialog) {
            this.launcher = launcher;
            this.match = match;
            this.mainHandler = mainHandler;
            this.progressDialog = progressDialog;
        }

        public static void dismissAndShowError(MatchChannelsLoadCallback callback, ProgressDialog progressDialog, String msg) {
            callback.showErrorAndDismiss(progressDialog, msg);
        }

        public static void deliverChannels(MatchChannelsLoadCallback callback, ProgressDialog progressDialog, List<Channel> channelList, String channelsUrl, Handler mainHandler) {
            callback.routeChannels(progressDialog, channelList, channelsUrl, mainHandler);
        }

        public static void collectMatchChannels(MatchChannelsLoadCallback callback, SportModel.Match match, Handler mainHandler, ProgressDialog progressDialog) {
            callback.loadChannelsForMatch(match, mainHandler, progressDialog);
        }

        @Override
        public void onSuccess() {
            // The matching loop runs on a new thread, not on the thread that calls onSuccess; only
            // the posted result touches views.
            new Thread(() -> collectMatchChannels(this, match, mainHandler, progressDialog)).start();
        }

        private void loadChannelsForMatch(SportModel.Match match, Handler mainHandler, ProgressDialog progressDialog) {
            String channelsUrl = DomainHelper.getApiBaseUrlNative() + "get_channels_db.php";

            ArrayList<Channel> foundChannels = new ArrayList<>();
            List<Channel> allChannels = PlaylistManager.getInstance().getAllChannels();

            // Each mapped id is trimmed and passed through decodeStringIfNecessary, and only the
            // first channel with an equal, non-null customId is taken, so the result follows the
            // order of mappedChannels. If two entries resolve to the same id, that channel is
            // added twice: ids "a","a" give two copies and open the selection dialog. An id with
            // no match adds nothing.
            for (String mc : match.mappedChannels) {
                String targetId = PlaylistManager.getInstance().decodeStringIfNecessary(mc.trim());
                for (Channel ch : allChannels) {
                    if (ch.getCustomId() != null && ch.getCustomId().equals(targetId)) {
                        foundChannels.add(ch);
                        break;
                    }
                }
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverChannels(MatchChannelsLoadCallback.this, progressDialog, foundChannels, channelsUrl, mainHandler);
                }
            });
        }

        @Override
        public void onUpdateStarted() {}

        @Override
        public void onError(String message) {
            // Kind 0 makes DeferredCallRunnable call dismissAndShowError on the main thread with
            // this message.
            mainHandler.post(new DeferredCallRunnable(this, progressDialog, message, 0));
        }

        private void routeChannels(ProgressDialog progressDialog, List<Channel> channelList, String channelsUrl, Handler mainHandler) {
            // This is the dialog created in launchMatch, so it is non-null on this path.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Zero channels only shows a toast. Exactly one launches at once with a null dialog,
            // since it was just dismissed. Two or more open the selection dialog.
            if (channelList.isEmpty()) {
                Toast.makeText(launcher.context, launcher.context.getString(R.string.no_channel_found), Toast.LENGTH_SHORT).show();
            } else if (channelList.size() == 1) {
                launcher.launchPlayer(channelList.get(0), channelsUrl, mainHandler, null);
            } else {
                launcher.showChannelSelectionDialog(channelList, channelsUrl);
            }
        }

        private void showErrorAndDismiss(ProgressDialog progressDialog, String msg) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(launcher.context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
