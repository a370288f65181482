package com.norrotec.rplayer.features.player;

import com.norrotec.rplayer.drama.DramaStreamExtractor;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives drama targets fetched when the intent had no URLs. Both outcomes are posted to the UI
 * thread before they touch the helper.
 */
class PlayerServerHelper$1 implements DramaStreamExtractor.TargetsCallback {
    final PlayerServerHelper owner;

    public PlayerServerHelper$1(PlayerServerHelper helper) {
        this.owner = helper;
    }

    public static void forwardError(PlayerServerHelper$1 target, String error) {
        target.handleError(error);
    }

    public static void forwardSuccess(PlayerServerHelper$1 target, List targets) {
        target.handleSuccess(targets);
    }

    private void handleError(String msg) {
        this.owner.callback.onError(msg);
    }

    /**
     * Labels are rebuilt as "Server n", replacing any from the intent, before setup continues with
     * the fetched URLs.
     */
    private void handleSuccess(List targets) {
        PlayerServerHelper helper = this.owner;
        helper.mediaUrls = new ArrayList(targets);
        this.owner.mediaLabels = new ArrayList();
        for (int i = 0; i < targets.size(); i++) {
            this.owner.mediaLabels.add("Server " + (i + 1));
        }
        this.owner.proceedSetupLazyDramaVod();
    }

    @Override
    public void onError(String msg) {
        this.owner.activity.runOnUiThread(new PlayerCallbackRunnable(1, this, msg));
    }

    @Override
    public void onSuccess(List<String> targets) {
        this.owner.activity.runOnUiThread(new PlayerCallbackRunnable(0, this, targets));
    }
}
