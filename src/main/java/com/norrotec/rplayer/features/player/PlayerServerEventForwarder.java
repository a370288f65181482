package com.norrotec.rplayer.features.player;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.List;

/**
 * Passes server events from PlayerServerHelper on to the player's view models and controller.
 */
class PlayerServerEventForwarder implements PlayerServerHelper.ServerCallback {
    final ReeznPlayer player;

    public PlayerServerEventForwarder(ReeznPlayer player) {
        this.player = player;
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onError(String message) {
        this.player.ui.showLoading(false);
        this.player.ui.showError(message);
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onPlaySource(String url, String referer, String userAgent, List<SubtitleInfo> subtitles) {
        // Playback starts at the intent's start position: the resume point, or where a server or
        // dub switch left off.
        this.player.currentMediaUrl = url;
        this.player.ui.hideError();
        long startPosition = this.player.getIntent().getLongExtra("StartPosition", 0L);
        this.player.playerController.play(url, referer, userAgent, subtitles, startPosition);
        if (subtitles != null && this.player.subtitleViewModel != null) {
            this.player.subtitleViewModel.setAvailableSubtitles(subtitles);
        }
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onServerNameChanged(String name) {
        // Each event is dropped while its target on the player is still null.
        if (this.player.prefsViewModel != null) {
            this.player.prefsViewModel.setServerName(name);
        }
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onSubtitlesUpdated(List<SubtitleInfo> subtitles) {
        if (this.player.subtitleViewModel != null) {
            this.player.subtitleViewModel.setAvailableSubtitles(subtitles);
        }
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onServerSwitching() {
        // Stops the current playback when a server switch begins.
        if (this.player.playerController != null) {
            this.player.playerController.stopForSwitching();
        }
    }
}
