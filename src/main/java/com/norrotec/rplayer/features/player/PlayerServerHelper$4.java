package com.norrotec.rplayer.features.player;

import com.norrotec.rplayer.drama.DramaStreamExtractor;
import com.norrotec.rplayer.models.StreamSource;

import java.util.HashMap;

/**
 * Holds the source object itself, so it updates the right entry even after the current index
 * changes.
 */
class PlayerServerHelper$4 implements DramaStreamExtractor.SingleExtractorCallback {
    final PlayerServerHelper owner;
    final StreamSource source;
    final int index;

    public PlayerServerHelper$4(PlayerServerHelper helper, StreamSource streamSource, int i) {
        this.owner = helper;
        this.source = streamSource;
        this.index = i;
    }

    public static void forwardSuccess(PlayerServerHelper$4 target, StreamSource source, DramaStreamExtractor.ResolvedStream resolvedStream) {
        target.handleSuccess(source, resolvedStream);
    }

    /**
     * Headers replace referer and user agent only when present. "User-Agent" wins over
     * "UserAgent". The result is played through pendingStreamResult, so it plays once with the
     * current subtitles.
     */
    private void handleSuccess(StreamSource source, DramaStreamExtractor.ResolvedStream rs) {
        source.setUrl(rs.url);
        HashMap hashMap = rs.headers;
        if (hashMap != null) {
            if (hashMap.containsKey("Referer")) {
                source.setReferer((String) rs.headers.get("Referer"));
            }
            if (rs.headers.containsKey("User-Agent")) {
                source.setUserAgent((String) rs.headers.get("User-Agent"));
            } else if (rs.headers.containsKey("UserAgent")) {
                source.setUserAgent((String) rs.headers.get("UserAgent"));
            }
        }
        source.setState(StreamSource.ExtractionState.SUCCESS);
        if (this.index != this.owner.currentSourceIndex) {
            return;
        }
        this.owner.pendingStreamResult = source;
        this.owner.playPendingStreamWithSubs();
    }

    @Override
    public void onError(String msg) {
        // As with coordinator failures, only a failure on the current server moves to the next
        // one.
        this.owner.activity.runOnUiThread(() -> {
            this.source.setState(StreamSource.ExtractionState.FAILED);
            if (this.index == this.owner.currentSourceIndex && !this.owner.tryNextSource()) {
                this.owner.callback.onError("All servers failed to load.");
            }
        });
    }

    @Override
    public void onSuccess(DramaStreamExtractor.ResolvedStream resolvedStream) {
        this.owner.activity.runOnUiThread(new SerializableArgRunnable(0, resolvedStream, this, this.source));
    }
}
