package com.norrotec.rplayer.features.player;

import com.norrotec.rplayer.extractors.MediaExtractor;
import com.norrotec.rplayer.models.StreamSource;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one coordinator extraction for a fixed index. By the time it arrives, that index may
 * no longer be the current one.
 */
class PlayerServerHelper$3 implements MediaExtractor.Callback {
    final PlayerServerHelper owner;
    final int index;

    public PlayerServerHelper$3(PlayerServerHelper helper, int i) {
        this.owner = helper;
        this.index = i;
    }

    public static void forwardFailure(PlayerServerHelper$3 target, int index) {
        target.handleFailure(index);
    }

    /**
     * Only a failure on the current server moves to the next one. An older failure marks its
     * source FAILED and starts the current server. When no server is left, one error is reported.
     */
    private void handleFailure(int index) {
        this.owner.pendingStreamResult = null;
        if (index < this.owner.streamSources.size()) {
            ((StreamSource) this.owner.streamSources.get(index)).setState(StreamSource.ExtractionState.FAILED);
        }
        if (index != this.owner.currentSourceIndex) {
            startCurrentServer();
        } else if (!this.owner.tryNextSource()) {
            this.owner.callback.onError("All servers failed to load.");
        }
    }

    /**
     * A switch made while this extraction ran was dropped by isExtracting, so the current server
     * is started now, as switchServer would have.
     */
    private void startCurrentServer() {
        if (this.owner.getCurrentStreamSource().getState() != StreamSource.ExtractionState.SUCCESS) {
            this.owner.startLazyExtraction(this.owner.currentSourceIndex);
        }
    }

    @Override
    public void onFailure(String error) {
        // Cleared before posting, so a new extraction can start before this failure is handled.
        this.owner.isExtracting = false;
        this.owner.activity.runOnUiThread(new IntArgRunnable(this, this.index, 0));
    }

    @Override
    public void onSuccess(String streamUrl, String referer, String userAgent) {
        onSuccess(streamUrl, referer, userAgent, null);
    }

    @Override
    public void onSuccess(String streamUrl, String referer, String userAgent, List<SubtitleInfo> subs) {
        // Extractor subtitles are merged by url like fetched ones. A bad entry is skipped without
        // stopping the merge.
        this.owner.isExtracting = false;
        this.owner.activity.runOnUiThread(() -> {
            StreamSource ss = (StreamSource) this.owner.streamSources.get(this.index);
            ss.setUrl(streamUrl);
            ss.setReferer(referer);
            ss.setUserAgent(userAgent);
            ss.setState(StreamSource.ExtractionState.SUCCESS);
            if (subs != null && !subs.isEmpty()) {
                if (this.owner.cachedSubtitles == null) {
                    this.owner.cachedSubtitles = new ArrayList();
                }
                for (int i = 0; i < subs.size(); i++) {
                    try {
                        SubtitleInfo sub = (SubtitleInfo) subs.get(i);
                        if (sub != null && sub.url != null) {
                            boolean exists = false;
                            for (int j = 0; j < this.owner.cachedSubtitles.size(); j++) {
                                SubtitleInfo cached = (SubtitleInfo) this.owner.cachedSubtitles.get(j);
                                if (cached != null && sub.url.equals(cached.url)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                this.owner.cachedSubtitles.add(sub);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (this.index == this.owner.currentSourceIndex) {
                this.owner.callback.onPlaySource(streamUrl, referer, userAgent, this.owner.cachedSubtitles);
            } else {
                startCurrentServer();
            }
        });
    }
}
