package com.norrotec.rplayer.drama;

import android.widget.Toast;

/**
 * Callback for resolving the single stream a download uses. Both outcomes close the loading
 * dialog. On error a fixed toast is shown and the extractor's message is discarded.
 */
class ShowsActivity$2$1 implements DramaStreamExtractor.SingleExtractorCallback {
    final ShowsActivity.EpisodeTargetsCallback this$1;

    public ShowsActivity$2$1(ShowsActivity.EpisodeTargetsCallback outerClass) {
        this.this$1 = outerClass;
    }

    public static void dispatchSuccess(ShowsActivity$2$1 callback, DramaStreamExtractor.ResolvedStream stream) {
        callback.handleSuccess(stream);
    }

    public static void dispatchError(ShowsActivity$2$1 callback) {
        callback.handleError();
    }

    @Override
    public void onSuccess(DramaStreamExtractor.ResolvedStream stream) {
        this$1.activity.runOnUiThread(new DispatchRunnable(1, this, stream));
    }

    private void handleSuccess(DramaStreamExtractor.ResolvedStream stream) {
        this$1.activity.hideLoadingDialog();
        this$1.activity.launchDownload(stream);
    }

    private void handleError() {
        this$1.activity.hideLoadingDialog();
        Toast.makeText(this$1.activity, "Download failed to resolve", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String errorMessage) {
        this$1.activity.runOnUiThread(new ShowsCallbackTask(this, 0));
    }
}
