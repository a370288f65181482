/*
 * Shows a season-by-season episode list as a dialog panel over a running player, and starts
 * playback or downloads from it. Its arguments pick the panel placement, the show id and the
 * starting season. Once the view exists, observers wait for show details, build the season list,
 * and ask the shared seasons view model for that season's episodes, which then fill the adapter. A
 * download tracker listener, registered between resume and pause, redraws rows when download state
 * changes. Picking a season from the selector dialog repeats the episode load for that season.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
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


/**
 * Acts as the adapter's click target for play and download, and as a download tracker listener.
 */
public class PlayerPlaylistFragment extends DialogFragment implements EpisodeAdapter.EpisodeClickListener, DownloadTracker.Listener {

    /**
     * Argument keys shared by newInstance and onCreate; the keys must match in both places.
     */
    private static String ARG_TMDB_ID = "tmdb_id";
    private static String ARG_SEASON = "season";
    private static String ARG_GRAVITY_OPTION = "gravity_option";

    private SeasonsViewModel seasonsViewModel;
    private EpisodeAdapter episodeAdapter;

    private RecyclerView recyclerViewEpisodes;
    private ProgressBar loadingEpisodes;
    private TextView textSeasonTitle;
    
    /**
     * Set from the arguments in onCreate, so it is already known when onViewCreated hands it to
     * the adapter.
     */
    private String tmdbId;
    private String showTitle;
    private String imdbId;
    /**
     * Holds the season as a string, not a number, because it is compared with String.valueOf of
     * each season number; a season pick overwrites it.
     */
    private String seasonNumber;
    /**
     * 1 gives an end-side panel of fixed width; 2 and any other value give a full-width,
     * bottom-style layout, as onStart shows.
     */
    private int gravityOption;

    private VodInfoViewModel vodInfoViewModel;
    /**
     * Parallel to seasonTitles: both are filled in the same loop, so index i in the selector
     * dialog maps to availableSeasons.get(i).
     */
    private final List<Season> availableSeasons = new ArrayList<>();
    private final List<String> seasonTitles = new ArrayList<>();

    private DownloadTracker downloadTracker;
    private DownloadHelper downloadHelper;

    private View btnSeasonSelector;


    /**
     * The framework rebuilds fragments through this empty constructor, so all inputs go through
     * the arguments bundle.
     */
    public PlayerPlaylistFragment() {}


