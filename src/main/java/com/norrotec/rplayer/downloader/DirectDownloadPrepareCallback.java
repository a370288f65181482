/*
 * Handles media3's prepare result for a direct download. On success it builds a DownloadRequest
 * from stableId and the metadata bundle, which the outer helper turns into bytes. It queues that
 * request with the shared DownloadManager, starts the download service and posts a
 * CallbackRunnable carrying the title to the UI thread. If any of those steps throws, a
 * CallbackRunnable with the error is posted instead. The media3 helper is released on every path.
 */
package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.widget.Toast;

import androidx.media3.exoplayer.offline.DownloadRequest;

import java.io.IOException;

/**
 * Listener for direct downloads. A prepare failure only shows a toast and leaves the dialog alone.
 */
class DirectDownloadPrepareCallback implements androidx.media3.exoplayer.offline.DownloadHelper.Callback {

    final DownloadHelper helper;
    final String stableId;
    final Bundle metadata;
    final String title;

    public DirectDownloadPrepareCallback(DownloadHelper helper, String stableId, Bundle metadata, String title) {
        this.helper = helper;
        this.stableId = stableId;
        this.metadata = metadata;
        this.title = title;
    }

    @Override
    public void onPrepared(androidx.media3.exoplayer.offline.DownloadHelper preparedHelper, boolean tracksInfoAvailable) {
        try {
            DownloadRequest request = preparedHelper.getDownloadRequest(stableId, helper.bundleToBytes(metadata));
            DownloadUtil.getInstance(helper.activity).getDownloadManager().addDownload(request);
            helper.startService();
            helper.activity.runOnUiThread(new CallbackRunnable(this, title, 1));
        } catch (Exception e) {
            // Wraps any exception in an IOException that copies its message, which may be null,
            // and keeps the original as its cause.
            helper.activity.runOnUiThread(new CallbackRunnable(this, new IOException(e.getMessage(), e), 0));
        } finally {
            // Runs in finally, so the helper is released whether queueing succeeded or threw.
            preparedHelper.release();
        }
    }

    void showPreparedToast(String id) {
        Toast.makeText(helper.activity, "Download Started: " + id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPrepareError(androidx.media3.exoplayer.offline.DownloadHelper preparedHelper, IOException e) {
        // The toast is posted to the UI thread because this callback may arrive on another thread.
        helper.activity.runOnUiThread(() -> showPrepareErrorToast(e));
        preparedHelper.release();
    }

    void showPrepareErrorToast(IOException e) {
        Toast.makeText(helper.activity, "Download Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

}
