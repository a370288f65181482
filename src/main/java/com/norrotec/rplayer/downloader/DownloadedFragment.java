/*
 * Download list screen for finished downloads, with its own empty-state picture and texts.
 */
package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.view.View;

import androidx.media3.exoplayer.offline.Download;

import com.norrotec.rplayer.R;

public class DownloadedFragment extends BaseDownloadFragment {

    public DownloadedFragment() {
        super();
        this.fragmentName = "DownloadedFragment";
    }

    @Override
    public boolean shouldIncludeDownload(Download download) {
        // Completed only; DownloadingFragment tests the opposite, so each download fits exactly
        // one of the two screens.
        return download.state == Download.STATE_COMPLETED;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configure empty state for downloaded fragment
        setEmptyState(
                R.drawable.empty,
                getString(R.string.empty_state_downloaded_title),
                getString(R.string.empty_state_downloaded_subtitle)
        );
    }
}