    /**
     * Arguments kept in the bundle survive the fragment being recreated, unlike fields set
     * directly.
     */
    public static PlayerPlaylistFragment newInstance(int gravityOption, String tmdbId, String season) {
        PlayerPlaylistFragment fragment = new PlayerPlaylistFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GRAVITY_OPTION, gravityOption);
        args.putString(ARG_TMDB_ID, tmdbId);
        args.putString(ARG_SEASON, season);
        fragment.setArguments(args);
        return fragment;
    }

    // True when the download belongs to the given id and has not failed (state 4).
    public static boolean isSameEpisodeDownload(String episodeId, Download download) {
        return episodeId.equals(download.request.id) && download.state != Download.STATE_FAILED;
    }

    /**
     * Focused views grow to 108% over 180 ms; alpha is set at once rather than animated, 1 when
     * focused and 0.92 when not.
     */
    public static void animateFocusChange(View v, boolean hasFocus) {
        float scale = hasFocus ? 1.08f : 1.0f;
        v.animate().scaleX(scale).scaleY(scale).setDuration(180L).start();
        v.setAlpha(hasFocus ? 1f : .92f);
    }

    /**
     * Each of these static helpers only forwards to the matching instance method on the given
     * fragment, player or view.
     */
    public static void refreshEpisodeList(PlayerPlaylistFragment f) { f.refreshEpisodeList(); }
    public static void playEpisodeInPlayer(ReeznPlayer p, Episode e) { p.playNewEpisode(e); }
    public static void onTvShowLoaded(PlayerPlaylistFragment f, TvShow show) { f.populateSeasons(show); }
    public static void onSeasonsUiStateChanged(PlayerPlaylistFragment f, SeasonsViewModel.UiState state) { f.updateLoadingState(state); }
    public static void scrollToEpisodePosition(PlayerPlaylistFragment f, int i) { f.scrollToPosition(i); }
    public static void onSeasonDetailsLoaded(PlayerPlaylistFragment f, SeasonDetails details) { f.showEpisodesForSeason(details); }
    public static void onSeasonSelectorClicked(PlayerPlaylistFragment f, View v) { f.showSeasonDialog(v); }
    public static void onCloseMenuClicked(PlayerPlaylistFragment f, View v) { f.closeMenu(v); }
    public static void onSeasonPicked(PlayerPlaylistFragment f, String[] a, DialogInterface d, int i) { f.selectSeason(a, d, i); }

    /**
     * Redraws every row so download badges reflect the tracker's current state; it does nothing
     * until onViewCreated has built the adapter.
     */
    private void refreshEpisodeList() {
        if (episodeAdapter != null) {
            episodeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) return;

        Window window = dialog.getWindow();
        if (window == null) return;

        // A transparent window background lets the inflated layout's own background and shape
        // show.
        window.setBackgroundDrawableResource(android.R.color.transparent);


        // Only option 2 sits at the bottom; every other value, including the 0 left when no
        // arguments exist, anchors at the end edge.
        if (gravityOption == 2) window.setGravity(Gravity.BOTTOM);
        else window.setGravity(Gravity.END);


        if (gravityOption == 1) {
            window.setWindowAnimations(R.style.DialogAnimation);
            int width = (int) getResources().getDimension(R.dimen.player_settings_panel_width);
            window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            window.setWindowAnimations(R.style.DialogAnimation_Bottom);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Immersive flags keep status and navigation bars hidden while the panel is open, so the
        // player stays fullscreen.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        return i.inflate(R.layout.sheet_playlist, c, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        view.findViewById(R.id.btn_close_menu).setOnClickListener(v -> closeMenu(v));
        recyclerViewEpisodes = view.findViewById(R.id.recycler_view_episodes);
        loadingEpisodes = view.findViewById(R.id.loading_episodes);
        textSeasonTitle = view.findViewById(R.id.text_season_title);
        btnSeasonSelector = view.findViewById(R.id.btn_season_selector);
        btnSeasonSelector.setOnFocusChangeListener(PlayerPlaylistFragment::animateFocusChange);

        // The hosting activity's intent extras mark which season and episode are playing, so the
        // adapter can highlight that row.
        String currentSeasonNum = requireActivity().getIntent().getStringExtra("Season");
        String currentEpisodeNum = requireActivity().getIntent().getStringExtra("Episode");
        episodeAdapter = new EpisodeAdapter(requireContext(), new ArrayList<>(), this, downloadTracker, tmdbId, false, currentSeasonNum, currentEpisodeNum);
        recyclerViewEpisodes.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerViewEpisodes.setHasFixedSize(true);
        recyclerViewEpisodes.setAdapter(episodeAdapter);
        // Observers go last because their callbacks touch the views found above.
        setupObservers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing gravity key falls back to 2, the bottom panel.
            gravityOption = args.getInt(ARG_GRAVITY_OPTION, 2);
            tmdbId = args.getString(ARG_TMDB_ID);
            seasonNumber = args.getString(ARG_SEASON);
        }
        // Both view models are scoped to the activity, so this panel shares show and season data
        // already loaded by the player.
        seasonsViewModel = new ViewModelProvider(requireActivity()).get(SeasonsViewModel.class);
        vodInfoViewModel = new ViewModelProvider(requireActivity()).get(VodInfoViewModel.class);
        downloadTracker = DownloadTracker.getInstance(requireContext());
        downloadHelper = new DownloadHelper(requireActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so the tracker calls back only while the
        // panel is in the foreground.
        if (downloadTracker != null) {
            downloadTracker.addListener(this);
        }
        // Downloads may have changed while the panel was paused, so every row is redrawn on
        // return.
        if (episodeAdapter != null) {
            episodeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        if (downloadTracker != null) {
            downloadTracker.removeListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDownloadsChanged() {
        // Tracker callbacks may arrive off the main thread, so the redraw goes through the
        // activity's UI thread; once detached there is no activity and the update is skipped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> refreshEpisodeList());
        }
    }

    private void closeMenu(View view) { dismiss(); }

    /**
     * The dialog is built from a snapshot of seasonTitles, and that same array is passed to
     * selectSeason so the index lines up with the visible list.
     */
    private void showSeasonDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.seasons));
        String[] array = seasonTitles.toArray(new String[0]);
        builder.setItems(array, (d, i) -> selectSeason(array, d, i));
        builder.create().show();
    }

    /**
     * The title updates at once, while the episode list changes only when seasonDetails emits the
     * new season.
     */
    private void selectSeason(String[] playingTitles, DialogInterface item, int index) {
        textSeasonTitle.setText(playingTitles[index]);
        seasonNumber = String.valueOf(availableSeasons.get(index).getSeasonNumber());
        seasonsViewModel.loadSeasonDetails(tmdbId, seasonNumber);
    }


    private void setupObservers() {
        // Using the view lifecycle owner removes these observers when the view is destroyed, so
        // callbacks never reach old views.
        vodInfoViewModel.tvShowDetails.observe(getViewLifecycleOwner(), show -> populateSeasons(show));
        seasonsViewModel.uiState.observe(getViewLifecycleOwner(), state -> updateLoadingState(state));
        seasonsViewModel.seasonDetails.observe(getViewLifecycleOwner(), details -> showEpisodesForSeason(details));
    }

    private void populateSeasons(TvShow show) {
        // A null show, or one with no seasons, is ignored and leaves the current list unchanged.
        if (show != null && show.getSeasons() != null && !show.getSeasons().isEmpty()) {
            showTitle = show.getName();
            // With no external ids, the IMDb id falls back to an empty string before it is passed
            // to downloads.
            imdbId = show.getExternalIds() != null ? show.getExternalIds().imdbId : "";
            // Clearing first stops repeated show emissions from adding the same seasons twice.
            availableSeasons.clear();
            seasonTitles.clear();

            for (Season season : show.getSeasons()) {
                // Season number 0 is skipped. For seasons 0, 1 and 2, the lists hold only seasons
                // 1 and 2.
                if (season.getSeasonNumber() == 0) continue;
                availableSeasons.add(season);
                seasonTitles.add(getString(R.string.season_number, season.getSeasonNumber()));
            }

            if (!seasonTitles.isEmpty()) {
                int playingIndex = 0;
                // Finds the requested season's index. With seasons [1, 2] and seasonNumber "2",
                // playingIndex becomes 1; an unmatched or null value keeps index 0, the first
                // listed season.
                if (seasonNumber != null) {
                    for (int i = 0; i < availableSeasons.size(); i++) {
                        if (String.valueOf(availableSeasons.get(i).getSeasonNumber()).equals(seasonNumber)) {
                            playingIndex = i;
                            break;
                        }
                    }
                }

                textSeasonTitle.setText(seasonTitles.get(playingIndex));
                // The selector only gets a click handler once there is at least one season to
                // choose.
                btnSeasonSelector.setOnClickListener(v -> showSeasonDialog(v));
                seasonsViewModel.loadSeasonDetails(tmdbId, String.valueOf(availableSeasons.get(playingIndex).getSeasonNumber()));
            } else {
                // When every season was number 0, the selector is hidden and no episodes are
                // requested.
                btnSeasonSelector.setVisibility(View.GONE);
            }
        }
    }

    private void updateLoadingState(SeasonsViewModel.UiState state) {
        if (state == null) return;
        switch (state) {
            case LOADING:
                loadingEpisodes.setVisibility(View.VISIBLE);
                recyclerViewEpisodes.setVisibility(View.GONE);
                break;
            case SUCCESS:
            // An error also hides the spinner and shows the list, which keeps whatever episodes
            // the adapter last had.
            case ERROR:
                loadingEpisodes.setVisibility(View.GONE);
                recyclerViewEpisodes.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showEpisodesForSeason(SeasonDetails seasonDetails) {
        if (seasonDetails == null || seasonDetails.getEpisodes() == null) return;
        // The adapter gets the new episodes before any scroll, so the target position exists.
        episodeAdapter.updateData(seasonDetails.getEpisodes());
        Intent intent = requireActivity().getIntent();
        // The playing episode number comes from the intent, so the same number is looked for in
        // whichever season is shown.
        String episodeNumberStr = intent.getStringExtra("Episode");
        if (episodeNumberStr == null) return;
        try {
            int episodeNumber = Integer.parseInt(episodeNumberStr);
            for (int i = 0; i < seasonDetails.getEpisodes().size(); i++) {
                Episode episode = seasonDetails.getEpisodes().get(i);
                if (episode.getEpisodeNumber() == episodeNumber) {
                    int finalIndex = i;
                    // The delay gives the RecyclerView time to lay out the new data before
                    // scrolling; i is copied to a final local so the lambda can capture it.
                    recyclerViewEpisodes.postDelayed(() -> scrollToPosition(finalIndex), 100);
                    break;
                }
            }
        } catch (NumberFormatException ignored) {}
    }


    @Override
    public void onPlayEpisode(Episode episode) {
        // Playback only switches when the host activity is the player; any other host ignores the
        // click.
        if (!(getActivity() instanceof ReeznPlayer)) return;
        ReeznPlayer player = (ReeznPlayer) getActivity();
        if (episodeAdapter != null) {
            // Marks the new episode as playing before dismissal so the highlight is right if the
            // panel is reopened.
            episodeAdapter.setPlayingEpisode(String.valueOf(episode.getSeasonNumber()), String.valueOf(episode.getEpisodeNumber()));
        }
        dismiss();
        // The switch runs after the panel has closed.
        player.runOnUiThread(new PlayerCallbackRunnable(8, player, episode));
    }

    @Override
    public void onDownloadEpisode(Episode episode) {
        String season = String.valueOf(episode.getSeasonNumber());
        String number = String.valueOf(episode.getEpisodeNumber());
        // An episode already in the downloads is not queued again.
        if (downloadTracker != null) {
            for (Download download : downloadTracker.getDownloads()) {
                // Download ids follow show_<tmdbId>_s<season>_e<episode>. For tmdbId 1399, season
                // 1 and episode 3 that is show_1399_s1_e3. Failed entries do not count, so they
                // can be queued again.
                if (isSameEpisodeDownload("show_" + tmdbId + "_s" + season + "_e" + number, download)) return;
            }
        }
        String title = showTitle != null ? showTitle : "";
        // With no still image path, the artwork URL is empty instead of a partial URL.
        String artworkUrl = episode.getStillPath() != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + episode.getStillPath() : "";
        String airDate = episode.getAirDate();
        // The year is the first four characters of the air date, or empty when the date is missing
        // or shorter than four characters.
        String year = airDate != null && airDate.length() >= 4 ? airDate.substring(0, 4) : "";
        // For title "Show", season 1 and episode 3, the display name becomes "Show S1E3";
        // Locale.US keeps the formatting fixed across device locales.
        downloadHelper.startShowDownloadFlow(tmdbId, imdbId, season, number, title,
                String.format(java.util.Locale.US, "%s S%sE%s", title, season, number), artworkUrl, "0", year);
    }

    private void scrollToPosition(int position) {
        // This runs after a delay, so it checks that the fragment is still attached before
        // scrolling; offset 0 puts the row at the top of the list.
        if (isAdded() && recyclerViewEpisodes.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerViewEpisodes.getLayoutManager())
                    .scrollToPositionWithOffset(position, 0);
        }
    }

}
