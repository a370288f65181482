package com.norrotec.rplayer.features.player;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.models.Channel;

import java.util.Iterator;
import java.util.List;

/**
 * Playlist load handler for the first load; it picks a channel to play and opens the playlist UI.
 */
class ReeznPlayer$8 implements PlaylistManager.LoadCallback {
    final ReeznPlayer this$0;

    public ReeznPlayer$8(ReeznPlayer reeznPlayerVar) {
        this.this$0 = reeznPlayerVar;
    }

    public static void showLoadError(ReeznPlayer$8 reeznPlayer$8, String str) {
        reeznPlayer$8.showLoadErrorMessage(str);
    }

    public static void restoreLastChannel(ReeznPlayer$8 reeznPlayer$8) {
        reeznPlayer$8.restoreLastChannelSelection();
    }

    public static void showUpdatingState(ReeznPlayer$8 reeznPlayer$8) {
        reeznPlayer$8.showUpdatingIndicator();
    }

    private void showLoadErrorMessage(String str) {
        // Clears the status text so only the error remains.
        this.this$0.ui.setLoadingStateText("");
        this.this$0.ui.showError(str);
    }

    private void restoreLastChannelSelection() {
        this.this$0.ui.setLoadingStateText("");
        // The saved id is compared with getCustomId(). Mode 0 is MODE_PRIVATE, and the empty
        // default skips the search.
        String string = this.this$0.getSharedPreferences("last_live_channel", 0).getString("channelId", "");
        List<Channel> allChannels = PlaylistManager.getInstance().getAllChannels();
        Channel channel = null;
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
        // An unknown or missing saved id falls back to the first channel in the playlist.
        if (channel == null && !allChannels.isEmpty()) {
            channel = allChannels.get(0);
        }
        if (channel != null) {
            // EmbeddedPlaylistCallback reads these two fields to choose the starting tab and row, so they are
            // set before the playlist view is set up.
            this.this$0.MediaTitle = channel.getName();
            this.this$0.channelCategory = channel.getCategory();
            this.this$0.playNewChannel(channel);
        } else {
            this.this$0.ui.showError("No channels available.");
        }
        // The playlist UI is opened even when no channel could be played.
        if (!this.this$0.isTv) {
            this.this$0.setupEmbeddedLiveTvPlaylist();
        } else {
            this.this$0.openLiveTvPlaylistFragment();
        }
        this.this$0.ui.hideLoading();
        this.this$0.checkAndShowTutorial();
    }

    private void showUpdatingIndicator() {
        this.this$0.ui.showLoading(true);
        this.this$0.ui.setLoadingStateText(this.this$0.getString(R.string.updating_playlist));
    }

    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onError(String str) {
        this.this$0.runOnUiThread(new PlayerCallbackRunnable(6, this, str));
    }

    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onUpdateStarted() {
        this.this$0.runOnUiThread(new ReeznPlayer8Runnable(this, 1));
    }

    @Override // com.norrotec.rplayer.features.channels.PlaylistManager.LoadCallback
    public void onSuccess() {
        this.this$0.runOnUiThread(new ReeznPlayer8Runnable(this, 0));
    }
}
