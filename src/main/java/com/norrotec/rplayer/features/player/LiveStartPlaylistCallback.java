/*
 * Starts live playback once the playlist has loaded. On success it restores the channel saved
 * under "channelId", or falls back to the first channel, plays it and then opens the playlist UI
 * that suits the device. Each LoadCallback method posts its work through runOnUiThread, and the
 * static forwarders expose the private steps outside the instance.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.models.Channel;

import java.util.Iterator;
import java.util.List;

class LiveStartPlaylistCallback implements PlaylistManager.LoadCallback {
    final ReeznPlayer player;

    public LiveStartPlaylistCallback(ReeznPlayer player) {
        this.player = player;
    }

    public static void showLoadError(LiveStartPlaylistCallback callback, String message) {
        callback.showLoadErrorMessage(message);
    }

    public static void restoreLastChannel(LiveStartPlaylistCallback callback) {
        callback.restoreLastChannelSelection();
    }

    public static void showUpdatingState(LiveStartPlaylistCallback callback) {
        callback.showUpdatingIndicator();
    }

    private void showLoadErrorMessage(String message) {
        this.player.ui.setLoadingStateText("");
        this.player.ui.showError(message);
    }

    private void restoreLastChannelSelection() {
        this.player.ui.setLoadingStateText("");
        // The saved id is compared with getCustomId(), and the empty default skips the search.
        String string = this.player.getSharedPreferences("last_live_channel", Context.MODE_PRIVATE).getString("channelId", "");
        List<Channel> allChannels = PlaylistManager.getInstance().getAllChannels();
        Channel channel = null;
        // The comparison is exact and case-sensitive, and the first channel with that custom id
        // wins.
        if (!string.isEmpty()) {
            Iterator<Channel> it = allChannels.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Channel next = it.next();
                if (string.equals(next.getCustomId())) {
                    channel = next;
                    break;
                }
            }
        }
        // With no saved id, or one no longer in the playlist, the first channel is used; only an
        // empty channel list leaves channel null.
        if (channel == null && !allChannels.isEmpty()) {
            channel = allChannels.get(0);
        }
        if (channel != null) {
            // EmbeddedPlaylistCallback reads these two fields to choose the starting tab and row, so they are
            // set before the playlist view is set up.
            this.player.MediaTitle = channel.getName();
            this.player.channelCategory = channel.getCategory();
            this.player.playNewChannel(channel);
        } else {
            this.player.ui.showError("No channels available.");
        }
        // Runs whether or not a channel was found: non-TV devices get the embedded list, TV
        // devices the playlist fragment.
        if (!this.player.isTv) {
            this.player.setupEmbeddedLiveTvPlaylist();
        } else {
            this.player.openLiveTvPlaylistFragment();
        }
        // Loading is hidden only after playback and playlist setup have started, and the tutorial
        // check follows.
        this.player.ui.hideLoading();
        this.player.checkAndShowTutorial();
    }

    /**
     * Same loading display that EmbeddedPlaylistCallback shows while the playlist refreshes.
     */
    private void showUpdatingIndicator() {
        this.player.ui.showLoading(true);
        this.player.ui.setLoadingStateText(this.player.getString(R.string.updating_playlist));
    }

    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onError(String message) {
        this.player.runOnUiThread(new PlayerCallbackRunnable(6, this, message));
    }

    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onUpdateStarted() {
        this.player.runOnUiThread(new LiveStartPlaylistRunnable(this, 1));
    }

    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onSuccess() {
        this.player.runOnUiThread(new LiveStartPlaylistRunnable(this, 0));
    }
}
