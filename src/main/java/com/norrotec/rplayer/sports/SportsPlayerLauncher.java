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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.SportModel;

import java.util.List;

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
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.finding_channel));
        progressDialog.setCancelable(false);
        progressDialog.show();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        PlaylistManager.getInstance().loadData(context, new SportsPlayerLauncher$1(this, match, mainHandler, progressDialog));
    }

    /**
     * Launches the player for the given channel.
     */
    final void launchPlayer(Channel channel, String title, Handler mainHandler, ProgressDialog progressDialog) {
        Intent intent = LiveTvLauncher.channelIntent(context, channel, channel.getLogo(), title, channel.getCategory());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
            dialog.dismiss();
            onChannelSelected(this, title, channel);
        }));
        dialog.show();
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
