/*
 * Drives the VOD details panel of the player screen. loadInfo asks an activity-scoped
 * VodInfoViewModel for details, and LiveData observers pass the loaded Movie or TvShow to handlers
 * that cache it and fill the poster, genre, year/rating/runtime row, story, cast, similar titles
 * and seasons. The cached item, its id and its media type are shared state read by the save,
 * download and trailer buttons, so those buttons do little until loadInfo and a details load have
 * run. Library membership is kept in a JSON list of string maps that is read and rewritten whole.
 * The download button follows the DownloadTracker, which is listened to only between onResume and
 * onPause.
 */
package com.norrotec.rplayer.features.player;

import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.TrailerActivity;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.features.actor.ActorsAdapter;
import com.norrotec.rplayer.features.season.EpisodeAdapter;
import com.norrotec.rplayer.features.season.SeasonsAdapter;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.features.similar.SimilarAdapter;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.GenreUtils;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper Maklumat VOD dalam ReeznPlayer: butiran Filem/TV, pelakon, musim,
 * tajuk serupa, pustaka dan keadaan muat turun.
 */
public class PlayerVodInfoHelper implements DownloadTracker.Listener {

    // ─── Dependencies ───────────────────────────────────────────────────
    private final PlayerUiController ui;
    /**
     * Comes from getInstance; this helper registers as its listener in onResume and unregisters in
     * onPause.
     */
    private final DownloadTracker    downloadTracker;
    /**
     * Starts the movie download flow when the download button is tapped for a loaded movie.
     */
    private final DownloadHelper     downloadHelper;

    // ─── Data cache dalam instance ───────────────────────────
    private Movie  currentMovie;
    private TvShow currentTvShow;
    /**
     * Set by loadInfo before details arrive, and null until the first valid call. Used as the
     * library entry id, as the suffix of the download key and as the library lookup key.
     */
    private String currentItemId;
    /**
     * The media type given to loadInfo. Only the exact value "movie" counts as a movie for the
     * download button; any other value is handled as a show.
     */
    private String currentItemType;
    /**
     * The latest value from the view model's trailerKey LiveData. When it is null or empty, the
     * Trailer button shows a toast instead of opening TrailerActivity.
     */
    private String trailerKey = null;
    /**
     * Cached library membership. It picks the save button's icon and text and decides whether a
     * tap adds the item or asks to remove it. checkBookmarkStatus sets it after each load, and the
     * add and remove paths set it directly.
     */
    private boolean isItemInLibrary = false;

    // ─── ViewModels & Adapters ────────────────────────────────────────
    private final VodInfoViewModel   viewModel;
    /**
     * Obtained from the activity's ViewModelProvider, so it is scoped to the activity;
     * onSeasonChosen asks it to load one season's details.
     */
    private final SeasonsViewModel   seasonsViewModel;
    private final ActorsAdapter      actorsAdapter;
    private final SimilarAdapter     similarAdapter;
    /**
     * Replaced with a new instance on every TV show load in updateTvOnlySection rather than
     * updated in place.
     */
    private       SeasonsAdapter     seasonsAdapter;
    private       EpisodeAdapter     episodeAdapter;

    // AppCompatActivity by composition (bukan warisan)
    private final AppCompatActivity activity;

    // ─── SimpleDateFormat statik ────────────────────────────────────────
    private static final SimpleDateFormat DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    // ─── Pembina ────────────────────────────────────────────────────────────
    public PlayerVodInfoHelper(AppCompatActivity activity, PlayerUiController ui) {
        this.activity = activity;
        this.ui       = ui;

        // The tracker is obtained with the activity as context; downloads are looked up from it by
        // request id.
        this.downloadTracker = DownloadTracker.getInstance(activity);
        this.downloadHelper  = new DownloadHelper(activity);
        // Both view models come from the activity's ViewModelProvider, so they are scoped to the
        // activity, survive configuration changes and are shared with anything else in it that
        // asks for the same class.
        this.viewModel       = new ViewModelProvider(activity).get(VodInfoViewModel.class);
        this.seasonsViewModel = new ViewModelProvider(activity).get(SeasonsViewModel.class);

        // Sediakan sekali dengan senarai kosong — data dimasukkan dengan
        // updateData() apabila butiran dimuatkan.
        actorsAdapter = new ActorsAdapter(activity, new ArrayList<>());
        // Each RecyclerView may be missing from the layout. A missing view only means the adapter
        // is never attached; updateData calls still reach the adapter.
        if (ui.recycler_view_actors != null) {
            ui.recycler_view_actors.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            ui.recycler_view_actors.setHasFixedSize(true);
            // Keeps up to 15 off-screen item views for the horizontal row. The cast row never
            // holds more than 8 items (see updateCast).
            ui.recycler_view_actors.setItemViewCacheSize(15);
            ui.recycler_view_actors.setAdapter(actorsAdapter);
        }

        // Kita lepasi rentetan kosong sebagai jenis media dan berikan
        // jenis media setiap kali melalui updateData().
        similarAdapter = new SimilarAdapter(activity, new ArrayList<>(), "");
        // Same setup as the cast row. The adapter starts with an empty media type, and
        // updateSimilar supplies "movie" or "tv" with each data update.
        if (ui.recycler_view_similar != null) {
            ui.recycler_view_similar.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            ui.recycler_view_similar.setHasFixedSize(true);
            ui.recycler_view_similar.setItemViewCacheSize(15);
            ui.recycler_view_similar.setAdapter(similarAdapter);
        }

        // Observers and click listeners are attached in the constructor, before any loadInfo call.
        // LiveData also replays its latest value to a new observer, so data loaded earlier in the
        // activity is still delivered.
        setupObservers();
        setupClickListeners();
    }

