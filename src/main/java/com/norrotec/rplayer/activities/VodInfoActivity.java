/*
 * Shows a detail screen for one movie or TV show chosen by the ItemId and ItemType extras of the
 * launching intent. Details load through VodInfoViewModel and, for shows, per-season episode lists
 * load through SeasonsViewModel. Observers fill the header, info chips, cast and similar rows, and
 * cache title, art, year, runtime and id values in fields that the later play, download and save
 * actions reuse. The saved-library state lives in a JSON file that is read and rewritten on
 * background threads under one lock, and the bookmark icon is refreshed on the UI thread. Download
 * state comes from a shared DownloadTracker whose listener is attached only between onResume and
 * onPause.
 */
package com.norrotec.rplayer.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.features.actor.ActorsAdapter;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.features.season.EpisodeAdapter;
import com.norrotec.rplayer.features.season.SeasonsAdapter;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.features.similar.SimilarAdapter;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.GenreUtils;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.Season;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ViewAnimator2;

/**
 * Serves as the tracker's change listener for the movie download icon and as the episode list's
 * click listener for per-episode play and download.
 */
public class VodInfoActivity extends AppCompatActivity implements DownloadTracker.Listener, EpisodeAdapter.EpisodeClickListener {

    /**
     * Read once from the intent in onCreate. itemType is compared with "movie" and "tv" to choose
     * download behaviour, and itemId keys downloads, season requests and library entries.
     */
    private String itemId;
    private String itemType;

    /**
     * Filled by populateUi and passed to the download flows; currentDuration keeps its initial "0"
     * for shows because only the movie path assigns it.
     */
    private String currentImdbId = "";
    private String currentDuration = "0";
    private String currentYear = "";

    private ImageView imageBackdrop;
    private TextView textTitle, textOverview;

    private LinearLayout btnPlay;
    private ImageView btnTrailer;
    private ImageView btnSave;
    private ImageView btnDownload;


    private LinearLayout primaryInfoRow;
    private TextView sheetYear, sheetRating, sheetRuntime, sheetGenre;

    private LinearLayout castSection;
    private LinearLayout similarSection;
    private RecyclerView recyclerCast, recyclerSimilar;
    private ActorsAdapter actorsAdapter;
    private SimilarAdapter similarAdapter;
    private ProgressBar progressLoading;

    private VodInfoViewModel viewModel;
    
    private LinearLayout seasonsSection;
    private TextView seasonSpinner;
    private RecyclerView recyclerEpisodes;
    private EpisodeAdapter episodeAdapter;
    private SeasonsAdapter seasonsAdapter;
    private SeasonsViewModel seasonsViewModel;
    /**
     * Seasons shown in the picker, kept in the same order as the names list built alongside it, so
     * a picker index maps straight to an entry here.
     */
    private final List<Season> availableSeasons = new ArrayList<>();

    private DownloadHelper downloadHelper;
    private DownloadTracker downloadTracker;

