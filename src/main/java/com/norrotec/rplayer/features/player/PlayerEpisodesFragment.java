/*
 * Shows a TV show's episodes inside the player under a one-row season header. The show published
 * by the activity-scoped VodInfoViewModel builds the season list without season 0. The start
 * season comes from the intent's "Season" extra, and the fragment-scoped SeasonsViewModel is asked
 * to load it; its state and details then drive the progress bar and the episode list. Tapping the
 * header opens a dialog for switching seasons. Download changes refresh the rows only while the
 * fragment is resumed. Play clicks go to the hosting ReeznPlayer and download clicks to
 * DownloadHelper.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.features.season.EpisodeAdapter;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.Season;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;


public class PlayerEpisodesFragment extends Fragment implements EpisodeAdapter.EpisodeClickListener, DownloadTracker.Listener {

    private SeasonsViewModel seasonsViewModel;
    private VodInfoViewModel vodInfoViewModel;
    private EpisodeAdapter episodeAdapter;
    private DownloadTracker downloadTracker;
    private SpinnerHeaderAdapter spinnerHeaderAdapter;
    private RecyclerView recyclerViewEpisodes;
    private ProgressBar loadingEpisodes;
    private String tvId;
    private String showTitle;
    private String imdbId;
    private DownloadHelper downloadHelper;
    /**
     * Kept in the same order as the season titles, so a title or dialog index also indexes this
     * list.
     */
    private final List<Season> availableSeasons = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_episodes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerViewEpisodes = view.findViewById(R.id.recycler_view_episodes);
        loadingEpisodes = view.findViewById(R.id.loading_episodes);

        downloadTracker = DownloadTracker.getInstance(requireContext());
        downloadHelper = new DownloadHelper(requireActivity());

        // The show id is reused for season loads, the adapter and download ids; the season and
        // episode extras tell the adapter which episode is current.
        tvId = requireActivity().getIntent().getStringExtra("ItemId");
        String defaultSeasonNumber = requireActivity().getIntent().getStringExtra("Season");
        String defaultEpisodeNumber = requireActivity().getIntent().getStringExtra("Episode");

        spinnerHeaderAdapter = new SpinnerHeaderAdapter();
        episodeAdapter = new EpisodeAdapter(requireContext(), new ArrayList<>(), this, downloadTracker, tvId, false, defaultSeasonNumber, defaultEpisodeNumber);

        // The header adapter contributes zero or one row ahead of the episodes.
        ConcatAdapter finalAdapter = new ConcatAdapter(spinnerHeaderAdapter, episodeAdapter);
        recyclerViewEpisodes.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerViewEpisodes.setHasFixedSize(true);
        recyclerViewEpisodes.setAdapter(finalAdapter);

        // Activity scope shares the show details with the hosting activity, while season loading
        // stays private to this fragment.
        vodInfoViewModel = new ViewModelProvider(requireActivity()).get(VodInfoViewModel.class);
        seasonsViewModel = new ViewModelProvider(this).get(SeasonsViewModel.class);

        setupObservers();
    }

    private void setupObservers() {
        // Observers are tied to the view's lifecycle, so they stop when the view is destroyed and
        // are added afresh when it is recreated.
        vodInfoViewModel.tvShowDetails.observe(getViewLifecycleOwner(), this::handleTvShow);
        seasonsViewModel.uiState.observe(getViewLifecycleOwner(), this::handleUiState);
        seasonsViewModel.seasonDetails.observe(getViewLifecycleOwner(), this::handleSeasonDetails);
    }

    public void handleTvShow(TvShow tvShow) {
        // A missing show or an empty season list leaves the current header and episodes untouched.
        if (tvShow == null || tvShow.getSeasons() == null || tvShow.getSeasons().isEmpty()) return;
        showTitle = tvShow.getName();
        // An empty IMDb id is passed on to downloads when the show has no external ids.
        imdbId = (tvShow.getExternalIds() != null) ? tvShow.getExternalIds().imdbId : "";
        // Cleared first so a repeated emission does not append duplicate seasons.
        availableSeasons.clear();
        List<String> seasonTitles = new ArrayList<>();
        for (Season season : tvShow.getSeasons()) {
            // Season 0 is skipped. For seasons 0, 1 and 2, titles for 1 and 2 land at indices 0
            // and 1.
            if (season.getSeasonNumber() != 0) {
                availableSeasons.add(season);
                seasonTitles.add(getString(R.string.season_number, season.getSeasonNumber()));
            }
        }
        // A show with only season 0 gets no header, and no season is loaded.
        if (seasonTitles.isEmpty()) {
            spinnerHeaderAdapter.hide();
            return;
        }
        String defaultSeasonNumber = requireActivity().getIntent().getStringExtra("Season");
        int selectedIndex = 0;
        // The extra is compared as text: with seasons 1, 2 and 3 and extra "2", index 1 is chosen;
        // an absent or unmatched extra keeps the first season.
        if (defaultSeasonNumber != null) {
            for (int i = 0; i < availableSeasons.size(); i++) {
                if (String.valueOf(availableSeasons.get(i).getSeasonNumber()).equals(defaultSeasonNumber)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        spinnerHeaderAdapter.updateData(seasonTitles.get(selectedIndex));
        // The click listener captures this emission's titles, so the picker shows the seasons
        // current at that time.
        spinnerHeaderAdapter.setClickListener(v -> showSeasonPicker(seasonTitles, v));
        seasonsViewModel.loadSeasonDetails(tvId, String.valueOf(availableSeasons.get(selectedIndex).getSeasonNumber()));
    }

    void showSeasonPicker(List<String> seasonTitles, View anchor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.seasons));
        String[] items = seasonTitles.toArray(new String[0]);
        // The tapped index picks both the header text and the season to load, which relies on both
        // lists being filled in the same loop.
        builder.setItems(items, (dialog, which) -> {
            spinnerHeaderAdapter.updateData(items[which]);
            Season season = availableSeasons.get(which);
            seasonsViewModel.loadSeasonDetails(tvId, String.valueOf(season.getSeasonNumber()));
        });
        builder.create().show();
    }

    /**
     * ERROR is handled like SUCCESS: the progress bar goes away and the list shows whatever
     * episodes it already holds.
     */
    public void handleUiState(SeasonsViewModel.UiState state) {
        if (state == null) return;
        switch (state) {
            case LOADING:
                loadingEpisodes.setVisibility(View.VISIBLE);
                recyclerViewEpisodes.setVisibility(View.GONE);
                break;
            case SUCCESS:
            case ERROR:
                loadingEpisodes.setVisibility(View.GONE);
                recyclerViewEpisodes.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Null details are ignored; a new season scrolls back to the top, where the header row sits
     * when it is visible.
     */
    public void handleSeasonDetails(SeasonDetails seasonDetails) {
        if (seasonDetails != null) {
            episodeAdapter.updateData(seasonDetails.getEpisodes());
            recyclerViewEpisodes.scrollToPosition(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, so the refresh here
        // catches any download changes made while it was paused.
        downloadTracker.addListener(this);
        notifyAdapterChanged();
    }

    @Override
    public void onPause() {
        downloadTracker.removeListener(this);
        super.onPause();
    }

    void notifyAdapterChanged() {
        if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadsChanged() {
        // Skipped when the fragment is detached; otherwise the refresh is moved to the UI thread
        // before the adapter is touched.
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::notifyAdapterChanged);
        }
    }

    @Override
    public void onPlayEpisode(Episode episode) {
        // When the host is not a ReeznPlayer, a play click does nothing, and the playing marker is
        // not moved either.
        if (requireActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) requireActivity()).playNewEpisode(episode);
            if (episodeAdapter != null) {
                episodeAdapter.setPlayingEpisode(String.valueOf(episode.getSeasonNumber()), String.valueOf(episode.getEpisodeNumber()));
            }
        }
    }

    @Override
    public void onDownloadEpisode(Episode episode) {
        // The download id is built from these values: show "123", season 2, episode 5 gives
        // "show_123_s2_e5".
        String season = String.valueOf(episode.getSeasonNumber());
        String number = String.valueOf(episode.getEpisodeNumber());
        // An episode already in the downloads is not queued again.
        if (findDownloadById("show_" + tvId + "_s" + season + "_e" + number) != null) return;
        // Falls back to an empty title when no show has arrived yet.
        String title = showTitle != null ? showTitle : "";
        // Artwork is the image base URL plus "w500" plus the still path, or empty when the episode
        // has no still.
        String artworkUrl = episode.getStillPath() != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + episode.getStillPath() : "";
        String airDate = episode.getAirDate();
        // The year is the first four characters of the air date; a null or shorter date gives an
        // empty year.
        String year = airDate != null && airDate.length() >= 4 ? airDate.substring(0, 4) : "";
        // The display name is built as title, season and episode, e.g. "Show S2E5" for title
        // "Show", season 2, episode 5.
        downloadHelper.startShowDownloadFlow(tvId, imdbId, season, number, title,
                String.format(java.util.Locale.US, "%s S%sE%s", title, season, number), artworkUrl, "0", year);
    }

    /**
     * Scans every tracked download linearly and returns the first with an equal request id, or
     * null for a null id or no match.
     */
    private Download findDownloadById(String id) {
        if (id == null) return null;
        for (Download d : downloadTracker.getDownloads()) {
            if (id.equals(d.request.id)) return d;
        }
        return null;
    }

    /**
     * A header adapter whose item count is 1 while visible and 0 otherwise; updateData and hide
     * send the matching insert, change or remove notifications.
     */
    public static class SpinnerHeaderAdapter extends RecyclerView.Adapter<SpinnerHeaderAdapter.ViewHolder> {

        private String text = "";
        private boolean visible = false;
        private View.OnClickListener listener;

        /**
         * Private, so only the enclosing fragment creates instances.
         */
        private SpinnerHeaderAdapter() {}

        @NonNull
        @Override
        public SpinnerHeaderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_season_spinner, parent, false);
            return new SpinnerHeaderAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull SpinnerHeaderAdapter.ViewHolder holder, int position) {
            holder.spinner.setText(text);
            // The listener is applied on every bind, so a listener set with setClickListener
            // reaches the row through the next bind.
            holder.spinner.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return visible ? 1 : 0;
        }

        /**
         * The first call inserts the row and later calls only update it, keeping the notifications
         * in line with the item count.
         */
        public void updateData(String text) {
            this.text = text;
            if (!visible) {
                visible = true;
                notifyItemInserted(0);
            } else {
                notifyItemChanged(0);
            }
        }

        /**
         * A listener set before the row is visible is stored and applied at its first bind.
         */
        public void setClickListener(View.OnClickListener listener) {
            this.listener = listener;
            if (visible) notifyItemChanged(0);
        }

        /**
         * Does nothing if the row is already hidden; the text and listener are kept for a later
         * updateData.
         */
        public void hide() {
            if (visible) {
                visible = false;
                notifyItemRemoved(0);
            }
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            TextView spinner;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                spinner = itemView.findViewById(R.id.season_spinner);
            }
        }
    }
}