    // ─── Titik Masuk Awam ────────────────────────────────────────────────────

    public void loadInfo(String itemId, String mediaType) {
        // A null or empty id or type returns without touching the cached id and type or the view
        // model, so the previous item's state stays as it was.
        if (itemId == null || itemId.isEmpty()) return;
        if (mediaType == null || mediaType.isEmpty()) return;

        // The id and type are stored before the request so that, once details arrive, the load
        // handlers, the library check and the download button all read the new item.
        this.currentItemId   = itemId;
        this.currentItemType = mediaType;

        viewModel.loadDetails(itemId, mediaType);
    }

    // ─── Observer ───────────────────────────────────────────────────────────

    private void setupObservers() {
        // movieDetails memegang data poster, sinopsis, dsb.
        viewModel.movieDetails.observe(activity, movie -> {
            // Null values are ignored, so a null emission leaves the panel as it was.
            if (movie != null) {
                handleMovieLoaded(movie);
            }
        });

        // TV details go through the same path as movies but with their own handler.
        viewModel.tvShowDetails.observe(activity, tvShow -> {
            if (tvShow != null) {
                handleTvShowLoaded(tvShow);
            }
        });

        // Menyimpan kunci itu; butang Trailer membukanya apabila diklik.
        viewModel.trailerKey.observe(activity, key -> trailerKey = key);
    }

    // ─── Kitaran Hayat ────────────────────────────

    public void onPause() {
        // Paired with onResume; without removal the tracker would keep calling back into this
        // helper while the screen is paused.
        downloadTracker.removeListener(this);
    }

    public void onResume() {
        downloadTracker.addListener(this);
        // Refreshes at once because downloads may have changed while no listener was registered.
        updateDownloadButtonState();
    }

    // ─── Pemendengar Klik ──────────────────────────────────────────────────────────

    private void setupClickListeners() {
        // Butang Trailer
        if (ui.linear_trailer != null) {
            // If no trailer key has arrived yet, a tap only shows a toast.
            ui.linear_trailer.setOnClickListener(v -> openTrailer(v));
        }

        // Butang Simpan
        if (ui.linear_save != null) {
            ui.linear_save.setOnClickListener(v -> handleSaveClick(v));
        }

        // Butang muat turun
        if (ui.linear_download_option != null) {
            // The handler itself decides between a toast, opening local downloads or starting a
            // movie download.
            ui.linear_download_option.setOnClickListener(v -> handleDownloadButtonClick());
        }
    }

    // Menambah atau membuang item semasa daripada pustaka.
    void handleSaveClick(View view) {
        // There is nothing to save or remove until a Movie or TvShow has loaded.
        if (currentMovie == null && currentTvShow == null) return;

        // Adding happens at once; removal first shows a confirmation sheet.
        if (isItemInLibrary) {
            removeItemFromLibrary();
        } else {
            addItemToLibrary();
        }
    }

