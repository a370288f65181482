package com.norrotec.rplayer.drama;

import android.widget.Toast;

import java.util.List;

/**
 * Receives the candidate stream targets for an episode. Playback gets the whole list to resolve
 * lazily, while a download resolves only the first target.
 */
class ShowsActivity$2 implements DramaStreamExtractor.TargetsCallback {
    final ShowsActivity this$0;
    final String val$episodeId;

    public ShowsActivity$2(ShowsActivity outerClass, String extractedId) {
        this.this$0 = outerClass;
        this.val$episodeId = extractedId;
    }

    public static void dispatchError(ShowsActivity$2 callback, String errorMessage) {
        callback.showError(errorMessage);
    }

    public static void dispatchSuccess(ShowsActivity$2 callback, String extractedId, List targetUrls) {
        callback.handleSuccess(extractedId, targetUrls);
    }

    @Override
    public void onSuccess(List<String> targetUrls) {
        this$0.runOnUiThread(new DramaCallbackTask(this, val$episodeId, targetUrls, 0));
    }

    private void handleSuccess(String extractedId, List<String> targetUrls) {
        // isDownloadRequest is read when this callback arrives, not when extraction began. On the
        // download path the dialog stays open until the single target resolves, and targetUrls
        // must not be empty.
        if (this$0.isDownloadRequest) {
            this$0.dramaStreamExtractor.resolveSingleTargetAsync(extractedId, targetUrls.get(0), new ShowsActivity$2$1(this));
        } else {
            this$0.hideLoadingDialog();
            this$0.launchPlayerWithLazyTargets(extractedId, targetUrls);
        }
    }

    private void showError(String errorMessage) {
        this$0.hideLoadingDialog();
        Toast.makeText(this$0, errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String errorMessage) {
        this$0.runOnUiThread(new DispatchRunnable(0, this, errorMessage));
    }
}
