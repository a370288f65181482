/*
 * Download list screen for every download not yet completed. While the screen is started it
 * refreshes the progress and speed of visible rows once a second by reposting progressUpdater on
 * the main looper.
 */
package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.exoplayer.offline.Download;

import com.norrotec.rplayer.R;

public class DownloadingFragment extends BaseDownloadFragment {

    private static final long UPDATE_INTERVAL_MS = 1000L;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The null checks skip a tick when the view or adapter isn't there yet, but the loop
            // still reschedules itself.
            if (getAdapter() != null && getRecyclerView() != null) getAdapter().updateProgressAndSpeed(getRecyclerView());
            progressHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public DownloadingFragment() {
        super();
        this.fragmentName = "DownloadingFragment";
    }

    @Override
    public boolean shouldIncludeDownload(Download download) {
        // Includes queued, stopped, failed and removing downloads, not only ones transferring now.
        return download.state != Download.STATE_COMPLETED;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing first keeps a second onStart from starting a second update loop.
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.post(progressUpdater);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the loop while the fragment isn't visible; onStart restarts it.
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configure empty state for downloading fragment
        setEmptyState(
                R.drawable.ic_alert,
                getString(R.string.empty_state_downloading_title),
                getString(R.string.empty_state_downloading_subtitle)
        );
    }
}
