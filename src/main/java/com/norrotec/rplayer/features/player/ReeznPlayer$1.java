package com.norrotec.rplayer.features.player;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.List;

/**
 * Passes server events from PlayerServerHelper on to the player's view models and controller.
 */
class ReeznPlayer$1 implements PlayerServerHelper.ServerCallback {
    final ReeznPlayer this$0;

    public ReeznPlayer$1(ReeznPlayer reeznPlayerVar) {
        this.this$0 = reeznPlayerVar;
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onError(String str) {
        this.this$0.ui.showLoading(false);
        this.this$0.ui.showError(str);
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onPlaySource(String str, String str2, String str3, List<SubtitleInfo> list) {
        // Playback starts at the intent's start position: the resume point, or where a server or
        // dub switch left off.
        this.this$0.currentMediaUrl = str;
        this.this$0.ui.hideError();
        long startPosition = this.this$0.getIntent().getLongExtra("StartPosition", 0L);
        this.this$0.playerController.play(str, str2, str3, list, startPosition);
        if (list != null && this.this$0.subtitleViewModel != null) {
            this.this$0.subtitleViewModel.setAvailableSubtitles(list);
        }
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onServerNameChanged(String str) {
        // Each event is dropped while its target on the player is still null.
        if (this.this$0.prefsViewModel != null) {
            this.this$0.prefsViewModel.setServerName(str);
        }
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onSubtitlesUpdated(List<SubtitleInfo> list) {
        if (this.this$0.subtitleViewModel != null) {
            this.this$0.subtitleViewModel.setAvailableSubtitles(list);
        }
    }

    @Override // com.norrotec.rplayer.features.player.PlayerServerHelper.ServerCallback
    public void onServerSwitching() {
        // Stops the current playback when a server switch begins.
        if (this.this$0.playerController != null) {
            this.this$0.playerController.stopForSwitching();
        }
    }
}
