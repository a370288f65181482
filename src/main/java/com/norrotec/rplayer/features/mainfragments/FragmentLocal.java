/*
 * Lists downloads from the shared DownloadTracker in a RecyclerView, placing completed downloads
 * after the rest and switching to an empty-state view when there are none. Between onStart and
 * onStop the fragment is registered as a tracker listener, so changes rebuild the list through
 * onDownloadsChanged. During the same period a main-thread runnable asks the adapter to refresh
 * progress and speed once per second. onViewCreated must create the adapter before onStart, which
 * uses it.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadItemAdapter;
import com.norrotec.rplayer.downloader.DownloadTracker;

import java.util.List;

import androidx.media3.exoplayer.offline.Download;

public class FragmentLocal extends Fragment implements DownloadTracker.Listener {

    /**
     * Refresh period in milliseconds for the progress loop.
     */
    private static final long UPDATE_INTERVAL_MS = 1000;

    private DownloadItemAdapter adapter;
    private DownloadTracker downloadTracker;

    private View emptyStateView;
    private RecyclerView recyclerView;

    private final Handler progressHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself after each run, so the loop continues until onStop removes it.
     */
    private final Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && recyclerView != null) adapter.updateProgressAndSpeed(recyclerView);
                    progressHandler.postDelayed(this, UPDATE_INTERVAL_MS);
                }
            };

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_local,
                container,
                false);
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        recyclerView =
                view.findViewById(
                        R.id.downloads_recycler_view);

        emptyStateView =
                view.findViewById(
                        R.id.empty_state_view);

        recyclerView.setLayoutManager(
                new LinearLayoutManager(requireContext()));

        recyclerView.setHasFixedSize(true);

        downloadTracker =
                DownloadTracker.getInstance(
                        requireContext());

        adapter =
                new DownloadItemAdapter(
                        requireContext(),
                        downloadTracker);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        downloadTracker.addListener(this);
        // Catches up on changes made while stopped, then refreshes progress every second.
        onDownloadsChanged();
        // Removing before posting keeps a repeated onStart from running two loops at once.
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.post(progressUpdater);
    }

    @Override
    public void onStop() {

        super.onStop();

        // Stops change callbacks while stopped; onStart catches up by calling onDownloadsChanged
        // directly.
        downloadTracker.removeListener(this);

        progressHandler.removeCallbacks(
                progressUpdater);
    }

    // DOWNLOAD TRACKER CALLBACKS

    @Override
    public void onDownloadsChanged() {

        List<Download> downloads =
                downloadTracker.getDownloads();

        // List.sort is stable, so downloads keep their tracker order within the completed group
        // and within the unfinished group.
        downloads.sort(
                FragmentLocal::compareDownloadStates);

        adapter.submitList(downloads);

        // Only one of the list and the empty-state view is visible at a time.
        if (downloads.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyStateView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
        }
    }

    // Items in state 3 are sorted after all others
    private static int compareByCompletion(Download a,
            Download b) {

        // Example: a completed and b still downloading returns 1, so a sorts after b. Two
        // completed downloads, or two unfinished ones, return 0.
        boolean aCompleted = a.state == Download.STATE_COMPLETED;
        boolean bCompleted = b.state == Download.STATE_COMPLETED;

        if (aCompleted && !bCompleted) return 1;
        if (!aCompleted && bCompleted) return -1;

        return 0;
    }

    public static int compareDownloadStates(Download a, Download b) {
        return compareByCompletion(a, b);
    }
}
