package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Base for the download list tabs. Subclasses only choose which tracker downloads to show. The
 * layout, adapter, empty state and listener wiring are shared.
 */
public abstract class BaseDownloadFragment extends Fragment implements DownloadTracker.Listener {
    protected String fragmentName = "BaseDownloadFragment";
    
    private DownloadTracker downloadTracker;
    private DownloadItemAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyStateView;

    /**
     * Called once per download on every change. Returning false hides the item from this tab only.
     */
    public abstract boolean shouldIncludeDownload(Download download);

    public DownloadItemAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_download_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.downloads_recycler_view);
        emptyStateView = view.findViewById(R.id.empty_state_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The tracker and adapter are created only once the view exists. onStart and
        // onDownloadsChanged use both, so they depend on onViewCreated having run first.
        downloadTracker = DownloadTracker.getInstance(requireContext());
        adapter = new DownloadItemAdapter(requireContext(), downloadTracker);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDownloadsChanged() {
        // The list is rebuilt from the tracker each time. An empty result hides the recycler and
        // shows the empty-state view instead.
        List<Download> downloads = downloadTracker.getDownloads().stream()
                .filter(this::shouldIncludeDownload)
                .collect(Collectors.toList());

        adapter.submitList(downloads);
        updateUiVisibility(downloads.isEmpty());
    }

    private void updateUiVisibility(boolean isEmpty) {
        if (isEmpty) {
            recyclerView.setVisibility(View.GONE);
            emptyStateView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only between onStart and onStop, so changes while stopped are
        // never delivered. The sync below catches up on them.
        downloadTracker.addListener(this);
        // Sync immediately on start
        onDownloadsChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        downloadTracker.removeListener(this);
    }

    // Helper to set customized empty state
    public void setEmptyState(int imageResId, String title, String subtitle) {
        // Before onViewCreated the empty-state view is null and this call does nothing. Callers
        // must wait until the view exists.
        if (emptyStateView != null) {
            ImageView iv = emptyStateView.findViewById(R.id.empty_state_image);
            TextView tvT = emptyStateView.findViewById(R.id.empty_state_title);
            TextView tvS = emptyStateView.findViewById(R.id.empty_state_subtitle);
            iv.setImageResource(imageResId);
            tvT.setText(title);
            tvS.setText(subtitle);
        }
    }
}
