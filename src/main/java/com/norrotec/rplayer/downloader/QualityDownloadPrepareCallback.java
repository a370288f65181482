/*
 * Handles media3's prepare result for a download of one chosen quality. On success it queues a
 * DownloadRequest keyed by stableId with the serialized metadata and starts saving the chosen
 * subtitles under that same id. It then starts the download service and posts an ActionRunnable to
 * the UI thread. If any of those steps throws, a CallbackRunnable with the message is posted
 * instead. Both callbacks release the media3 helper when finished.
 */
package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.widget.Toast;

import androidx.media3.exoplayer.offline.DownloadRequest;

import com.norrotec.rplayer.models.HlsQuality;

import java.io.IOException;
import java.util.List;

/**
 * Listener for title downloads. Success dismisses the dialog, and failure switches it to the error
 * page.
 */
class QualityDownloadPrepareCallback implements androidx.media3.exoplayer.offline.DownloadHelper.Callback {

    final DownloadHelper helper;
    final String mimeType;
    final HlsQuality quality;
    final String stableId;
    final Bundle metadata;
    final List subtitles;

    public QualityDownloadPrepareCallback(DownloadHelper helper, String mimeType, HlsQuality quality, String stableId, Bundle metadata, List subtitles) {
        this.helper = helper;
        this.mimeType = mimeType;
        this.quality = quality;
        this.stableId = stableId;
        this.metadata = metadata;
        this.subtitles = subtitles;
    }

    @Override
    public void onPrepared(androidx.media3.exoplayer.offline.DownloadHelper preparedHelper, boolean tracksInfoAvailable) {
        try {
            DownloadRequest request = preparedHelper.getDownloadRequest(stableId, helper.bundleToBytes(metadata));
            DownloadUtil.getInstance(helper.activity).getDownloadManager().addDownload(request);
            // The chosen subtitles are saved under the download's id, where offline playback finds them.
            helper.subtitleDownloader.downloadSubtitlesForVideo(subtitles, stableId);
            helper.startService();
            helper.activity.runOnUiThread(new ActionRunnable(this, 2));
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" rather than passing null
            // on.
            helper.activity.runOnUiThread(new CallbackRunnable(this, String.valueOf(e.getMessage()), 2));
        } finally {
            preparedHelper.release();
        }
    }

    void onPreparedDismissDialog() {
        // The check leaves a missing or already closed dialog alone, and the toast shows either
        // way.
        if (helper.downloadDialog != null && helper.downloadDialog.isShowing()) {
            helper.downloadDialog.dismiss();
        }
        Toast.makeText(helper.activity, "Download Started", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPrepareError(androidx.media3.exoplayer.offline.DownloadHelper preparedHelper, IOException e) {
        // Appends the cause message: "timeout" with cause "reset" gives "timeout | Root: reset".
        String msg = e.getMessage();
        // If the IOException has no message, concatenation still works and gives "null | Root:
        // reset".
        Throwable cause = e.getCause();
        if (cause != null) {
            msg += " | Root: " + cause.getMessage();
        }
        // An effectively final copy is needed because msg is reassigned and the lambda must
        // capture it.
        String finalMsg = msg;
        // The toast and dialog updates run on the UI thread.
        helper.activity.runOnUiThread(() -> showPrepareErrorDialog(finalMsg));
        preparedHelper.release();
    }

    void showPrepareErrorDialog(String message) {
        Toast.makeText(helper.activity, "Prepare Error: " + message, Toast.LENGTH_LONG).show();
        helper.showErrorState("Download Failed: " + message);
    }
}