    private void animateBookmark(boolean isAdd) {
        if (ui.imageview_save_icon == null) return;

        // isAdd true plays the add-to-remove animation, which ends on the remove look set just
        // before by updateBookmarkUI. Only the add path calls this.
        int iconRes = isAdd ? R.drawable.avd_bookmark_add_to_remove : R.drawable.avd_bookmark_remove_to_add;
        ui.imageview_save_icon.setImageDrawable(AppCompatResources.getDrawable(activity, iconRes));

        // The instanceof check means a drawable that is not an AnimatedVectorDrawable is just
        // shown, without animating.
        Drawable drawable = ui.imageview_save_icon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    private void addItemToLibrary() {
        final String title;
        final String story;
        final String posterPath;
        // Title, story and poster are copied into finals on the calling thread, so the worker
        // thread saves the values of the item that was loaded at tap time.
        if (currentMovie != null) {
            title = currentMovie.getTitle();
            story = currentMovie.getOverview();
            posterPath = currentMovie.getPosterPath();
        } else if (currentTvShow != null) {
            title = currentTvShow.getName();
            story = currentTvShow.getOverview();
            posterPath = currentTvShow.getPosterPath();
        } else {
            return;
        }
        // Reading and writing the file run on a new thread; saveItemToLibrary posts the UI update
        // back to the main thread itself.
        new Thread(() -> saveItemToLibrary(title, story, posterPath)).start();
    }

    // Menambah item semasa di hadapan pustaka, kemudian mengemas kini UI.
    private void saveItemToLibrary(String title, String story, String posterPath) {
        // The whole library file is read as JSON text, with "[]" as the default. It is parsed into
        // a list of string maps, changed and written back whole.
        String json = ExternalWatchlistHelper.loadWatchlist(activity, "reezn_library.json", "[]");
        Type type = new TypeToken<List<Map<String, String>>>(){}.getType();
        List<Map<String, String>> catalogue = new Gson().fromJson(json, type);
        // A null parse result starts a fresh list, so the write still produces a JSON array.
        if (catalogue == null) {
            catalogue = new ArrayList<>();
        }

        // Each entry holds id, title, story, type and poster. Lookups and removals in this helper
        // match on "id" only.
        Map<String, String> entry = new HashMap<>();
        entry.put("id", currentItemId);
        entry.put("title", title);
        entry.put("story", story == null ? "" : story);
        entry.put("type", currentItemType);
        // Stored as a full image URL: IMAGE_URL, then the size segment "w500", then the poster
        // path. A null path stores an empty string.
        entry.put("poster", posterPath != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + posterPath : "");
        // Inserting at index 0 puts the newest save first. The list is not searched for the id
        // here.
        catalogue.add(0, entry);

        ExternalWatchlistHelper.saveWatchlist(activity, "reezn_library.json", new Gson().toJson(catalogue));
        // The toast and view changes must run on the main thread, so they are posted from the
        // worker.
        activity.runOnUiThread(() -> {
            Toast.makeText(activity,
                    activity.getString(R.string.toast_item_added_to_library),
                    Toast.LENGTH_SHORT).show();
            // The flag is set before updateBookmarkUI so that it shows the saved text.
            // animateBookmark then swaps the static icon for the animated one.
            isItemInLibrary = true;
            updateBookmarkUI();
            animateBookmark(true);
        });
    }

    private void removeItemFromLibrary() {
        // The item is removed only when the sheet's delete button is pressed; cancel just
        // dismisses the sheet without changing anything.
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.sheet_deletelibrary);
        View confirm = dialog.findViewById(R.id.button_delete);
        View cancel = dialog.findViewById(R.id.text_cancel);
        // Buttons are found by id in the sheet layout. If one is missing, that action gets no
        // listener.
        if (confirm != null) confirm.setOnClickListener(v -> confirmRemoveFromLibrary(dialog, v));
        if (cancel != null) cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // Membuang item semasa daripada pustaka selepas pengesahan, lalu menutup dialog.
    private void confirmRemoveFromLibrary(BottomSheetDialog dialog, View view) {
        // Runs on the main thread from the confirm click; the file is read, filtered and rewritten
        // in place.
        String json = ExternalWatchlistHelper.loadWatchlist(activity, "reezn_library.json", "[]");
        Type type = new TypeToken<List<Map<String, String>>>(){}.getType();
        List<Map<String, String>> catalogue = new Gson().fromJson(json, type);
        if (catalogue != null) {
            // removeIf drops every entry whose id matches, so repeated entries for the same id all
            // go. If parsing gives null, nothing is written.
            catalogue.removeIf(entry -> currentItemId.equals(entry.get("id")));
            ExternalWatchlistHelper.saveWatchlist(activity, "reezn_library.json", new Gson().toJson(catalogue));
        }

        // The flag and icon flip to "not saved" whether or not the file held the entry.
        isItemInLibrary = false;
        updateBookmarkUI();
        Toast.makeText(activity,
                activity.getString(R.string.toast_item_removed_from_library),
                Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    private void handleDownloadButtonClick() {
        // Shows are downloaded per episode from the episodes list.
        if (!"movie".equals(currentItemType)) {
            Toast.makeText(activity, activity.getString(R.string.toast_download_select_season), Toast.LENGTH_LONG).show();
            return;
        }
        // The type can already be "movie" before the movie details arrive; until then a tap does
        // nothing.
        if (currentMovie == null) return;
        // Any existing entry opens the local downloads instead of queuing it again.
        if (findDownloadById(MOVIES_ID_PREFIX + currentItemId) != null) {
            navigateToLocalFragment();
            return;
        }
        String backdrop = currentMovie.getBackdropPath();
        // The download artwork uses the backdrop, not the poster, with the same URL form as the
        // library poster; a null backdrop gives "".
        String artworkUrl = backdrop != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + backdrop : "";
        String releaseDate = currentMovie.getReleaseDate();
        // The year is the first four characters of the release date, and "" when the date is null
        // or shorter than four characters. The runtime is passed as its decimal string, so 0
        // becomes "0".
        String year = releaseDate != null && releaseDate.length() >= 4 ? releaseDate.substring(0, 4) : "";
        downloadHelper.startMovieDownloadFlow(currentItemId, currentMovie.getImdbId(), currentMovie.getTitle(),
                artworkUrl, year, String.valueOf(currentMovie.getRuntime()));
    }

    // ── DownloadTracker.Listener ────────────────────────────────────────────
    @Override
    public void onDownloadsChanged() {
        // Tracker callbacks are not assumed to be on the main thread, so the refresh is posted to
        // it.
        activity.runOnUiThread(this::updateDownloadButtonState);
    }

    private void navigateToLocalFragment() {
        Intent intent = new Intent(activity, com.norrotec.rplayer.activities.MainActivity.class);
        intent.putExtra("fragmentToOpen", "local");
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and closes the
        // activities above it, delivering this intent to it instead of creating a new one. The
        // extra "fragmentToOpen" carries "local".
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    // ─── Panggilan Balik ────────────────────────────────────────────────────────

    /** Membuka TrailerActivity dengan trailerKey. */
    private void openTrailer(View view) {
        // A null or empty key, including before the trailer LiveData has emitted, shows the "not
        // available" toast.
        if (trailerKey == null || trailerKey.isEmpty()) {
            Toast.makeText(activity,
                    activity.getString(R.string.toast_trailer_not_available),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, TrailerActivity.class);
        // TrailerActivity receives the key under the extra name "key".
        intent.putExtra("key", trailerKey);
        activity.startActivity(intent);
    }

    // ─── Pemuatan Data ──────────────────────────────────────────────────────────

    private void handleMovieLoaded(Movie movie) {
        if (movie == null) return;

        // 1. Dedahkan bekas UI dan cache data.
        if (ui.vod_info_container != null) ui.vod_info_container.setVisibility(View.VISIBLE);
        // Caches the movie and clears any cached show, so the save and download paths see only
        // this item.
        this.currentMovie  = movie;
        this.currentTvShow = null;

        // Semak status tidak dikeluarkan
        if (isUnreleased(movie.getReleaseDate())) {
            // The overlay appears only when the release date lies after the current moment. The
            // other sections are still filled below.
            showComingSoonOverlay(movie.getBackdropPath());
        }

        // 2. Kemas kini SEMUA bahagian UI selepas data dimuatkan.
        if (movie.getGenres() != null) {
            // A null genre list leaves the genre view unchanged; an empty list hides it inside
            // updateGenres.
            updateGenres(movie.getGenres());
        }
        
        // Each fill step checks its own views and returns early if they are missing, so one absent
        // section does not stop the others.
        populatePrimaryInfo(movie);
        updateStory(movie.getOverview());
        updateCast(movie);
        loadPoster(movie.getPosterPath());
        updateSimilar(movie);
        updateTvOnlySection(movie);
        
        // The library check runs last. It looks up currentItemId from loadInfo, not an id read
        // from the movie.
        checkBookmarkStatus();
    }

    private void handleTvShowLoaded(TvShow tvShow) {
        if (tvShow == null) return;

        if (ui.vod_info_container != null) ui.vod_info_container.setVisibility(View.VISIBLE);
        this.currentTvShow = tvShow;
        this.currentMovie  = null;

        // Lencana "Akan Datang" hanya untuk Season 1 / Episode 1,
        // atau apabila kedua-dua extras Season dan Episode tiada.
        String episode = activity.getIntent().getStringExtra("Episode");
        String season  = activity.getIntent().getStringExtra("Season");
        // True when both extras are "1", or when both are absent. For example, Season "2" with
        // Episode "1" gives false, and so does one extra present with the other missing, so no
        // overlay is shown.
        boolean isStrictOpposite = ("1".equals(episode) && "1".equals(season))
                || (episode == null && season == null);

        // A TV show is unreleased when its first air date lies after now, using the same parse
        // rules as for movies.
        if (isStrictOpposite && isUnreleased(tvShow.getFirstAirDate())) {
            showComingSoonOverlay(tvShow.getBackdropPath());
        }

        // 2. Kemas kini SEMUA bahagian UI selepas data dimuatkan.
        if (tvShow.getGenres() != null) {
            updateGenres(tvShow.getGenres());
        }
        
        populatePrimaryInfo(tvShow);
        updateStory(tvShow.getOverview());
        updateCast(tvShow);
        // The order of these fills does not matter, because each section is independent.
        updateSimilar(tvShow);
        loadPoster(tvShow.getPosterPath());
        updateTvOnlySection(tvShow);
        
        checkBookmarkStatus();
    }

    private void checkBookmarkStatus() {
        // Skipped until loadInfo has supplied an id.
        if (currentItemId == null) return;
        // The file is read and searched on a worker thread; only the final flag and the UI update
        // go to the main thread.
        new Thread(() -> {
            String json = ExternalWatchlistHelper.loadWatchlist(activity, "reezn_library.json", "[]");
            Type type = new TypeToken<List<Map<String, String>>>(){}.getType();
            List<Map<String, String>> catalogue = new Gson().fromJson(json, type);

            boolean isInLibrary = false;
            if (catalogue != null) {
                for (Map<String, String> entry : catalogue) {
                    if (currentItemId.equals(entry.get("id"))) {
                        isInLibrary = true;
                        break;
                    }
                }
            }

            // Copied into a final so the posted lambda can capture it.
            final boolean finalStatus = isInLibrary;
            activity.runOnUiThread(() -> {
                isItemInLibrary = finalStatus;
                updateBookmarkUI();
            });
        }).start();
    }

    private boolean isUnreleased(String dateStr) {
        // Null or empty dates count as released.
        if (dateStr == null || dateStr.isEmpty()) return false;
        try {
            // The yyyy-MM-dd string parses to midnight at the start of that day and is compared
            // with the current moment. Today's date therefore counts as released, and only a later
            // day is unreleased. A parse error returns false.
            Date releaseDate = DATE_FORMATTER.parse(dateStr);
            return releaseDate != null && releaseDate.after(new Date());
        } catch (Exception ignored) {
            return false;
        }
    }

    private void showComingSoonOverlay(String backdropPath) {
        if (ui.coming_soon_overlay == null) return;
        // The overlay is shown first. Every player control that exists is then hidden, so only the
        // overlay and its image remain.
        ui.coming_soon_overlay.setVisibility(View.VISIBLE);

        // Sembunyikan kawalan pemain yang lain di belakang overlay.
        if (ui.playerView != null) ui.playerView.setVisibility(View.GONE);
        if (ui.playPauseButton != null) ui.playPauseButton.setVisibility(View.GONE);
        if (ui.bottomActionButtons != null) ui.bottomActionButtons.setVisibility(View.GONE);
        if (ui.topControls != null) ui.topControls.setVisibility(View.GONE);
        if (ui.timeContainer != null) ui.timeContainer.setVisibility(View.GONE);
        if (ui.rotateButton != null) ui.rotateButton.setVisibility(View.GONE);
        if (ui.errorLayout != null) ui.errorLayout.setVisibility(View.GONE);
        if (ui.loadingView != null) ui.loadingView.setVisibility(View.GONE);

        // The backdrop loads into coming_soon_image with the same IMAGE_URL + "w500" + path form.
        // When the host activity is a ReeznPlayer, its stopPlayer is called next.
        if (backdropPath != null && !backdropPath.isEmpty()) {
            String imageUrl = com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + backdropPath;
            com.bumptech.glide.Glide.with(activity).load(imageUrl).into(ui.coming_soon_image);
        }

        // Hentikan main balik supaya ia tidak berjalan di belakang overlay
        if (activity instanceof ReeznPlayer) {
            ((ReeznPlayer) activity).stopPlayer();
        }
    }

    private void updateBookmarkUI() {
        // Both views must exist; if either is missing, nothing changes.
        if (ui.imageview_save_icon != null && ui.textview_save_text != null) {
            // Sets static icons. The add path then replaces the icon with an animated one through
            // animateBookmark.
            if (isItemInLibrary) {
                ui.imageview_save_icon.setImageResource(R.drawable.ic_remove_bookmark);
                ui.textview_save_text.setText(activity.getString(R.string.vod_info_saved_to_library));
            } else {
                ui.imageview_save_icon.setImageResource(R.drawable.ic_add_bookmark);
                ui.textview_save_text.setText(activity.getString(R.string.vod_info_add_to_library));
            }
        }
    }

    private void updateCast(com.norrotec.rplayer.models.Movie movie) {
        if (ui.cast_section == null) return;

        // The section is shown only when the credits exist and hold at least one cast member.
        if (movie != null
                && movie.getCredits() != null
                && movie.getCredits().cast != null
                && !movie.getCredits().cast.isEmpty()) {

            // Batasi kepada 8 pelakon pertama.
            int limit = Math.min(movie.getCredits().cast.size(), 8);
            // Takes at most the first 8 cast members, copied into a new list: 12 members give 8,
            // and 5 give 5.
            actorsAdapter.updateData(new ArrayList<>(movie.getCredits().cast.subList(0, limit)));
            ui.cast_section.setVisibility(View.VISIBLE);
        } else {
            // When hidden, the adapter keeps its old data; the next non-empty load replaces it.
            ui.cast_section.setVisibility(View.GONE);
        }
    }

    private void updateCast(com.norrotec.rplayer.models.TvShow tvShow) {
        if (ui.cast_section == null) return;

        if (tvShow != null
                && tvShow.getCredits() != null
                && tvShow.getCredits().cast != null
                && !tvShow.getCredits().cast.isEmpty()) {

            // Same 8-member limit and copy as the movie overload.
            int limit = Math.min(tvShow.getCredits().cast.size(), 8);
            actorsAdapter.updateData(new ArrayList<>(tvShow.getCredits().cast.subList(0, limit)));
            ui.cast_section.setVisibility(View.VISIBLE);
        } else {
            ui.cast_section.setVisibility(View.GONE);
        }
    }

    private static final String MOVIES_ID_PREFIX = "movie_";
    /**
     * Scans every download the tracker reports and returns the first whose request id matches
     * exactly, or null if none does.
     */
    private Download findDownloadById(String id) {
        for (Download item : downloadTracker.getDownloads()) {
            if (item.request.id.equals(id)) return item;
        }
        return null;
    }
    // Mengubah keadaan butang muat turun berdasarkan Filem / Siri semasa,
    // berasaskan id + jenis media + keadaan muat turun pada item muat turun
    private void updateDownloadButtonState() {
        // Both button views are required; without them the state is not shown at all.
        if (ui.download_button_text == null || ui.download_button_icon == null) return;

        // Shows always get the plain Download label and icon, since they are downloaded per
        // episode.
        if (!"movie".equals(currentItemType)) {
            ui.download_button_text.setText(activity.getString(R.string.download));
            ui.download_button_icon.setImageResource(R.drawable.ic_download);
            return;
        }
        // The same "movie_" + id key that handleDownloadButtonClick looks up.
        String key = MOVIES_ID_PREFIX + currentItemId;

        Download item = findDownloadById(key);
        if (item == null) {
            ui.download_button_text.setText(activity.getString(R.string.download));
            ui.download_button_icon.setImageResource(R.drawable.ic_download);
            return;
        }

        // These are Media3 Download state values: 3 is completed and 2 is downloading. Every other
        // state, including queued, stopped, failed, removing and restarting, gets the queued label
        // with the paused icon.
        switch (item.state) {
            case 3:
                ui.download_button_text.setText(activity.getString(R.string.downloaded));
                ui.download_button_icon.setImageResource(R.drawable.ic_downloaded);
                break;
            case 2:
                ui.download_button_text.setText(activity.getString(R.string.downloading));
                ui.download_button_icon.setImageResource(R.drawable.avd_downloading);
                // Mulakan animasi AVD muat turun.
                Drawable drawable = ui.download_button_icon.getDrawable();
                // The downloading animation restarts each time the state is refreshed while
                // downloading.
                if (drawable instanceof AnimatedVectorDrawable) {
                    ((AnimatedVectorDrawable) drawable).start();
                }
                break;
            default:
                ui.download_button_text.setText(activity.getString(R.string.queued));
                ui.download_button_icon.setImageResource(R.drawable.ic_download_paused);
                break;
        }
    }

    // Bahagian musim hanya untuk siri TV.
    private void updateTvOnlySection(com.norrotec.rplayer.models.Movie movie) {
        // Movies have no seasons, so the section is always hidden.
        if (ui.tv_only_section != null) ui.tv_only_section.setVisibility(View.GONE);
    }

    private void updateTvOnlySection(com.norrotec.rplayer.models.TvShow tvShow) {
        if (ui.tv_only_section == null) return;

        // The section is shown only for a non-null, non-empty season list.
        if (tvShow != null
                && tvShow.getSeasons() != null
                && !tvShow.getSeasons().isEmpty()) {

            ui.tv_only_section.setVisibility(View.VISIBLE);

            // Buang musim bernombor 0.
            List<com.norrotec.rplayer.models.Season> fixedSeasonsList = new java.util.ArrayList<>();
            // Keeps seasons whose number is not 0. For example, seasons 0, 1 and 2 show as 1 and
            // 2.
            for (com.norrotec.rplayer.models.Season season : tvShow.getSeasons()) {
                if (season.getSeasonNumber() != 0) {
                    fixedSeasonsList.add(season);
                }
            }
            // If only season 0 existed, the section stays visible but its title and list are
            // hidden.
            if (fixedSeasonsList.isEmpty()) {
                ui.seasons_title.setVisibility(View.GONE);
                ui.recycler_view_seasons.setVisibility(View.GONE);
                return;
            }
            ui.seasons_title.setVisibility(View.VISIBLE);
            ui.recycler_view_seasons.setVisibility(View.VISIBLE);

            // An empty string is passed when external ids are missing.
            String imdbId = tvShow.getExternalIds() != null ? tvShow.getExternalIds().imdbId : "";

            // Cipta adapter baharu dengan senarai yang ditapis; klik musim memuatkan butirannya
            seasonsAdapter = new SeasonsAdapter(
                    activity,
                    fixedSeasonsList,
                    String.valueOf(tvShow.getId()),
                    imdbId,
                    tvShow.getName(),
                    tvShow.getFirstAirDate(),
                    season -> onSeasonChosen(tvShow, season)
            );

            // The layout manager and the adapter are both reset on every TV load.
            ui.recycler_view_seasons.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            ui.recycler_view_seasons.setAdapter(seasonsAdapter);

        } else {
            // A show with no seasons hides the whole section.
            ui.tv_only_section.setVisibility(View.GONE);
        }
    }

    private void updateSimilar(com.norrotec.rplayer.models.Movie movie) {
        if (ui.similar_section == null) return;

        if (movie != null
                && movie.getSimilar() != null
                && movie.getSimilar().results != null
                && !movie.getSimilar().results.isEmpty()) {

            // The media type "movie" is passed with each update, since the adapter was created
            // with an empty one.
            similarAdapter.updateData(movie.getSimilar().results, "movie");
            ui.similar_section.setVisibility(View.VISIBLE);
        } else {
            ui.similar_section.setVisibility(View.GONE);
        }
    }

    private void updateSimilar(com.norrotec.rplayer.models.TvShow tvShow) {
        if (ui.similar_section == null) return;

        if (tvShow != null
                && tvShow.getSimilar() != null
                && tvShow.getSimilar().results != null
                && !tvShow.getSimilar().results.isEmpty()) {

            // Passes "tv" so the same adapter handles show results.
            similarAdapter.updateData(tvShow.getSimilar().results, "tv");
            ui.similar_section.setVisibility(View.VISIBLE);
        } else {
            ui.similar_section.setVisibility(View.GONE);
        }
    }

    private void updateStory(String overview) {
        if (ui.story_title == null || ui.textview_story == null) return;

        // TextUtils.isEmpty treats both null and "" as empty, and hides the title and text
        // together.
        if (!TextUtils.isEmpty(overview)) {
            ui.story_title.setVisibility(View.VISIBLE);
            ui.textview_story.setVisibility(View.VISIBLE);
            ui.textview_story.setText(overview);
        } else {
            ui.story_title.setVisibility(View.GONE);
            ui.textview_story.setVisibility(View.GONE);
        }
    }

    // =========================================================================
    //  Helper Logik UI
    // =========================================================================

    /** Memuatkan poster ke ImageView. */
    private void loadPoster(String path) {
        // A null or empty path returns early, so any poster already in the view stays.
        if (ui.imageview_poster == null || path == null || path.isEmpty()) return;
        // Same URL form as the other images: IMAGE_URL, the "w500" size segment, then the path.
        String imageUrl = com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + path;
        com.bumptech.glide.Glide.with(activity)
                .load(imageUrl)
                .into(ui.imageview_poster);
    }

    private void updateGenres(java.util.List<Genre> genres) {
        if (ui.sheetGenre == null) return;
        // A null or empty list hides the genre view.
        if (genres == null || genres.isEmpty()) {
            ui.sheetGenre.setVisibility(View.GONE);
            return;
        }
        // Only the first genre's id is resolved and shown.
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        ids.add(genres.get(0).getId());
        // The GenreUtils lookup runs on a worker thread, and the result is posted back to the main
        // thread.
        new Thread(() -> {
            java.util.List<String> resolved = GenreUtils.getGenresFromIds(activity, ids);
            activity.runOnUiThread(() -> showGenreText(resolved));
        }).start();
    }

    private void showGenreText(java.util.List<String> items) {
        // Shows the first resolved name; an empty result hides the view.
        if (!items.isEmpty()) {
            ui.sheetGenre.setText(items.get(0));
            ui.sheetGenre.setVisibility(View.VISIBLE);
        } else {
            ui.sheetGenre.setVisibility(View.GONE);
        }
    }

    private void onSeasonChosen(com.norrotec.rplayer.models.TvShow tvShowObj,
                                com.norrotec.rplayer.models.Season season) {
        // Both ids are passed as strings, for example show 1399 and season 2 become "1399" and
        // "2". This helper only starts the load.
        seasonsViewModel.loadSeasonDetails(
                String.valueOf(tvShowObj.getId()),
                String.valueOf(season.getSeasonNumber()));
    }

    /** Mengisi baris maklumat utama: Tahun | Rating | Tempoh */
    private void populatePrimaryInfo(com.norrotec.rplayer.models.Movie movie) {
        if (ui.primaryInfoRow == null) return;
        // All three parts are hidden first, so values from the previous item do not remain when
        // the new one lacks them.
        ui.primaryInfoRow.setVisibility(View.VISIBLE);
        ui.sheetYear.setVisibility(View.GONE);
        ui.sheetRating.setVisibility(View.GONE);
        ui.sheetRuntime.setVisibility(View.GONE);

        // The year is the first four characters of a yyyy-MM-dd string. Shorter strings leave the
        // year view hidden.
        if (movie.getReleaseDate() != null && movie.getReleaseDate().length() >= 4) {
            ui.sheetYear.setText(movie.getReleaseDate().substring(0, 4));
            ui.sheetYear.setVisibility(View.VISIBLE);
        }

        // Formatted with one decimal place and US symbols, so the separator is always a dot: 7.46
        // gives "★ 7.5". A rating of 0 or less stays hidden.
        if (movie.getVoteAverage() > 0) {
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            ui.sheetRating.setText("★ " + df.format(movie.getVoteAverage()));
            ui.sheetRating.setVisibility(View.VISIBLE);
        }

        // The runtime is treated as minutes. 135 gives "2h 15m", 45 gives "45m", and 0 stays
        // hidden.
        int runtime = movie.getRuntime();
        if (runtime > 0) {
            int hours = runtime / 60;
            int mins = runtime % 60;
            String timeStr = (hours > 0 ? (hours + "h ") : "") + mins + "m";
            ui.sheetRuntime.setText(timeStr);
            ui.sheetRuntime.setVisibility(View.VISIBLE);
        }
    }

    private void populatePrimaryInfo(com.norrotec.rplayer.models.TvShow tvShow) {
        if (ui.primaryInfoRow == null) return;
        ui.primaryInfoRow.setVisibility(View.VISIBLE);
        ui.sheetYear.setVisibility(View.GONE);
        ui.sheetRating.setVisibility(View.GONE);
        ui.sheetRuntime.setVisibility(View.GONE);

        // The year comes from the first four characters of the first air date; a null or shorter
        // value stays hidden.
        if (tvShow.getFirstAirDate() != null && tvShow.getFirstAirDate().length() >= 4) {
            ui.sheetYear.setText(tvShow.getFirstAirDate().substring(0, 4));
            ui.sheetYear.setVisibility(View.VISIBLE);
        }

        if (tvShow.getVoteAverage() > 0) {
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            ui.sheetRating.setText("★ " + df.format(tvShow.getVoteAverage()));
            ui.sheetRating.setVisibility(View.VISIBLE);
        }

        // Uses the first value in the episode runtime list. For example, [42, 60] gives "42m". A
        // null or empty list leaves 0, so the runtime stays hidden.
        int runtime = 0;
        if (tvShow.getEpisodeRunTime() != null && !tvShow.getEpisodeRunTime().isEmpty()) {
            runtime = tvShow.getEpisodeRunTime().get(0);
        }
        if (runtime > 0) {
            int hours = runtime / 60;
            int mins = runtime % 60;
            String timeStr = (hours > 0 ? (hours + "h ") : "") + mins + "m";
            ui.sheetRuntime.setText(timeStr);
            ui.sheetRuntime.setVisibility(View.VISIBLE);
        }
    }
}
