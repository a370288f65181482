package com.norrotec.rplayer.features.player;

import com.norrotec.rplayer.extractors.SubtitleFetcher;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives subtitle fetch results on the UI thread and merges them into the helper's cache.
 */
class PlayerServerHelper$2 implements SubtitleFetcher.SubtitleCallback {
    final PlayerServerHelper owner;

    public PlayerServerHelper$2(PlayerServerHelper helper) {
        this.owner = helper;
    }

    public static void forwardSubtitlesFailed(PlayerServerHelper$2 target) {
        target.handleSubtitlesFailed();
    }

    public static void forwardSubtitlesLoaded(PlayerServerHelper$2 target, List list) {
        target.handleSubtitlesLoaded(list);
    }

    /**
     * After a failure cachedSubtitles is still non-null, so a held stream plays with an empty
     * list.
     */
    private void handleSubtitlesFailed() {
        this.owner.isSubtitleFetchInProgress = false;
        if (this.owner.cachedSubtitles == null) {
            this.owner.cachedSubtitles = new ArrayList();
        }
        if (this.owner.pendingStreamResult != null) {
            this.owner.playPendingStreamWithSubs();
        } else {
            this.owner.callback.onSubtitlesUpdated(this.owner.cachedSubtitles);
        }
    }

    /**
     * An entry is added only when no cached entry has the same url. Null entries and null urls are
     * skipped, e.g. cache {a} plus {a, b, null} gives {a, b}.
     */
    private void handleSubtitlesLoaded(List subtitles) {
        this.owner.isSubtitleFetchInProgress = false;
        if (this.owner.cachedSubtitles == null) {
            this.owner.cachedSubtitles = new ArrayList();
        }
        if (subtitles != null) {
            for (Object obj : subtitles) {
                SubtitleInfo info = (SubtitleInfo) obj;
                if (!(info == null || info.url == null)) {
                    boolean exists = false;
                    Iterator it = this.owner.cachedSubtitles.iterator();
                    while (it.hasNext()) {
                        SubtitleInfo cached = (SubtitleInfo) it.next();
                        if (cached != null && info.url.equals(cached.url)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        this.owner.cachedSubtitles.add(info);
                    }
                }
            }
        }
        // A stream held for subtitles plays now. Otherwise only the subtitle list is pushed.
        if (this.owner.pendingStreamResult != null) {
            this.owner.playPendingStreamWithSubs();
        } else {
            this.owner.callback.onSubtitlesUpdated(this.owner.cachedSubtitles);
        }
    }

    @Override
    public void onSubtitlesFailed(Exception e) {
        this.owner.activity.runOnUiThread(new PlayerActionRunnable(this, 1));
    }

    @Override
    public void onSubtitlesLoaded(List<SubtitleInfo> subtitles) {
        this.owner.activity.runOnUiThread(new PlayerCallbackRunnable(2, this, subtitles));
    }
}