    /**
     * Written on background threads under watchlistLock and read on the UI thread by
     * updateSaveIcon; it decides whether the next toggle removes or adds.
     */
    private boolean isSaved = false;
    /**
     * Serialises the read-modify-write of the library file, so a status check and a toggle, or two
     * quick toggles, cannot interleave and overwrite each other's result.
     */
    private final Object watchlistLock = new Object();
    private String currentTitle = "";
    private String currentPoster = "";
    private String currentBackdrop = "";
    private String currentOverview = "";
    /**
     * Stays null until the view model publishes a key; the trailer button checks for null or empty
     * before launching.
     */
    private String trailerKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. Views and the tracker are bound before the adapters use them,
        // listeners and focus visuals need the bound buttons, and observers are attached only
        // after the adapters they feed exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_vod_info);
        itemId = getIntent().getStringExtra("ItemId");
        itemType = getIntent().getStringExtra("ItemType");
        bindViews();
        setupAdapters();
        setupListeners();
        setupTvFocusVisuals();
        setupViewModel();
        checkWatchlistStatus();
    }

    private void bindViews() {
        imageBackdrop = findViewById(R.id.image_backdrop);
        textTitle = findViewById(R.id.text_title);
        textOverview = findViewById(R.id.text_overview);
        btnPlay = findViewById(R.id.btn_play);
        btnTrailer = findViewById(R.id.btn_trailer);
        btnSave = findViewById(R.id.btn_save);
        
        primaryInfoRow = findViewById(R.id.primary_info_row);
        sheetYear = findViewById(R.id.sheet_year);
        sheetRating = findViewById(R.id.sheet_rating);
        sheetRuntime = findViewById(R.id.sheet_runtime);
        sheetGenre = findViewById(R.id.sheet_genre);
        btnDownload = findViewById(R.id.btn_download);

        castSection = findViewById(R.id.cast_section);
        similarSection = findViewById(R.id.similar_section);
        recyclerCast = findViewById(R.id.recycler_cast);
        recyclerSimilar = findViewById(R.id.recycler_similar);
        progressLoading = findViewById(R.id.progress_loading);
        
        seasonsSection = findViewById(R.id.seasons_section);
        seasonSpinner = findViewById(R.id.season_spinner);
        recyclerEpisodes = findViewById(R.id.recycler_episodes);

        // Obtained here so that setupAdapters, which runs after this method, can hand the tracker
        // to the episode adapter.
        downloadTracker = DownloadTracker.getInstance(this);
        downloadHelper = new DownloadHelper(this);

    }

    private void checkWatchlistStatus() {
        // Runs off the UI thread because loading the library file is I/O; the result is posted
        // back to update the bookmark icon.
        new Thread(() -> {
            synchronized (watchlistLock) {
            String json = ExternalWatchlistHelper.loadWatchlist(this, "reezn_library.json", "[]");
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<Map<String, String>>>() {}.getType();
            // Parses the file as a list of string maps; a null result, for example from empty
            // content, is treated as not saved.
            List<Map<String, String>> library = new Gson().fromJson(json, type);
            boolean exists = false;
            if (library != null) {
                for (Map<String, String> item : library) {
                    // An entry matches when its "id" value equals itemId, and the first match
                    // stops the scan.
                    if (itemId.equals(item.get("id"))) {
                        exists = true;
                        break;
                    }
                }
            }
            isSaved = exists;
            runOnUiThread(this::updateSaveIcon);
            }
        }).start();
    }

    private void setupAdapters() {
        actorsAdapter = new ActorsAdapter(this, new ArrayList<>());
        recyclerCast.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerCast.setAdapter(actorsAdapter);
        
        similarAdapter = new SimilarAdapter(this, new ArrayList<>(), itemType);
        recyclerSimilar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerSimilar.setAdapter(similarAdapter);
        
        // The adapter's TV layout is used only when the override is exactly "tv"; the default
        // "auto" and any other value give false.
        SharedPreferences prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        boolean isDeviceTv = "tv".equals(prefs.getString("device_type_override", "auto"));
        episodeAdapter = new EpisodeAdapter(this, new ArrayList<>(), this, downloadTracker, itemId, isDeviceTv, null, null);
        recyclerEpisodes.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is turned off so the episode list scrolls with the outer scroll view
        // instead of on its own.
        recyclerEpisodes.setNestedScrollingEnabled(false);
        recyclerEpisodes.setAdapter(episodeAdapter);
    }

    private void setupListeners() {
        btnPlay.setOnClickListener(v -> onPlayClicked(v));
        btnTrailer.setOnClickListener(v -> onTrailerClicked(v));
        btnSave.setOnClickListener(v -> onSaveClicked(v));
        btnDownload.setOnClickListener(v -> onDownloadClicked(v));
    }

    private void setupTvFocusVisuals() {
        // Focus on the play button is shown by the scale and colour change in onPlayFocusChanged
        // rather than by a foreground drawable.
        btnPlay.setForeground(null); 
        btnPlay.setOnFocusChangeListener((v, hasFocus) -> onPlayFocusChanged(v, hasFocus));

        // The trailer and save icons share a focus background, a tint list and a 1.15 scale on
        // focus; the download button is not part of this set.
        ImageView[] focusableIcons = {btnTrailer, btnSave};
        for (ImageView icon : focusableIcons) {
            icon.setBackgroundResource(R.drawable.tv_focus_background);
            icon.setImageTintList(ContextCompat.getColorStateList(this, R.color.tv_icon_tint));
            icon.setOnFocusChangeListener((v, hasFocus) -> applyScaleFocus(v, hasFocus));
        }

        if (seasonSpinner != null) {
            seasonSpinner.setOnFocusChangeListener((v, hasFocus) -> applyCardFocus(v, hasFocus));
        }
    }

    private void setupViewModel() {
        viewModel = new ViewModelProvider(this).get(VodInfoViewModel.class);
        seasonsViewModel = new ViewModelProvider(this).get(SeasonsViewModel.class);
        // Each handler ignores null emissions, and both detail handlers reveal the content, so
        // whichever one receives a value fills the screen.
        viewModel.movieDetails.observe(this, movie -> onMovieLoaded(movie));
        viewModel.tvShowDetails.observe(this, tvShow -> onTvShowLoaded(tvShow));
        seasonsViewModel.seasonDetails.observe(this, season -> onSeasonLoaded(season));
        viewModel.trailerKey.observe(this, key -> setTrailerKey(key));

        // The spinner stays visible until one of the detail handlers hides it on a non-null
        // result.
        progressLoading.setVisibility(View.VISIBLE);
        viewModel.loadDetails(itemId, itemType);
    }

    private void onMovieLoaded(Movie movie) {
        if (movie != null) {
            progressLoading.setVisibility(View.GONE);
            // The scroll view is revealed only here and in the show handler, so content stays
            // hidden while loading.
            findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
            // These cached fields feed the save and download actions, which read them later.
            currentTitle = movie.getTitle();
            currentPoster = movie.getPosterPath();
            currentBackdrop = movie.getBackdropPath();
            currentOverview = movie.getOverview();
            populateUi(movie);
            updateCast(movie.getCredits() != null ? movie.getCredits().cast : null);
            updateSimilar(movie.getSimilar() != null ? movie.getSimilar().results : null);
            seasonsSection.setVisibility(View.GONE);
            // Focus moves to play so that a remote's first press lands on the main action.
            btnPlay.requestFocus();
        }
    }

    private void onTvShowLoaded(TvShow tvShow) {
        if (tvShow != null) {
            progressLoading.setVisibility(View.GONE);
            findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
            currentTitle = tvShow.getName();
            currentPoster = tvShow.getPosterPath();
            currentOverview = tvShow.getOverview();
            populateUi(tvShow);
            updateCast(tvShow.getCredits() != null ? tvShow.getCredits().cast : null);
            updateSimilar(tvShow.getSimilar() != null ? tvShow.getSimilar().results : null);
            // Seasons numbered 0 are left out. If that leaves nothing, the section is hidden, just
            // as when the list is null or empty.
            if (tvShow.getSeasons() != null && !tvShow.getSeasons().isEmpty()) {
                seasonsSection.setVisibility(View.VISIBLE);
                availableSeasons.clear();
                List<String> seasonNames = new ArrayList<>();
                for (Season s : tvShow.getSeasons()) {
                    if (s.getSeasonNumber() != 0) {
                        availableSeasons.add(s);
                        // seasonNames and availableSeasons are appended together, so index i in
                        // one matches index i in the other.
                        seasonNames.add(getString(R.string.season_number, s.getSeasonNumber()));
                    }
                }
                if (!seasonNames.isEmpty()) {
                    seasonSpinner.setText(seasonNames.get(0));
                    seasonSpinner.setOnClickListener(v -> showSeasonPicker(seasonNames, v));
                    // The first remaining season loads automatically; for example, seasons 0, 1
                    // and 2 show "Season 1" and request season "1".
                    seasonsViewModel.loadSeasonDetails(itemId, String.valueOf(availableSeasons.get(0).getSeasonNumber()));
                } else {
                    seasonsSection.setVisibility(View.GONE);
                }
            } else {
                seasonsSection.setVisibility(View.GONE);
            }
            btnPlay.requestFocus();
        }
    }

    private void onSeasonLoaded(SeasonDetails details) {
        if (details != null) {
            // Replaces the episode list each time a season finishes loading, whether from the
            // initial load or from the picker.
            episodeAdapter.updateData(details.getEpisodes());
        }
    }

    private void showSeasonPicker(List<String> seasonNames, View anchorView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.seasons));

        String[] seasonNameArray = seasonNames.toArray(new String[0]);
        
        // which is the tapped row index. It indexes both the name array and availableSeasons,
        // relying on the parallel order built in onTvShowLoaded.
        builder.setItems(seasonNameArray, (dialog, which) -> {
            seasonSpinner.setText(seasonNameArray[which]);
            Season selectedSeason = availableSeasons.get(which);
            seasonsViewModel.loadSeasonDetails(itemId, String.valueOf(selectedSeason.getSeasonNumber()));
        });
        
        builder.create().show();
    }

    private void onPlayClicked(View v) {
        // Copying the launching intent carries ItemId, ItemType and any other extras through to
        // the player.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, ReeznPlayer.class);
        intent.putExtra("StartFullscreen", true);
        startActivity(intent);
    }

    private void onTrailerClicked(View view) {
        if (trailerKey != null && !trailerKey.isEmpty()) {
            Intent intent = new Intent(this, TrailerActivity.class);
            intent.putExtra("key", trailerKey);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.toast_trailer_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    private void onSaveClicked(View v) {
        toggleWatchlist();
    }

    private void onDownloadClicked(View view) {
        // Shows have no whole-item download; the user is told to pick a season and download
        // episodes from the list instead.
        if ("tv".equals(itemType)) {
            Toast.makeText(this, getString(R.string.toast_download_select_season), Toast.LENGTH_LONG).show();
            return;
        }
        // Downloads are keyed by type and id; for example, itemId 550 gives "movie_550", the same
        // id that updateDownloadButtonState looks up.
        String downloadId = "movie_" + itemId;

        Download existingItem = null;
        if (downloadTracker != null) {
            for (Download item : downloadTracker.getDownloads()) {
                if (item.request.id.equals(downloadId)) {
                    existingItem = item;
                    break;
                }
            }
        }

        // An existing download in any state opens the local downloads screen instead of starting a
        // second one.
        if (existingItem != null) {
            navigateToLocalFragment();
        } else {
            // A null backdrop gives an empty artwork URL; otherwise the w500 size path is
            // prepended to the backdrop path.
            String posterUrl = currentBackdrop != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + currentBackdrop : "";
            downloadHelper.startMovieDownloadFlow(itemId, currentImdbId, currentTitle, posterUrl, currentYear, currentDuration);
        }
    }

    /**
     * The play button is a layout with play_icon and play_text children. Focus swaps its tint
     * between a fixed accent colour and brand_white, and inverts the icon and text colour so they
     * stay readable.
     */
    private void onPlayFocusChanged(View v, boolean hasFocus) {
        ImageView icon = v.findViewById(R.id.play_icon);
        TextView text = v.findViewById(R.id.play_text);
        if (hasFocus) {
            ViewAnimator2.animateScale(v, 1.05f, 1.05f, 200);
            v.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E53935")));
            icon.setColorFilter(Color.WHITE);
            text.setTextColor(Color.WHITE);
        } else {
            ViewAnimator2.animateScale(v, 1.0f, 1.0f, 200);
            v.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.brand_white));
            icon.setColorFilter(Color.BLACK);
            text.setTextColor(Color.BLACK);
        }
    }

    private static void applyScaleFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            ViewAnimator2.animateScale(v, 1.15f, 1.15f, 200);
        } else {
            ViewAnimator2.animateScale(v, 1.0f, 1.0f, 200);
        }
    }

    /**
     * Used for the season selector: focus enlarges it slightly and lightens its background, and
     * losing focus restores both.
     */
    private static void applyCardFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            ViewAnimator2.animateScale(v, 1.02f, 1.02f, 200);
            v.setBackgroundColor(Color.parseColor("#333333"));
        } else {
            ViewAnimator2.animateScale(v, 1.0f, 1.0f, 200);
            v.setBackgroundColor(Color.parseColor("#1E1E1E"));
        }
    }

    private void toggleWatchlist() {
        // The whole load, change and save runs under watchlistLock on a worker thread. isSaved is
        // copied into a final local before posting, so the toast reflects this toggle.
        new Thread(() -> {
            synchronized (watchlistLock) {
            String json = ExternalWatchlistHelper.loadWatchlist(this, "reezn_library.json", "[]");
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<Map<String, String>>>() {}.getType();
            Gson gson = new Gson();
            List<Map<String, Object>> library = gson.fromJson(json, type);
            if (library == null) library = new ArrayList<>();
            
            if (isSaved) {
                // Removes every entry with this id, so duplicates written earlier are cleared as
                // well.
                library.removeIf(item -> itemId.equals(item.get("id")));
                isSaved = false;
            } else {
                Map<String, Object> newItem = new HashMap<>();
                newItem.put("id", itemId);
                newItem.put("title", currentTitle);
                newItem.put("story", currentOverview != null ? currentOverview : "");
                newItem.put("type", itemType);
                newItem.put("poster", currentPoster != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + currentPoster : "");
                // New entries go to the front, so the library lists the most recently saved item
                // first.
                library.add(0, newItem);
                isSaved = true;
            }
            
            ExternalWatchlistHelper.saveWatchlist(this, "reezn_library.json", gson.toJson(library));
            final boolean saved = isSaved;
            runOnUiThread(() -> {
                updateSaveIcon();
                Toast.makeText(this, saved ? R.string.toast_item_added_to_library : R.string.toast_item_removed_from_library,
                        Toast.LENGTH_SHORT).show();
            });
            }
        }).start();
    }

    /**
     * Returns the first download whose request id equals dId, or null when dId is null, the
     * tracker is absent or nothing matches.
     */
    private Download findDownloadById(String dId) {
        if (dId != null && downloadTracker != null) {
            List<Download> items = downloadTracker.getDownloads();
            for (Download item : items) {
                if (dId.equals(item.request.id)) {
                    return item;
                }
            }
        }
        return null;
    }

    private void navigateToLocalFragment() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fragmentToOpen", "local");
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the back stack and drops
        // the activities above it, including this one, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onDownloadEpisode(Episode episode) {
        String season = String.valueOf(episode.getSeasonNumber());
        String number = String.valueOf(episode.getEpisodeNumber());
        // Episode downloads use ids like "show_1399_s2_e5" for show 1399, season 2, episode 5,
        // with no zero padding.
        if (findDownloadById("show_" + itemId + "_s" + season + "_e" + number) != null) {
            navigateToLocalFragment();
            return;
        }
        // Artwork falls back from the episode still to the show backdrop, and to an empty string
        // when both are null.
        String stillPath = episode.getStillPath() != null ? episode.getStillPath() : currentBackdrop;
        String artworkUrl = stillPath != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + stillPath : "";
        // The display name follows the same unpadded pattern, for example "Name S2E5".
        downloadHelper.startShowDownloadFlow(itemId, currentImdbId, season, number, currentTitle,
                String.format(Locale.US, "%s S%sE%s", currentTitle, season, number), artworkUrl, currentDuration, currentYear);
    }

    @Override
    public void onPlayEpisode(Episode episode) {
        // Starts from the launching intent so the item extras carry over, then adds season,
        // episode and episode id as strings.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, ReeznPlayer.class);
        intent.putExtra("Season", String.valueOf(episode.getSeasonNumber()));
        intent.putExtra("Episode", String.valueOf(episode.getEpisodeNumber()));
        intent.putExtra("EpisodeId", String.valueOf(episode.getId()));
        intent.putExtra("StartFullscreen", true);
        startActivity(intent);
    }

    private void updateDownloadButtonState() {
        // Skipped when the button or the intent values are missing. Shows always get the plain
        // download icon, since their downloads are per episode.
        if (btnDownload == null) return;
        if (itemType == null || itemId == null) return;

        if ("movie".equals(itemType)) {
            String downloadId = "movie_" + itemId;
            Download item = null;
            for (Download di : downloadTracker.getDownloads()) {
                if (di.request.id.equals(downloadId)) {
                    item = di;
                    break;
                }
            }
            if (item != null) {
                // State values follow the media3 Download constants; any other state, such as
                // queued, stopped or failed, shows the paused icon.
                switch (item.state) {
                    case 2: // downloading
                        btnDownload.setImageResource(R.drawable.avd_downloading);
                        Drawable d = btnDownload.getDrawable();
                        if (d instanceof android.graphics.drawable.AnimatedVectorDrawable) {
                            ((android.graphics.drawable.AnimatedVectorDrawable) d).start();
                        }
                        break;
                    case 3: // completed
                        btnDownload.setImageResource(R.drawable.ic_downloaded);
                        break;
                    default:
                        btnDownload.setImageResource(R.drawable.ic_download_paused);
                        break;
                }
            } else {
                btnDownload.setImageResource(R.drawable.ic_download);
            }
        } else {
            btnDownload.setImageResource(R.drawable.ic_download);
        }
    }

    @Override
    public void onDownloadsChanged() {
        // Tracker callbacks may arrive off the UI thread, so the icon refresh is posted to it.
        runOnUiThread(this::updateDownloadButtonState);
    }

    private void updateSaveIcon() {
        btnSave.setImageResource(isSaved ? R.drawable.ic_remove_bookmark : R.drawable.ic_add_bookmark);
    }

    private void setTrailerKey(String key) {
        this.trailerKey = key;
    }


    private void populateUi(Movie movie) {
        // Sets the cached download fields before the UI. The year is the first four characters of
        // the release date and stays unchanged when the date is null or shorter than four
        // characters.
        currentImdbId = movie.getImdbId();
        currentDuration = String.valueOf(movie.getRuntime());
        if (movie.getReleaseDate() != null && movie.getReleaseDate().length() >= 4) {
            currentYear = movie.getReleaseDate().substring(0, 4);
        }
        textTitle.setText(movie.getTitle());
        textOverview.setText(movie.getOverview());

        if (movie.getBackdropPath() != null && !movie.getBackdropPath().isEmpty()) {
            Glide.with(this)
                    .load(com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w1280" + movie.getBackdropPath())
                    .into(imageBackdrop);
        }
        
        // Each chip is shown only when its value is usable; chips not made visible here keep
        // whatever visibility the layout gives them.
        primaryInfoRow.setVisibility(View.VISIBLE);
        if (movie.getReleaseDate() != null && movie.getReleaseDate().length() >= 4) {
            sheetYear.setText(movie.getReleaseDate().substring(0, 4));
            sheetYear.setVisibility(View.VISIBLE);
        }
        
        if (movie.getVoteAverage() > 0) {
            // Locale.US keeps a dot as the decimal separator, and the "0.0" pattern rounds to one
            // digit; for example, 7.46 shows "★ 7.5".
            sheetRating.setText("★ " + new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(movie.getVoteAverage()));
            sheetRating.setVisibility(View.VISIBLE);
        }
        
        if (movie.getRuntime() > 0) {
            // Minutes are split into hours and a remainder: 135 gives "2h 15m", and 45 gives "45m"
            // with no hour part.
            int hours = movie.getRuntime() / 60;
            int mins = movie.getRuntime() % 60;
            String runtimeStr = hours > 0 ? hours + "h " + mins + "m" : mins + "m";
            sheetRuntime.setText(runtimeStr);
            sheetRuntime.setVisibility(View.VISIBLE);
        }

        // Only the first genre id is resolved. The lookup runs on a new thread, and its name is
        // posted back to the genre chip.
        if (movie.getGenres() != null && !movie.getGenres().isEmpty()) {
            List<Integer> genreIds = new ArrayList<>();
            genreIds.add(movie.getGenres().get(0).getId());
            new Thread(() -> resolveGenreNames(genreIds)).start();
        }
    }

    private void populateUi(TvShow tvShow) {
        currentImdbId = (tvShow.getExternalIds() != null) ? tvShow.getExternalIds().imdbId : "";
        // Shows set currentBackdrop here rather than in onTvShowLoaded; it is the artwork fallback
        // for episode downloads.
        currentBackdrop = tvShow.getBackdropPath();
        if (tvShow.getFirstAirDate() != null && tvShow.getFirstAirDate().length() >= 4) {
            currentYear = tvShow.getFirstAirDate().substring(0, 4);
        }
        textTitle.setText(tvShow.getName());
        textOverview.setText(tvShow.getOverview());

        if (tvShow.getBackdropPath() != null && !tvShow.getBackdropPath().isEmpty()) {
            Glide.with(this)
                    .load(com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w1280" + tvShow.getBackdropPath())
                    .into(imageBackdrop);
        }

        primaryInfoRow.setVisibility(View.VISIBLE);
        if (tvShow.getFirstAirDate() != null && tvShow.getFirstAirDate().length() >= 4) {
            sheetYear.setText(tvShow.getFirstAirDate().substring(0, 4));
            sheetYear.setVisibility(View.VISIBLE);
        }

        if (tvShow.getVoteAverage() > 0) {
            sheetRating.setText("★ " + new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(tvShow.getVoteAverage()));
            sheetRating.setVisibility(View.VISIBLE);
        }

        // Only the first per-episode runtime is shown, formatted the same way as a movie's
        // runtime.
        int epTime = 0;
        if (tvShow.getEpisodeRunTime() != null && !tvShow.getEpisodeRunTime().isEmpty()) {
            epTime = tvShow.getEpisodeRunTime().get(0);
        }
        if (epTime > 0) {
            int hours = epTime / 60;
            int mins = epTime % 60;
            String runtimeStr = hours > 0 ? hours + "h " + mins + "m" : mins + "m";
            sheetRuntime.setText(runtimeStr);
            sheetRuntime.setVisibility(View.VISIBLE);
        }

        if (tvShow.getGenres() != null && !tvShow.getGenres().isEmpty()) {
            List<Integer> genreIds = new ArrayList<>();
            genreIds.add(tvShow.getGenres().get(0).getId());
            new Thread(() -> showGenreNames(genreIds)).start();
        }
    }

    private void updateCast(List<Actor> cast) {
        if (cast != null && !cast.isEmpty()) {
            castSection.setVisibility(View.VISIBLE);
            // At most the first ten cast members are shown; the sublist is copied so the adapter
            // does not hold a view of the model's list.
            actorsAdapter.updateData(new ArrayList<>(cast.subList(0, Math.min(cast.size(), 10))));
        } else {
            castSection.setVisibility(View.GONE);
        }
    }

    private void updateSimilar(List<?> similar) {
        if (similar != null && !similar.isEmpty()) {
            similarSection.setVisibility(View.VISIBLE);
            // Passes itemType along with the list; it is the same value given to the adapter at
            // construction.
            similarAdapter.updateData(similar, itemType);
        } else {
            similarSection.setVisibility(View.GONE);
        }
    }

    private void showGenreNames(List<Integer> genreIds) {
        // Called on a worker thread. The name lookup happens there, and only the result is posted
        // to the UI thread.
        List<String> names = GenreUtils.getGenresFromIds(this, genreIds);
        runOnUiThread(() -> showTvGenre(names));
    }

    private void resolveGenreNames(List<Integer> genreIds) {
        List<String> names = GenreUtils.getGenresFromIds(this, genreIds);
        runOnUiThread(() -> showMovieGenre(names));
    }

    private void showMovieGenre(List<String> names) {
        // An empty result leaves the genre chip as it was.
        if (!names.isEmpty()) {
            sheetGenre.setText(names.get(0));
            sheetGenre.setVisibility(View.VISIBLE);
        }
    }

    private void showTvGenre(List<String> names) {
        if (!names.isEmpty()) {
            sheetGenre.setText(names.get(0));
            sheetGenre.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while resumed, and the icon is refreshed at once to
        // reflect changes made while paused.
        if (downloadTracker != null) {
            downloadTracker.addListener(this);
            updateDownloadButtonState();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (downloadTracker != null) {
            // Detaching here pairs with onResume, so the shared tracker stops calling back while
            // this activity is paused.
            downloadTracker.removeListener(this);
        }
    }

}
