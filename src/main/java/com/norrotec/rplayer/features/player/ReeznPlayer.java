/*
 * Runs one Android player screen for live channels, series episodes, movies and ready or lazy VOD
 * items, and completed offline downloads, chosen from the MediaType and ItemType extras. onCreate
 * builds the PlayerUiController, the view models, the playback controller and the helpers, and
 * reads the intent into fields. It then looks up watch history on a worker thread and posts
 * applyIntent back to the main thread, which starts the content and wires listeners and LiveData
 * observers. The launching Intent also serves as shared mutable state: episode, channel, dub and
 * quality switches rewrite its extras and hand it back to PlayerServerHelper.initializeFromIntent.
 * Worker threads do the preference, file and playlist lookups, and those that change the player
 * post the change back through mainHandler.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.Format;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.media3.ui.TimeBar;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.request.RequestListener;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.IronSource;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.downloader.DownloadUtil;
import com.norrotec.rplayer.extractors.HDboxExtractor;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.home.LiveTvAdapter;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.LanguagesUtil;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.helpers.UniversalImageListener;
import com.norrotec.rplayer.models.AppConfig;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.SubtitleInfo;
import com.norrotec.rplayer.models.TvShow;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends AppCompatActivity so side panels can be swapped into R.id.menu_container through the
 * support FragmentManager and put on its back stack, and so LiveData observers and
 * ViewModelProvider can be scoped to this activity.
 */
public class ReeznPlayer extends AppCompatActivity {

    // Constants
    private static final long SEEK_TIME_MS = 10000; // 10 seconds

    // UI
    PlayerUiController ui;

    // ViewModels
    PlayerPreferencesViewModel prefsViewModel;
    /**
     * Holds the subtitle list, selected language, sync offset, audio track list and selected audio
     * index. The activity both fills these (prepareAudioAndSubtitleData,
     * initializeOfflinePlayback) and reacts to them in setupViewModelObservers.
     */
    PlayerSubtitleViewModel subtitleViewModel;
    /**
     * Its movieDetails and tvShowDetails are observed and handed to applyMovieDetails and
     * applyTvShowDetails.
     */
    private VodInfoViewModel vodInfoViewModel;
    /**
     * updateNextEpisodeButton reads seasonDetails directly to find the next episode, and an
     * observer on it recomputes the button when a season loads.
     */
    private SeasonsViewModel seasonsViewModel;

    // Helpers
    private Typeface customSubtitleTypeface;
    /**
     * Chooses and starts the stream for every mode from the intent given to initializeFromIntent.
     * It is fed title, year and IMDb id once details arrive, and its isCurrentServerMovieBox()
     * decides whether the quality and audio lists come from HDboxExtractor or from the player's
     * own tracks.
     */
    private PlayerServerHelper serverHelper;
    private PlayerAdHelper adHelper;
    /**
     * Gets touch events through gestureDetector on non-TV devices and is handed the player in
     * onCreate. It is cleaned up in onDestroy.
     */
    private PlayerGestureHelper gestureHelper;
    /**
     * Loads details for regular VOD items and follows this activity's onPause and onResume.
     */
    private PlayerVodInfoHelper vodInfoHelper;

    // Playback
    PlayerController playerController;

    // Cast
    private CastContext castContext;
    /**
     * Set when a session starts or resumes, or when triggerCastToTv finds a connected one, and
     * cleared when the session ends. loadRemoteMedia does nothing while it is null.
     */
    private CastSession castSession;
    /**
     * Registered in onResume and removed in onPause, so session events reach it only while the
     * activity is in the foreground.
     */
    private SessionManagerListener<CastSession> sessionManagerListener;

    // Data
    String MediaTitle;
    private String currentMediaTitle;
    /**
     * Live channel id from the ChannelId extra. A channel switch saves it as the last live
     * channel, and it is written into favorites entries.
     */
    private String channelId;
    /**
     * Picks the list that next and previous channel step through. When it is null or not a key of
     * the combined playlist, the full channel list is used.
     */
    String channelCategory;
    /**
     * Channel logo URL. It is also the last fallback poster in watch history and the image sent
     * with cast metadata.
     */
    private String channelLogo;
    /**
     * Channel database URL. It comes from the MasterUrl extra, or setChannelsUrl builds it from
     * DomainHelper's base URL when a live launch has no stream URLs; setupEmbeddedLiveTvPlaylist
     * does nothing without it.
     */
    String masterUrl;
    /**
     * Set in this class for offline playback. loadRemoteMedia casts this URL and does nothing
     * while it is null.
     */
    String currentMediaUrl;
    /**
     * Playback position at the last history write. saveWatchProgress skips a write when the
     * position is within 10 s of it, and onNewIntent resets it to -1 so the next item is measured
     * from that value.
     */
    private long lastSavedPos = -1;
    /**
     * Media3 progress bar found inside the player view. Its key increment equals SEEK_TIME_MS, and
     * its scrub listener seeks while the thumb is dragged.
     */
    private DefaultTimeBar timeBar;

    /**
     * Fullscreen state captured just before entering PiP, so onPictureInPictureModeChanged can
     * restore it when the window is expanded again.
     */
    private boolean wasFullscreenBeforePip = false;
    /**
     * While true, the player view's touch listener swallows every event and an ACTION_UP closes
     * the mini player. updateEmbeddedUIState also hides the embedded lists and tabs.
     */
    public boolean isMiniPlayer = false;

    /**
     * Live channels that reached READY since this activity was created. It is never reset here, so
     * the count carries across channel switches.
     */
    private int successfulChannelPlays = 0;
    /**
     * Makes the count above rise once per channel. It is set at that channel's first READY and
     * reset by playNewChannel.
     */
    private boolean hasCountedCurrentChannel = false;
    /**
     * Mirrors PremiumManager's LiveData through the observer registered in applyIntent. It stays
     * false until the first value arrives.
     */
    private boolean isUserPremium = false;

    // State flags
    private boolean isMovie = false;
    /**
     * MediaType LazyDramaVod. It is titled and saved like a movie, has no details load or next
     * episode, and takes its history poster from the MediaBackdrop extra.
     */
    private boolean isLazyDramaVod = false;

    /**
     * Set in onCreate by isTvDevice. It turns off touch gestures, the tutorial, cast and PiP,
     * forces fullscreen, and changes what Back does.
     */
    boolean isTv = false;
    /**
     * True only for MediaType LiveHls, as set by readIntentFlags.
     */
    private boolean isLive = false;
    /**
     * Keeps next and previous channel lookups from overlapping. It is set before the worker thread
     * starts and cleared by playNewChannel, or by the lookup when it finds no list or no current
     * channel.
     */
    private boolean isSwitchingChannel = false;
    /**
     * Favorite state of the current MediaTitle. updateFavoriteUi pushes it to prefsViewModel,
     * which drives the bookmark icons.
     */
    private boolean isChannelSaved = false;

    // Embedded playlists
    CategoryAdapter embeddedCategoryAdapter;
    /**
     * Channel list shown under the player in portrait live mode. loadEmbeddedPlaylistData rebuilds
     * it, and each channel switch tells it the new channel name.
     */
    LiveTvAdapter embeddedLiveTvAdapter;

    // Episode data
    private String baseShowTitle;
    /**
     * Season and episode are kept as strings. They feed the "SxEy" title, the next-episode lookup
     * (parsed as int), the offline download id and the watch-history entries.
     */
    private String currentSeason;
    /**
     * May be null until resolveWatchedData fills it from history, or sets it to "1" for series
     * items that have no history.
     */
    private String currentEpisode;

    // Subtitle
    private final List<SubtitleInfo> cachedSubtitles = null;

    // Fast forward
    private final Handler longPressHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a long press holds playback at 2x. The move and up handlers use it to decide
     * whether originalSpeed must be restored.
     */
    private boolean isFastForwarding = false;
    /**
     * Speed stored in prefsViewModel at touch down, restored when the long press ends.
     */
    private float originalSpeed = 1.0f;
    /**
     * Touch-down point. A move farther than touchSlop on either axis from it cancels the long
     * press.
     */
    private float touchDownX, touchDownY;
    /**
     * Platform scaled touch slop, read once in onCreate.
     */
    private int touchSlop;
    /**
     * Pending long-press action. It is posted on ACTION_DOWN and removed on a large move,
     * ACTION_UP or ACTION_CANCEL.
     */
    private Runnable fastForwardRunnable;

    // Gesture
    private GestureDetector gestureDetector;

    // Ad
    private CountDownTimer adCountDownTimer;

    // Adult
    private boolean isChannelAdult = false;

    // Misc
    private boolean isInitialResume = true;
    /**
     * Backdrop URL for movies or poster URL for shows at size w500 from the details response. It
     * is empty when the response has no path, and is used as the history poster.
     */
    private String fetchedPosterUrl;
    /**
     * Passed to the server helper and stored in history. Episode switches copy it into the ImdbId
     * extra only when it is non-empty.
     */
    private String fetchedImdbId;
    /**
     * Still image of the current episode, preferred over the show poster in history. The numeric
     * next-episode fallback clears it because the new still is not known.
     */
    private String fetchedEpisodeStillUrl;

    private final RequestListener universalImageListener = new UniversalImageListener();

    /**
     * Main-looper handler through which worker threads post UI work. onDestroy removes every post
     * still queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must run before anything touches ui. It builds the PlayerUiController over the layout set in
     * onCreate and looks up the progress bar inside the player view.
     */
    private void bindViews() {
        ui = new PlayerUiController(this);

        // Progress bar
        timeBar = ui.playerView.findViewById(R.id.exo_progress);
        // D-pad left and right on the time bar then step by the same 10 s as the seek buttons.
        if (timeBar != null) timeBar.setKeyTimeIncrement(SEEK_TIME_MS);
    }

    /**
     * Shows the tutorial overlay only on non-TV devices, outside fullscreen and until it has been
     * dismissed once. The flag is written only on tap, so the overlay keeps coming back until the
     * user taps it.
     */
    final void checkAndShowTutorial() {
        if (isTv) return;
        final SharedPreferences prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        boolean hasSeenTutorial = prefs.getBoolean("has_seen_player_tutorial", false);
        if (hasSeenTutorial || ui.isFullscreen()) return;
        if (ui.tutorialOverlay == null) return;
        ui.tutorialOverlay.setVisibility(View.VISIBLE);
        ui.tutorialOverlay.setOnClickListener(v -> dismissTutorial(prefs, v));
    }

    /**
     * Reads the favorites file off the main thread. fetchFavoriteStatus posts the result back.
     */
    private void checkFavoriteStatus() {
        new Thread(() -> fetchFavoriteStatus()).start();
    }

    /**
     * TV devices and StartFullscreen launches always open fullscreen. Otherwise fullscreen follows
     * the orientation at launch.
     */
    private void checkInitialOrientation() {
        if (isTv) {
            ui.setFullscreen(true);
            return;
        }
        if (getIntent().getBooleanExtra("StartFullscreen", false)) {
            ui.setFullscreen(true);
            return;
        }
        int orientation = getResources().getConfiguration().orientation;
        ui.setFullscreen(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Depth-first sweep of the cache. Subdirectories are cleaned first and removed only when left
     * empty, and files are deleted only for the listed extensions, compared in lower case.
     * Example: a subs folder holding a.SRT and x.bin loses a.SRT, and x.bin keeps the folder
     * alive.
     */
    private void cleanDirectoryRecursively(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                cleanDirectoryRecursively(file);
                // The directory is listed again after the recursive pass, so one emptied by that
                // pass is removed in the same sweep.
                File[] remainingFiles = file.listFiles();
                if (remainingFiles != null && remainingFiles.length == 0) {
                    file.delete();
                }
            } else {
                String name = file.getName().toLowerCase(Locale.ROOT);
                // حماية ملف التقدم (الكاش السريع) من الحذف
                if (name.equals("processed_fast_cache.json")) {
                    continue;
                }
                // حذف ملفات الترجمة والمؤقتة بأي إمتداد
                if (name.endsWith(".srt") || name.endsWith(".vtt") || name.endsWith(".ssa") || name.endsWith(".ass") || name.endsWith(".json") || name.endsWith(".m3u") || name.endsWith(".tmp")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Builds the caption style from user_data: the colour hex (white when missing or not
     * parseable), the text size as a fraction of the view height (default 0.055), and either the
     * bold sans-serif-medium face or the system default. onResume calls it every time, so changes
     * made in settings show when the user returns.
     */
    private void customizeSubtitleView(SubtitleView subtitleView) {
        if (subtitleView == null) return;
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);

        String colorHex = prefs.getString("subtitle_color", "#FFFFFF");
        float sizeFraction = prefs.getFloat("subtitle_size", 0.055f);
        boolean useCustomFont = prefs.getBoolean("custom_subtitle_font", true);

        int textColor = Color.WHITE;
        try {
            textColor = Color.parseColor(colorHex);
        } catch (Exception e) { /* Defaults to white */ }

        android.graphics.Typeface fontToApply = useCustomFont ? customSubtitleTypeface : android.graphics.Typeface.DEFAULT;

        CaptionStyleCompat style = new CaptionStyleCompat(
                textColor,                          // Foreground color
                Color.TRANSPARENT,  // Background color (يعطي خلفية شفافة جميلة)
                Color.TRANSPARENT,                  // Window color
                2,                                  // Drop shadow edge
                Color.BLACK,                        // Edge color
                fontToApply                         // Typeface
        );

        subtitleView.setStyle(style);

        subtitleView.setFractionalTextSize(sizeFraction);

        // Raise subtitles slightly above the bottom edge
        subtitleView.setBottomPaddingFraction(0.08f);
    }

    /**
     * Does nothing below Android 8.0, where PictureInPictureParams does not exist. It records the
     * fullscreen state for later restore, hides the controller, and asks for a fixed 16:9 window
     * whatever the video's own ratio.
     */
    private void enterPiPMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        wasFullscreenBeforePip = ui.isFullscreen();
        if (ui.playerView != null) ui.playerView.hideController();
        PictureInPictureParams params = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9))
                .build();
        enterPictureInPictureMode(params);
    }

    /**
     * The cache sweep runs on its own thread at every onCreate, so file deletion does not hold up
     * startup.
     */
    private void forceDeleteCacheFiles() {
        new Thread(() -> deleteCacheFiles()).start();
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, and shows hours only when non-zero.
     * Example: 3,725,000 ms gives 1 h, 2 min, 5 s, so "01:02:05"; 65,000 ms gives "01:05".
     */
    private String formatTime(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        long hours = millis / (1000 * 60 * 60);

        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Static so it can run with a null context, in which case only "{height}p" is used. Heights of
     * 240, 360, 480, 720 and 1080, and anything at or above 2000, get string resources; other
     * heights use quality_custom, falling back to "{height}p". A positive bitrate adds Mbps, one
     * decimal below 10 and none above. Example: 1080 at 4,500,000 bps gives the FHD label plus "
     * (4.5 Mbps)"; 12,000,000 bps gives " (12 Mbps)".
     */
    static String getFriendlyQualityName(Context context, Format format) {
        int height = format.height;
        String qualityLabel;

        if (context == null) {
            qualityLabel = height + "p";
        } else {
            if (height >= 2000) {
                qualityLabel = context.getString(R.string.quality_4k_uhd);
            } else if (height == 1080) {
                qualityLabel = context.getString(R.string.quality_1080p_fhd);
            } else if (height == 720) {
                qualityLabel = context.getString(R.string.quality_720p_hd);
            } else if (height == 480) {
                qualityLabel = context.getString(R.string.quality_480p_sd);
            } else if (height == 360) {
                qualityLabel = context.getString(R.string.quality_360p_low);
            } else if (height == 240) {
                qualityLabel = context.getString(R.string.quality_240p);
            } else {
                try {
                    qualityLabel = context.getString(R.string.quality_custom, height);
                } catch (Exception e) {
                    qualityLabel = height + "p";
                }
            }
        }

        int bitrate = format.bitrate;
        if (bitrate > 0) {
            float mbps = bitrate / 1_000_000f;
            String bitrateLabel;
            if (mbps < 10) {
                bitrateLabel = String.format(Locale.US, "%.1f Mbps", mbps);
            } else {
                bitrateLabel = String.format(Locale.US, "%.0f Mbps", mbps);
            }
            qualityLabel += " (" + bitrateLabel + ")";
        }

        return qualityLabel;
    }

    /**
     * Plays a completed download from the download cache. The download is found by the ItemId,
     * ItemType, Season and Episode extras, under the id the title screens give it; subtitle files
     * saved beside it are offered in the subtitle panel.
     */
    private void initializeOfflinePlayback(Intent intent) {
        ui.setOfflineMode(true);
        String itemId = intent.getStringExtra("ItemId");
        String itemType = intent.getStringExtra("ItemType");
        // The download id is rebuilt from the intent: "movie_{id}" for movies,
        // "show_{id}_s{season}_e{episode}" for tv, or the raw ItemId otherwise. Example: tv,
        // ItemId 42, season 1, episode 3 gives show_42_s1_e3. For tv items resolveWatchedData has
        // already filled season and episode when the extras lacked them.
        String downloadId = "movie".equals(itemType) ? "movie_" + itemId
                : "tv".equals(itemType) ? "show_" + itemId + "_s" + currentSeason + "_e" + currentEpisode : itemId;
        Download match = null;
        if (downloadId != null) {
            // A download qualifies only when its request id matches exactly and its state is
            // COMPLETED, so downloads still in progress fall through to the error.
            for (Download download : DownloadTracker.getInstance(this).getDownloads()) {
                if (isOfflineTrackMatch(downloadId, download)) {
                    match = download;
                    break;
                }
            }
        }
        // With no match the error is shown and nothing plays. The rest of applyIntent, including
        // listener setup, still runs.
        if (match == null) {
            ui.showError(getString(R.string.error_no_downloaded_video));
            return;
        }

        Bundle metadata = DownloadTracker.getMediaMetadata(match);
        String title = intent.getStringExtra("Title");
        // The Title extra wins. The title stored in the download's metadata is used only when the
        // extra is missing.
        if (title == null && metadata != null) title = metadata.getString("title");
        // The Local tab and the watch history both name an episode "{show} S{n}E{m}"; the player adds that back.
        String suffix = " S" + currentSeason + "E" + currentEpisode;
        if ("tv".equals(itemType) && title != null && title.endsWith(suffix)) title = title.substring(0, title.length() - suffix.length());
        baseShowTitle = title;
        updateMediaTitlesAndDescription();

        ArrayList<SubtitleInfo> sidecars = new ArrayList<>();
        // Sidecar subtitles are read from <external files>/Subtitles/<URL-encoded download id>/,
        // and only files with subtitle extensions are listed.
        File subtitleDir = new File(new File(getExternalFilesDir(null), "Subtitles"), Uri.encode(downloadId));
        File[] files = subtitleDir.listFiles((dir, name) -> isSubtitleFile(dir, name));
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // File names are "<code>.ext" or "<code> (<extra>).ext". The code is mapped to a
                // language name and any extra part kept. Example: "en (Forced).srt" gives code
                // "en" and the label of the language name for en plus " (Forced)". If no name is
                // known, the label stays "en (Forced)".
                String lang = name.substring(0, name.lastIndexOf('.'));
                String code = lang.contains(" (") ? lang.substring(0, lang.indexOf(" (")) : lang;
                String language = LanguagesUtil.getLanguageNameFromCode(this, code);
                if (language != null) lang = language + lang.substring(code.length());
                sidecars.add(new SubtitleInfo(code, lang, Uri.fromFile(file).toString(), "Offline"));
            }
        }
        if (!sidecars.isEmpty()) subtitleViewModel.setAvailableSubtitles(sidecars);

        // Reads through the download cache with a file source upstream and no write sink, so
        // nothing is fetched over HTTP and nothing is written back into the cache.
        CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                .setCache(DownloadUtil.getInstance(this).getDownloadCache())
                .setUpstreamDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(null);
        currentMediaUrl = match.request.uri.toString();
        // StartPosition comes from the intent, or from watch history when resolveWatchedData wrote
        // it back into the extras.
        playerController.playMediaItem(match.request.toMediaItem(), cacheFactory, intent.getLongExtra("StartPosition", 0L));
        ui.hideLoading();
    }

    /**
     * Starts the content of the intent: the server helper picks the stream for every mode, VOD
     * titles also load their details and tabs, and live channels get their channel lists.
     */
    private void initializePlayerContent(Intent intent) {
        // The server helper is initialised before the branch, so every mode starts its stream
        // here.
        serverHelper.initializeFromIntent(intent);
        String mediaType = intent.getStringExtra("MediaType");
        if (isLive) {
            ArrayList<String> urls = intent.getStringArrayListExtra("MediaUrls");
            // Without URLs the channel list load started by setChannelsUrl opens the lists.
            if (urls != null && !urls.isEmpty()) {
                // On TV the channel list opens as a side panel; on phones it is embedded under the
                // player.
                if (isTv) openLiveTvPlaylistFragment();
                else setupEmbeddedLiveTvPlaylist();
            }
            ui.hideLoading();
        } else if (isLazyDramaVod || "ReadyVod".equals(mediaType)) {
            // Lazy drama and ReadyVod items have no details to fetch, so the loading indicator
            // goes at once.
            ui.hideLoading();
        } else {
            // Regular VOD: details arrive later through the view model observers, and their
            // handlers hide the loading state.
            vodInfoHelper.loadInfo(intent.getStringExtra("ItemId"), intent.getStringExtra("ItemType"));
            setupTabsAndViewPager();
        }
        // Runs for every mode, so the embedded lists or the tabs match the stream type and
        // fullscreen state.
        updateEmbeddedUIState();
        checkAndShowTutorial();
    }

    /**
     * Any one of three signs makes the device count as TV: the leanback feature, no touchscreen,
     * or the television UI mode.
     */
    private boolean isTvDevice(Context context) {
        if (context.getPackageManager().hasSystemFeature("android.software.leanback")) return true;
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH
                || (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Hides the overlay and records that it was seen. apply() writes the preference
     * asynchronously.
     */
    void dismissTutorial(SharedPreferences prefs, View v) {
        ui.tutorialOverlay.setVisibility(View.GONE);
        prefs.edit().putBoolean("has_seen_player_tutorial", true).apply();
    }

    private void applyFavoriteStatus(boolean isSaved) {
        isChannelSaved = isSaved;
        updateFavoriteUi();
    }

    /**
     * Favorites are a JSON object keyed by MediaTitle, so the check is a key lookup; for episodes
     * the key includes the " SxEy" suffix. "{}" is the default content passed when loading.
     */
    private void fetchFavoriteStatus() {
        String favoritesJson = ExternalWatchlistHelper.loadWatchlist(this, "reezn_favorites.json", "{}");
        Type mapType = new TypeToken<HashMap<String, Map<String, Object>>>() {}.getType();
        Map<String, Map<String, Object>> favoritesMap = new Gson().fromJson(favoritesJson, mapType);
        boolean isSaved = (favoritesMap != null && favoritesMap.containsKey(MediaTitle));
        mainHandler.post(() -> applyFavoriteStatus(isSaved));
    }

    /**
     * Any exception during the sweep is caught, so a failed cleanup does not end the thread with
     * an error.
     */
    private void deleteCacheFiles() {
        try {
            File cacheDir = getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                cleanDirectoryRecursively(cacheDir);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Both must hold: the request id equals the target, and the download state is COMPLETED.
     */
    private static boolean isOfflineTrackMatch(String targetId, Download download) {
        return download.request.id.equals(targetId) && download.state == Download.STATE_COMPLETED;
    }

    /**
     * Extension check done in lower case for .srt, .vtt, .ssa and .ass, so "EN.SRT" passes.
     */
    private static boolean isSubtitleFile(File dir, String name) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".srt") || lowerName.endsWith(".vtt") || lowerName.endsWith(".ssa") || lowerName.endsWith(".ass");
    }

    private void runLiveInitialization(Intent intent) {
        proceedWithLiveInitialization(intent);
    }

    /**
     * Builds the channel database URL and stores it in masterUrl and in the MasterUrl extra, which
     * openLiveTvPlaylistFragment reads later. The playlist load is posted, so it runs after the
     * current main-thread message, here onCreate, returns.
     */
    private void setChannelsUrl(Intent intent) {
        String baseUrl = DomainHelper.getApiBaseUrlNative();
        masterUrl = baseUrl + "get_channels_db.php";
        intent.putExtra("MasterUrl", masterUrl);
        mainHandler.post(() -> runLiveInitialization(intent));
    }

    /**
     * Tapping the channel already playing does nothing; names are compared ignoring case.
     */
    private void loadEmbeddedChannel(Channel channel) {
        if (MediaTitle != null && MediaTitle.equalsIgnoreCase(channel.getName())) return;
        playNewChannel(channel);
    }

    /**
     * Confirming the warning starts the content that the dialog held back.
     */
    void continueAfterAdultWarning(AlertDialog dialog, Intent intent, View v) {
        dialog.dismiss();
        initializePlayerContent(intent);
    }

    /**
     * Declining the warning closes the player.
     */
    void exitOnAdultWarning(AlertDialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Unboxes the LiveData value, so PremiumManager must emit a non-null Boolean.
     */
    private void applyPremiumStatus(Boolean isPremium) {
        isUserPremium = isPremium;
    }

    /**
     * Main-thread half of intent handling, run from the post in resolveWatchedData once season,
     * episode and position are settled. Titles and the next-episode button are refreshed first,
     * and the subtitle preferences are set before content starts. isInitializedIntent is true for
     * onNewIntent, which skips the adult check.
     */
    private void applyIntent(Intent intent, boolean isInitializedIntent, AtomicReference<SharedPreferences> localPrefsRef) {
        channelId = intent.getStringExtra("ChannelId");
        channelCategory = intent.getStringExtra("CategoryName");
        channelLogo = intent.getStringExtra("Logo");

        updateMediaTitlesAndDescription();
        updateNextEpisodeButton();

        // On a new intent that carries a season, both description lines are overwritten with the
        // bare season value, replacing the formatted text set just above.
        if (isInitializedIntent) {
            if (currentSeason != null) {
                ui.mediaDescription.setText(currentSeason);
                ui.mediaDescription.setVisibility(View.VISIBLE);

                if (ui.mediaDescriptionLand != null) {
                    ui.mediaDescriptionLand.setText(currentSeason);
                    ui.mediaDescriptionLand.setVisibility(View.VISIBLE);
                }
            }
        }

        // The AtomicReference only carries the preferences object between steps here; the caller
        // passes it in empty.
        localPrefsRef.set(getSharedPreferences("user_data", MODE_PRIVATE));

        // No default subtitle language saved yet
        String defaultLang = localPrefsRef.get().getString("default_subtitle_lang", null);
        // With no saved default language, subtitles start disabled. A PreferredSubLang extra still
        // becomes the preferred language just below.
        if (defaultLang == null) {
            subtitleViewModel.setSubtitlesEnabled(false);
        }

        // جلب كود اللغة الأصلي
        String passedLangCode = intent.getStringExtra("PreferredSubLang");

        // The passed language code may be null when the caller gave none; the saved default
        // language stands in for it.
        subtitleViewModel.setDefaultSubtitleLanguagePreference(passedLangCode != null ? passedLangCode : defaultLang);

        String mediaType = intent.getStringExtra("MediaType");
        // Offline items skip the adult check and the stream-type UI update.
        if ("offline".equals(mediaType)) {
            initializeOfflinePlayback(intent);
        } else {
            if (!isInitializedIntent) {
                // Only a first launch checks isChannelAdult. The dialog cannot be cancelled, so
                // content starts only through its Continue button and Exit finishes the activity.
                boolean isChannelAdultLocal = intent.getBooleanExtra("isChannelAdult", false);
                boolean needsWarning = isChannelAdultLocal;
                this.isChannelAdult = needsWarning;

                if (needsWarning) {
                    View dialogView = getLayoutInflater().inflate(R.layout.sheet_adult_warning, null);
                    AlertDialog warningDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                            .setView(dialogView)
                            .setCancelable(false)
                            .create();

                    LinearLayout btnContinue = dialogView.findViewById(R.id.btn_continue_container);
                    LinearLayout btnExit = dialogView.findViewById(R.id.btn_exit_container);
                    TextView warningText = dialogView.findViewById(R.id.warning_text);

                    warningText.setText(getString(R.string.adult_content_warning_message));

                    btnContinue.setOnClickListener(v -> continueAfterAdultWarning(warningDialog, intent, v));
                    btnExit.setOnClickListener(v -> exitOnAdultWarning(warningDialog, v));
                    warningDialog.show();
                } else {
                    initializePlayerContent(intent);
                }

                // Runs whether or not the warning is showing, so the controls match the stream
                // type behind the dialog.
                ui.updateUiForStreamType(isLive, isMovie, false, isLazyDramaVod);
            } else {
                ui.updateUiForStreamType(false, isMovie, true, isLazyDramaVod);
                initializePlayerContent(intent);
            }
        }

        setupListeners();
        PremiumManager pm = PremiumManager.getInstance();
        // The observer is bound to this activity's lifecycle, so isUserPremium follows
        // PremiumManager while the activity is alive.
        pm.getPremiumStatus().observe(this, p -> applyPremiumStatus(p));
    }

    /**
     * Worker-thread half of intent handling. For items that are not movie, live or lazy drama and
     * lack a season or episode, it searches the watched_data history (a JSON list of string maps)
     * for the item id and resumes the saved season, episode and position. It writes them into
     * fields and intent extras before posting applyIntent, so the main thread sees them.
     */
    private void resolveWatchedData(long intentStartPos, String itemId, Intent intent, boolean isInitializedIntent, AtomicReference<SharedPreferences> localPrefsRef) {
        long finalStartPos = intentStartPos;

        if (!this.isMovie && !this.isLive && !this.isLazyDramaVod && (this.currentSeason == null || this.currentEpisode == null)) {
            boolean found = false;
            if (itemId != null) {
                SharedPreferences watchedPrefs = getSharedPreferences("watched_data", MODE_PRIVATE);
                String json = watchedPrefs.getString("watched_data", "[]");
                Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
                List<Map<String, String>> watchedList = new Gson().fromJson(json, type);

                if (watchedList != null) {
                    for (Map<String, String> item : watchedList) {
                        if (itemId.equals(item.get("id"))) {
                            this.currentSeason = item.get("season");
                            this.currentEpisode = item.get("episode");
                            try {
                                // A saved position that is not numeric keeps the intent's
                                // StartPosition.
                                finalStartPos = Long.parseLong(item.get("position"));
                            } catch (NumberFormatException ignored) {
                            }
                            found = true;
                            break;
                        }
                    }
                }
            }
            // With no itemId or no history entry, playback starts at season 1, episode 1 from 0,
            // ignoring any StartPosition extra.
            if (!found) {
                this.currentSeason = "1";
                this.currentEpisode = "1";
                finalStartPos = 0L;
            }
            intent.putExtra("Season", this.currentSeason);
            intent.putExtra("Episode", this.currentEpisode);
            intent.putExtra("StartPosition", finalStartPos);
        }

        mainHandler.post(() -> {
            applyIntent(intent, isInitializedIntent, localPrefsRef);
        });
    }

    /**
     * Main-thread end of an episode switch. It rewrites the intent with the title, season, episode
     * and resume position, refreshes the next-episode button, stops the current stream, and lets
     * the server helper resolve the new one. ImdbId is replaced only when details supplied a
     * non-empty one.
     */
    private void playNewEpisodeAt(long resetPosition) {
        Intent intent = getIntent();
        intent.putExtra("Title", baseShowTitle);
        intent.putExtra("Season", currentSeason);
        intent.putExtra("Episode", currentEpisode);
        intent.putExtra("StartPosition", resetPosition);
        if (fetchedImdbId != null && !fetchedImdbId.isEmpty()) intent.putExtra("ImdbId", fetchedImdbId);
        updateNextEpisodeButton();
        if (playerController != null) playerController.stopForSwitching();
        if (serverHelper != null) serverHelper.initializeFromIntent(intent);
    }

    /**
     * Worker-thread lookup of a saved position matching item, season and episode all at once;
     * without a match the episode starts at 0. currentSeason and currentEpisode are non-null here
     * because playNewEpisode sets both from the Episode.
     */
    private void resolveWatchedEpisode(String itemId) {
        long resetPosition = 0;
        SharedPreferences watchedPrefs = getSharedPreferences("watched_data", MODE_PRIVATE);
        String json = watchedPrefs.getString("watched_data", "[]");
        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
        List<Map<String, String>> watchedList = new Gson().fromJson(json, type);
        if (watchedList != null) {
            for (Map<String, String> item : watchedList) {
                if (itemId != null && itemId.equals(item.get("id")) && currentSeason.equals(item.get("season")) && currentEpisode.equals(item.get("episode"))) {
                    try {
                        resetPosition = Long.parseLong(item.get("position"));
                    } catch (NumberFormatException ignored) {
                    }
                    break;
                }
            }
        }
        final long finalRestartPosition = resetPosition;
        mainHandler.post(() -> playNewEpisodeAt(finalRestartPosition));
    }

    private void playNextChannelSelected(Channel nextChannel) {
        Channel finalNextChannel = nextChannel;
        playNewChannel(finalNextChannel);
    }

    /**
     * Runs on a worker thread. It prefers the current category's list in the combined playlist,
     * falls back to all channels, and finds the current channel by name, trimmed and ignoring
     * case; playNextChannel has already checked that MediaTitle is non-null. The index wraps: in a
     * list of 5, index 4 goes to 0. With no list or no match the switch flag is cleared so another
     * press can try again.
     */
    private void lookupNextChannel() {
        List<Channel> list = null;
        if (channelCategory != null) list = PlaylistManager.getInstance().getCombinedPlaylist().get(channelCategory);
        if (list == null || list.isEmpty()) {
            list = PlaylistManager.getInstance().getAllChannels();
        }
        if (list == null || list.isEmpty()) {
            isSwitchingChannel = false;
            return;
        }
        int index = -1;
        for (int j = 0; j < list.size(); j++) {
            if (MediaTitle.trim().equalsIgnoreCase(list.get(j).getName().trim())) {
                index = j;
                break;
            }
        }
        if (index != -1) {
            int nextIndex = (index + 1) % list.size();
            final Channel nextChannel = list.get(nextIndex);
            mainHandler.post(() -> playNextChannelSelected(nextChannel));
        } else {
            isSwitchingChannel = false;
        }
    }

    /**
     * Main-thread end of the numeric next-episode fallback. The intent gets the incremented
     * episode and its saved position, then the stream restarts through the server helper.
     */
    private void playNextEpisodeFallbackAt(long resetPosition) {
        Intent intent = getIntent();
        intent.putExtra("Title", baseShowTitle);
        intent.putExtra("Season", currentSeason);
        intent.putExtra("Episode", currentEpisode);
        intent.putExtra("StartPosition", resetPosition);
        if (fetchedImdbId != null && !fetchedImdbId.isEmpty()) intent.putExtra("ImdbId", fetchedImdbId);
        if (playerController != null) playerController.stopForSwitching();
        if (serverHelper != null) serverHelper.initializeFromIntent(intent);
    }

    /**
     * Same history lookup as resolveWatchedEpisode, with a null check on currentSeason; without a
     * match the next episode starts at 0.
     */
    private void resolveWatchedFallback(String itemId) {
        long resetPosition = 0;
        SharedPreferences watchedPrefs = getSharedPreferences("watched_data", MODE_PRIVATE);
        String json = watchedPrefs.getString("watched_data", "[]");
        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
        List<Map<String, String>> watchedList = new Gson().fromJson(json, type);
        if (watchedList != null) {
            for (Map<String, String> item : watchedList) {
                if (itemId != null && itemId.equals(item.get("id")) && currentSeason != null && currentSeason.equals(item.get("season")) && currentEpisode.equals(item.get("episode"))) {
                    try {
                        resetPosition = Long.parseLong(item.get("position"));
                    } catch (NumberFormatException ignored) {
                    }
                    break;
                }
            }
        }
        final long finalRestartPosition = resetPosition;
        mainHandler.post(() -> playNextEpisodeFallbackAt(finalRestartPosition));
    }

    private void playPreviousChannelSelected(Channel prevChannel) {
        Channel finalPrevChannel = prevChannel;
        playNewChannel(finalPrevChannel);
    }

    /**
     * Mirror of lookupNextChannel. Adding the list size before the modulo keeps the index
     * non-negative: index 0 in a list of 5 gives (0 - 1 + 5) % 5 = 4, the last channel.
     */
    private void lookupPreviousChannel() {
        List<Channel> list = null;
        if (channelCategory != null) list = PlaylistManager.getInstance().getCombinedPlaylist().get(channelCategory);
        if (list == null || list.isEmpty()) {
            list = PlaylistManager.getInstance().getAllChannels();
        }
        if (list == null || list.isEmpty()) {
            isSwitchingChannel = false;
            return;
        }
        int index = -1;
        for (int j = 0; j < list.size(); j++) {
            if (MediaTitle.trim().equalsIgnoreCase(list.get(j).getName().trim())) {
                index = j;
                break;
            }
        }
        if (index != -1) {
            int prevIndex = (index - 1 + list.size()) % list.size();
            final Channel prevChannel = list.get(prevIndex);
            mainHandler.post(() -> playPreviousChannelSelected(prevChannel));
        } else {
            isSwitchingChannel = false;
        }
    }

    /**
     * saveWatchProgress uses this to drop the previous entry for the item. It matches on id only,
     * so a show keeps one entry, holding its latest episode.
     */
    private static boolean isWatchedIdMatch(String targetId, Map<String, String> item) {
        return targetId.equals(item.get("id"));
    }

    // ============================================
    // EVENT HANDLERS
    // ============================================

    private void startFastForward() {
        // Fires after the long-press timeout and does nothing while paused. The 2x speed goes
        // straight to the controller, not to prefsViewModel, so the stored speed stays unchanged
        // and can be restored.
        if (playerController.getPlayer().isPlaying()) {
            isFastForwarding = true;
            playerController.setPlaybackSpeed(2.0f);
            if (ui.fastForwardIndicator != null) ui.fastForwardIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The lock observer applyLockState brings the hidden controls back.
     */
    private void unlockPlayer(View v) {
        prefsViewModel.setIsLocked(false);
    }

    /**
     * Steps through six fixed speeds and wraps after 2.0x. A null speed counts as 1.0, and a speed
     * not in the list restarts at 0.5x. Example: 1.25 goes to 1.5, and 2.0 goes to 0.5.
     */
    private void cyclePlaybackSpeed(View v) {
        Float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        Float currentSpeed = prefsViewModel.getPlaybackSpeed().getValue();
        if (currentSpeed == null) currentSpeed = 1.0f;

        int nextIndex = 0;
        for (int i = 0; i < speeds.length; i++) {
            if (speeds[i].equals(currentSpeed)) {
                nextIndex = (i + 1) % speeds.length;
                break;
            }
        }
        prefsViewModel.setPlaybackSpeed(speeds[nextIndex]);
    }

    /**
     * Clamps to the duration when it is known. When the duration is C.TIME_UNSET, no clamp
     * applies.
     */
    private void seekForward(View v) {
        if (playerController == null || playerController.getPlayer() == null) return;
        long currentPosition = playerController.getPlayer().getCurrentPosition();
        long duration = playerController.getPlayer().getDuration();
        long newPosition = currentPosition + SEEK_TIME_MS;
        if (duration != C.TIME_UNSET && newPosition > duration) {
            newPosition = duration;
        }
        playerController.seekTo(newPosition);
    }

    /**
     * Never seeks below 0: at 4 s the target of -6 s becomes 0.
     */
    private void seekBackward(View v) {
        if (playerController == null || playerController.getPlayer() == null) return;
        long currentPosition = playerController.getPlayer().getCurrentPosition();
        long newPosition = currentPosition - SEEK_TIME_MS;
        playerController.seekTo(Math.max(0, newPosition));
    }

    /**
     * Cycles fit, fill, zoom, then back to fit. A null or unknown mode goes to fit, index 0.
     */
    private void cycleAspectRatio(View v) {
        String[] modes = {"key_aspect_fit", "key_aspect_fill", "key_aspect_zoom"};
        String currentMode = prefsViewModel.getAspectRatio().getValue();
        int nextIndex = 0;

        for (int i = 0; i < modes.length; i++) {
            if (modes[i].equals(currentMode)) {
                nextIndex = (i + 1) % modes.length;
                break;
            }
        }

        prefsViewModel.setAspectRatio(modes[nextIndex]);
    }

    private void lockPlayer(View v) {
        prefsViewModel.setIsLocked(true);
    }

    private void handleFavoriteClick(View v) {
        toggleFavoriteChannel();
    }

    private void handleCastClick(View v) {
        triggerCastToTv();
    }

    /**
     * Live items open the live TV panel, and series open the episode panel for the ItemId and
     * Season extras. Movies and lazy drama items have none. The first argument is 1 in fullscreen
     * and 2 otherwise, and the back-stack entry lets Back close the panel.
     */
    private void openPlaylistPanel(View v) {
        if (isLive) {
            openLiveTvPlaylistFragment();
        } else if (!isMovie && !isLazyDramaVod) {
            Intent intent = getIntent();
            PlayerPlaylistFragment fragment = PlayerPlaylistFragment.newInstance(
                    ui.isFullscreen() ? 1 : 2,
                    intent.getStringExtra("ItemId"),
                    intent.getStringExtra("Season")
            );
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.replace(R.id.menu_container, fragment, "playlist_side_menu");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * After the controls fade in on TV, D-pad focus goes to play/pause.
     */
    private void focusTvPlayPauseButton() {
        if (isTv && ui.tvBtnPlayPause != null) {
            ui.tvBtnPlayPause.requestFocus();
        }
    }

    private void hideControls() {
        ui.playerControls.setVisibility(View.GONE);
    }

    /**
     * Fades the custom controls over 250 ms in step with Media3's controller. GONE is set only
     * when the fade-out ends, so the fade stays visible.
     */
    private void applyControllerVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            ui.playerControls.setAlpha(0f);
            ui.playerControls.setVisibility(View.VISIBLE);
            ui.playerControls.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .withEndAction(() -> focusTvPlayPauseButton())
                    .start();
        } else {
            ui.playerControls.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction(() -> hideControls())
                    .start();
        }
    }

    private void togglePlayPauseClick(View v) {
        playerController.togglePlayPause();
    }

    /**
     * Goes through onBackPressed, so the fullscreen and TV rules there apply to this button too.
     */
    private void handleBackClick(View v) {
        onBackPressed();
    }

    private void handleFullscreenClick(View v) {
        ui.toggleFullscreen();
    }

    /**
     * Popping inclusively from null removes every back-stack entry, closing all open side panels
     * before the PiP window appears.
     */
    private void handlePipClick(View v) {
        FragmentManager fm = getSupportFragmentManager();
        // Pop the fragment back stack before entering PiP
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        enterPiPMode();
    }

    /**
     * TV forward button: next channel when live, otherwise a 10 s seek forward.
     */
    private void handleForwardClick(View v) {
        if (isLive) {
            playNextChannel();
        } else {
            seekForward(v);
        }
    }

    /**
     * TV rewind button: previous channel when live, otherwise a 10 s seek back.
     */
    private void handleRewindOrPrevious(View v) {
        if (isLive) {
            playPreviousChannel();
        } else {
            seekBackward(v);
        }
    }

    private void handleNextChannelClick(View v) {
        playNextChannel();
    }

    private void handlePreviousChannelClick(View v) {
        playPreviousChannel();
    }

    /**
     * Fills prefsViewModel's quality list and active index from the tracks playing now, before the
     * panel is created.
     */
    private void openPreferencesPanel(View v) {
        prepareQualityData();
        PlayerPreferencesFragment fragment = PlayerPreferencesFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        ft.replace(R.id.menu_container, fragment, "pref_side_menu");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Rebuilds the audio track list and active index from the current tracks before the panel
     * opens.
     */
    private void openSubtitlesPanel(View v) {
        prepareAudioAndSubtitleData();
        PlayerSubtitleFragment fragment = PlayerSubtitleFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        ft.replace(R.id.menu_container, fragment, "sub_side_menu");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void handlePlayPauseTv(View v) {
        playerController.togglePlayPause();
    }

    /**
     * TV CC button; same steps as openSubtitlesPanel.
     */
    private void openSubtitleSideMenu(View v) {
        prepareAudioAndSubtitleData();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        ft.replace(R.id.menu_container, PlayerSubtitleFragment.newInstance(), "sub_side_menu");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * TV settings button; same steps as openPreferencesPanel.
     */
    private void openSettingsPanel(View v) {
        prepareQualityData();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        ft.replace(R.id.menu_container, PlayerPreferencesFragment.newInstance(), "pref_side_menu");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void handleFavoriteTv(View v) {
        toggleFavoriteChannel();
    }

    /**
     * TV playlist button; same rules as openPlaylistPanel.
     */
    private void openPlaylist(View v) {
        if (isLive) {
            openLiveTvPlaylistFragment();
            return;
        }
        if (isMovie || isLazyDramaVod) return;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.menu_container, PlayerPlaylistFragment.newInstance(
                ui.isFullscreen() ? 1 : 2,
                getIntent().getStringExtra("ItemId"),
                getIntent().getStringExtra("Season")
        ), "playlist_side_menu");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Delegates to the phone next-episode button, so both share the enabled state and click target
     * that updateNextEpisodeButton sets.
     */
    private void clickNextEpisodeButton(View v) {
        if (ui.nextEpisodeButton != null && ui.nextEpisodeButton.isEnabled()) {
            ui.nextEpisodeButton.performClick();
        }
    }

    // ============================================
    // VIEWMODEL OBSERVERS
    // ============================================

    private void applyTrackSelection(Object p) {
        // Shared observer for quality and subtitle-enabled changes. It ignores the emitted value
        // and re-reads quality, the enabled flag and the selected language, so the controller
        // always gets the full current combination.
        if (playerController != null) {
            String quality = prefsViewModel.getQuality().getValue();
            boolean subEnabled = Boolean.TRUE.equals(subtitleViewModel.getSubtitlesEnabled().getValue());
            String subLang = subtitleViewModel.getSelectedLanguage().getValue();
            playerController.applyTrackSelection(quality, subEnabled, subLang);
        }
    }

    /**
     * Locking hides the top bar, times, play button, time bar, bottom actions and rotate button,
     * and shows only the unlock button. Unlocking shows the bottom actions only in fullscreen and
     * the rotate button only outside it. The value is unboxed, so the LiveData must not emit null.
     */
    private void applyLockState(Boolean isLocked) {
        boolean lock = isLocked;
        int visibility = lock ? View.GONE : View.VISIBLE;

        if (ui.topControls != null) ui.topControls.setVisibility(visibility);
        if (ui.timeContainer != null) ui.timeContainer.setVisibility(visibility);
        if (ui.playPauseButton != null) ui.playPauseButton.setVisibility(visibility);
        if (timeBar != null) timeBar.setVisibility(visibility);

        if (ui.bottomActionButtons != null) {
            if (lock) {
                ui.bottomActionButtons.setVisibility(View.GONE);
            } else if (ui.isFullscreen()) {
                ui.bottomActionButtons.setVisibility(View.VISIBLE);
            } else {
                ui.bottomActionButtons.setVisibility(View.GONE);
            }
        }

        if (ui.rotateButton != null) {
            if (lock) {
                ui.rotateButton.setVisibility(View.GONE);
            } else {
                ui.rotateButton.setVisibility(ui.isFullscreen() ? View.GONE : View.VISIBLE);
            }
        }

        if (ui.btn_unlock != null) ui.btn_unlock.setVisibility(lock ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the speed and labels it: exactly 1.0 shows the speed_normal string, and any other
     * speed shows "<speed>x", so 1.5 becomes "1.5x".
     */
    private void applySpeedLabel(Float speed) {
        if (speed != null) {
            if (playerController != null) {
                playerController.setPlaybackSpeed(speed);
            }

            if (ui.textview_speed != null) {
                String label = (speed == 1.0f) ? getString(R.string.speed_normal) : speed + "x";
                ui.textview_speed.setText(label);
            }
        }
    }

    /**
     * Codes that start with "not_found_" report a language that could not be found; the
     * 10-character prefix is removed before the name lookup. Example: "not_found_fr" looks up "fr"
     * and falls back to "FR" when no name is known. Null or empty codes show nothing.
     */
    private void showSubtitleNotice(String code) {
        if (code != null && !code.isEmpty()) {
            String msg;
            if (code.startsWith("not_found_")) {
                String langName = LanguagesUtil.getLanguageNameFromCode(this, code.substring(10));
                msg = getString(R.string.subtitle_not_found, langName != null ? langName : code.substring(10).toUpperCase());
            } else {
                String langName = LanguagesUtil.getLanguageNameFromCode(this, code);
                msg = getString(R.string.subtitle_activated, langName != null ? langName : code.toUpperCase());
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The selection is a display name. Every available subtitle whose originalDisplayName equals
     * it is passed to the controller in one call, so several sources for one language load
     * together. With no match the current subtitles are left as they are.
     */
    private void loadSelectedSubtitle(String displayName) {
        if (playerController == null || displayName == null) return;
        ArrayList<SubtitleInfo> matchedTracks = new ArrayList<>();
        List<SubtitleInfo> subtitles = subtitleViewModel.getAvailableSubtitles().getValue();
        if (subtitles != null) {
            for (SubtitleInfo s : subtitles) {
                if (displayName.equals(s.originalDisplayName)) {
                    matchedTracks.add(s);
                }
            }
        }
        if (!matchedTracks.isEmpty()) {
            playerController.loadManualSubtitles(matchedTracks);
        }
    }

    /**
     * Index 0 is the auto entry and clears audio overrides. Index n of 1 or more picks the n-th
     * audio track counted across all audio groups in order, as prepareAudioAndSubtitleData
     * numbered them. Example: groups of 2 and 3 tracks with index 4 select the second group's
     * track 1. Out-of-range indices, a reselected name, and the case where
     * isCurrentServerMovieBox() is true stop early.
     */
    private void applyAudioTrackIndex(Integer index) {
        if (index == null) return;

        List<String> tracks = subtitleViewModel.getAvailableAudioTracks().getValue();
        if (tracks == null || tracks.isEmpty() || index >= tracks.size()) return;

        String selectedTrack = tracks.get(index);
        String currentTrack = prefsViewModel.getAudioTrack().getValue();
        if (selectedTrack.equals(currentTrack)) {
            return;
        }
        prefsViewModel.setAudioTrack(selectedTrack);

        if (serverHelper != null && serverHelper.isCurrentServerMovieBox()) {
            return;
        }

        if (playerController != null && playerController.getPlayer() != null) {
            if (index == 0) {
                TrackSelectionParameters.Builder builder = playerController.getPlayer().getTrackSelectionParameters().buildUpon();
                builder.clearOverridesOfType(1);
                playerController.getPlayer().setTrackSelectionParameters(builder.build());
                return;
            }
            ListIterator<Tracks.Group> it = playerController.getPlayer().getCurrentTracks().getGroups().listIterator(0);
            int currentTrackCount = 1;

            while (it.hasNext()) {
                Tracks.Group group = it.next();
                // Type 1 is C.TRACK_TYPE_AUDIO.
                if (group.getMediaTrackGroup().type == 1) {
                    for (int i = 0; i < group.length; i++) {
                        if (currentTrackCount == index) {
                            TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), i);
                            TrackSelectionParameters.Builder builder = playerController.getPlayer().getTrackSelectionParameters().buildUpon();
                            builder.setOverrideForType(override);
                            playerController.getPlayer().setTrackSelectionParameters(builder.build());
                            return;
                        }
                        currentTrackCount++;
                    }
                }
            }
        }
    }

    private void applySubtitleOffset(Long s) {
        if (playerController != null) {
            playerController.applySubtitleOffset(s);
        }
    }

    /**
     * Turns the panel's index into a quality name and stores it only when it changed. The quality
     * LiveData then reaches applyTrackSelection, which applies it.
     */
    private void applyQualityIndex(Integer index) {
        if (index == null) return;

        List<String> qualities = prefsViewModel.getAvailableQualities().getValue();
        if (qualities == null || qualities.isEmpty() || index >= qualities.size()) return;

        String selectedQuality = qualities.get(index);
        String currentQuality = prefsViewModel.getQuality().getValue();

        if (selectedQuality.equals(currentQuality)) {
            return;
        }

        prefsViewModel.setQuality(selectedQuality);

        if (serverHelper != null) {
            serverHelper.isCurrentServerMovieBox();
        }
    }

    private void applyPlaybackSpeed(Float s) {
        if (s != null && playerController != null) {
            playerController.setPlaybackSpeed(s);
        }
    }

    /**
     * A null value counts as not saved. The phone and TV bookmark icons follow the same flag.
     */
    private void applyBookmarkState(Boolean isSaved) {
        if (ui.btn_save != null) {
            if (isSaved != null && isSaved) {
                ui.btn_save_icon.setImageResource(R.drawable.ic_remove_bookmark);
            } else {
                ui.btn_save_icon.setImageResource(R.drawable.ic_add_bookmark);
            }
        }
        if (ui.tvBtnSave != null) {
            if (isSaved != null && isSaved) {
                ui.tvBtnSave.setImageResource(R.drawable.ic_remove_bookmark);
            } else {
                ui.tvBtnSave.setImageResource(R.drawable.ic_add_bookmark);
            }
        }
    }

    /**
     * A mode that matches none of the cases falls to FIT, the same as "key_aspect_fit".
     */
    private void applyAspectRatio(String mode) {
        if (mode != null && ui.playerView != null) {
            switch (mode) {
                case "key_aspect_fill":
                    ui.playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case "key_aspect_zoom":
                    ui.playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
                case "key_aspect_fit":
                default:
                    ui.playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    break;
            }
        }
    }

    /**
     * Once movie details arrive, the title, w500 backdrop, IMDb id and four-character year go to
     * the server helper, with notifyVodInfoLoaded called after all three updates. The Year extra
     * is written only when the date has at least four characters, so "2019-05-01" gives "2019".
     */
    private void applyMovieDetails(Movie movie) {
        if (movie == null || movie.getTitle() == null) return;

        baseShowTitle = movie.getTitle();
        // Empty rather than null when there is no backdrop; saveWatchProgress treats both as
        // missing.
        fetchedPosterUrl = movie.getBackdropPath() != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + movie.getBackdropPath() : "";
        fetchedImdbId = movie.getImdbId();

        String releaseYear = (movie.getReleaseDate() != null && movie.getReleaseDate().length() >= 4) ? movie.getReleaseDate().substring(0, 4) : null;
        if (releaseYear != null) getIntent().putExtra("Year", releaseYear);

        serverHelper.updateYear(releaseYear);
        serverHelper.updateTitle(baseShowTitle);
        serverHelper.updateImdbId(fetchedImdbId);
        serverHelper.notifyVodInfoLoaded();

        updateMediaTitlesAndDescription();
        ui.hideLoading();
    }

    /**
     * Show variant. It uses the poster instead of the backdrop and the first air date for the
     * year. The IMDb id comes from the external ids when present, otherwise the earlier
     * fetchedImdbId is kept.
     */
    private void applyTvShowDetails(TvShow show) {
        if (show == null || show.getName() == null) return;

        baseShowTitle = show.getName();
        fetchedPosterUrl = show.getPosterPath() != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + show.getPosterPath() : "";

        if (show.getExternalIds() != null) fetchedImdbId = show.getExternalIds().imdbId;
        String releaseYear = (show.getFirstAirDate() != null && show.getFirstAirDate().length() >= 4) ? show.getFirstAirDate().substring(0, 4) : null;
        if (releaseYear != null) getIntent().putExtra("Year", releaseYear);

        serverHelper.updateYear(releaseYear);
        serverHelper.updateTitle(baseShowTitle);
        serverHelper.updateImdbId(fetchedImdbId);
        serverHelper.notifyVodInfoLoaded();

        updateMediaTitlesAndDescription();
        ui.hideLoading();

    }

    /**
     * Season details affect only the next-episode button here.
     */
    private void applySeasonDetails(SeasonDetails seasonDetails) {
        updateNextEpisodeButton();
    }

    /**
     * A long press moves the offset by half a second instead of one. Returning true consumes the
     * long click, so the normal click does not fire as well.
     */
    public boolean adjustOffsetBackwardLong(View v) {
        subtitleViewModel.adjustOffset(-500L);
        return true;
    }

    public boolean adjustOffsetForwardLong(View v) {
        subtitleViewModel.adjustOffset(500L);
        return true;
    }

    /**
     * Takes the URL of the first subtitle whose display name equals the selected language and asks
     * the view model to resync it around the current position. A dialog that cannot be cancelled
     * stays up until PlayerSubtitleSyncCallback, which receives it, acts. With no matching URL
     * nothing happens.
     */
    private void fixSubtitle(View v) {
        String selectedLang = subtitleViewModel.getSelectedLanguage().getValue();
        String selectedUrl = null;
        List<SubtitleInfo> subtitles = subtitleViewModel.getAvailableSubtitles().getValue();

        if (subtitles != null && selectedLang != null) {
            for (SubtitleInfo s : subtitles) {
                if (selectedLang.equals(s.originalDisplayName)) {
                    selectedUrl = s.url;
                    break;
                }
            }
        }

        if (selectedUrl == null) {
            return;
        }

        long currentPos = getCurrentPosition();
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        dialogBuilder.setTitle(R.string.fixing);
        dialogBuilder.setMessage(getString(R.string.fixing));
        dialogBuilder.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = dialogBuilder.show();

        Handler handler = new Handler(Looper.getMainLooper());
        subtitleViewModel.fixCurrentSubtitle(this, selectedUrl, currentPos, new PlayerSubtitleSyncCallback(this, handler, dialog));
    }

    /**
     * Removing the inflated views lets showFloatingSyncControls inflate a fresh copy next time.
     * Focus returns to the player for D-pad use.
     */
    void closeSyncOverlay(FrameLayout overlay, View v) {
        overlay.setVisibility(View.GONE);
        overlay.removeAllViews();

        if (ui != null && ui.playerView != null) {
            ui.playerView.requestFocus();
        }
    }

    /**
     * Manual offset steps are one second on a tap, in either direction.
     */
    private void adjustOffsetBackward(View v) {
        subtitleViewModel.adjustOffset(-1000L);
    }

    private void adjustOffsetForward(View v) {
        subtitleViewModel.adjustOffset(1000L);
    }

    private void resetSyncOffset(View v) {
        subtitleViewModel.resetSync();
        Toast.makeText(this, R.string.sync_reset, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used both by the container's click listener and by the touch listener's ACTION_UP while
     * isMiniPlayer is true; it pops one back-stack entry.
     */
    private void closeMiniPlayer(View v) {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Main-thread end of a favorite toggle: the flag, the toast and the icon update together.
     */
    private void applyFavoriteToggle(boolean isSaved, int toastMsgId) {
        isChannelSaved = isSaved;
        Toast.makeText(this, toastMsgId, Toast.LENGTH_SHORT).show();
        updateFavoriteUi();
    }

    /**
     * Worker-thread read-modify-write of the favorites JSON keyed by MediaTitle. An existing key
     * is removed; otherwise an entry with name, logo, id, category and master URL is added, with
     * missing logo, category and URL stored as empty strings. An unreadable file starts from an
     * empty map, and the whole map is written back before the UI update is posted.
     */
    private void toggleFavoriteWatchlist() {
        String favoritesJson = ExternalWatchlistHelper.loadWatchlist(this, "reezn_favorites.json", "{}");
        Type mapType = new TypeToken<HashMap<String, Map<String, Object>>>() {
        }.getType();
        Map<String, Map<String, Object>> favoritesMap = new Gson().fromJson(favoritesJson, mapType);

        // 🟢 التأكد إذا كان الملف أصلاً فاضي أو تالف
        if (favoritesMap == null) {
            favoritesMap = new HashMap<>();
        }

        boolean isNowSaved;
        int toastMsgId;

        if (favoritesMap.containsKey(MediaTitle)) {
            // حذف
            favoritesMap.remove(MediaTitle);
            isNowSaved = false;
            toastMsgId = R.string.toast_removed_from_favorites;
        } else {
            // إضافة
            Map<String, Object> channelData = new HashMap<>();
            channelData.put("channelName", MediaTitle);
            // 🟢 تأمين أوبجكت أندرويد للقنوات المباشرة لمنع الـ Null
            channelData.put("channelLogo", channelLogo != null ? channelLogo : "");
            channelData.put("channelId", channelId);
            channelData.put("categoryName", channelCategory != null ? channelCategory : "");
            channelData.put("masterUrl", masterUrl != null ? masterUrl : "");

            favoritesMap.put(MediaTitle, channelData);
            isNowSaved = true;
            toastMsgId = R.string.toast_saved_to_favorites;
        }

        ExternalWatchlistHelper.saveWatchlist(this, "reezn_favorites.json", new Gson().toJson(favoritesMap));
        mainHandler.post(() -> applyFavoriteToggle(isNowSaved, toastMsgId));
    }

    void playEpisodeFromButton(Episode episode, View v) {
        playNewEpisode(episode);
    }

    private void playFallbackNextEpisode(View v) {
        playNextEpisodeFallback();
    }

    /**
     * Shows the loading animation and installs an empty adapter at once, then
     * EmbeddedPlaylistCallback, given the same filter tag, receives the loaded data. Channel taps
     * go through loadEmbeddedChannel.
     */
    private void loadEmbeddedPlaylistData(String filterTag) {
        if (ui.lottie_playlist_loading != null) {
            ui.lottie_playlist_loading.setVisibility(View.VISIBLE);
        }

        embeddedLiveTvAdapter = new LiveTvAdapter(
                this, new ArrayList<>(), masterUrl, channelCategory, MediaTitle, true, filterTag, channelCategory,
                selectedChannel -> loadEmbeddedChannel(selectedChannel)
        );

        ui.recyclerview_channels.setAdapter(embeddedLiveTvAdapter);

        PlaylistManager.getInstance().loadData(this, new EmbeddedPlaylistCallback(this, filterTag));
    }

    /**
     * Casts the current stream: HLS content type and stream type 2 for live, MP4 and type 1
     * otherwise, with the title and logo as metadata. It needs a session, a remote client and a
     * known currentMediaUrl, and otherwise returns quietly.
     */
    private void loadRemoteMedia() {
        if (castSession == null || currentMediaUrl == null) return;
        RemoteMediaClient client = castSession.getRemoteMediaClient();
        if (client == null) return;

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, MediaTitle != null ? MediaTitle : "");
        if (channelLogo != null && !channelLogo.isEmpty())
            metadata.addImage(new WebImage(Uri.parse(channelLogo), 0, 0));

        String contentType = isLive ? "application/x-mpegURL" : "video/mp4";
        // 2 = live stream, 1 = buffered stream
        int streamType = isLive ? 2 : 1;
        if (streamType < -1 || streamType > 2) {
            throw new IllegalArgumentException("invalid stream type");
        }
        MediaInfo mediaInfo = new MediaInfo.Builder(currentMediaUrl).setStreamType(streamType).setContentType(contentType)
                .setMetadata(metadata).build();

        // The position is read before local playback pauses, so the cast device starts where the
        // phone was.
        long currentPosition = getCurrentPosition();
        if (playerController != null && playerController.getPlayer() != null) {
            playerController.getPlayer().pause();
        }

        MediaLoadRequestData options = new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(Boolean.TRUE)
                .setCurrentTime(currentPosition).setPlaybackRate(1.0).build();

        // Load the media on the remote client
        Preconditions.checkMainThread("Must be called from the main thread.");
        client.load(options);
    }

    /**
     * Reads the live context from the intent, where setChannelsUrl may have set MasterUrl;
     * FilterTag defaults to the category. The tag check stops a second panel from stacking on an
     * open one, and onBackPressed on TV uses the same tag to choose between opening the panel and
     * exiting.
     */
    final void openLiveTvPlaylistFragment() {
        Intent intent = getIntent();
        String currentMasterUrl = intent.getStringExtra("MasterUrl");
        String categoryName = intent.getStringExtra("CategoryName");
        String filterTag = intent.getStringExtra("FilterTag");

        if (filterTag == null) filterTag = categoryName;

        if (getSupportFragmentManager().findFragmentByTag("livetv_side_menu") == null) {
            PlayerLiveTvFragment fragment = PlayerLiveTvFragment.newInstance(
                    ui.isFullscreen() ? 1 : 2,
                    currentMasterUrl,
                    categoryName,
                    filterTag
            );

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.replace(R.id.menu_container, fragment, "livetv_side_menu");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Used when no season list is loaded. Progress is saved before currentEpisode changes, so it
     * is recorded under the episode that was playing, and "7" then becomes "8". A non-numeric
     * episode fails the parse before anything changes, making this a no-op. The saved position of
     * the new episode is looked up on a worker thread.
     */
    private void playNextEpisodeFallback() {
        try {
            int nextEp = Integer.parseInt(currentEpisode) + 1;
            saveWatchProgress();
            currentEpisode = String.valueOf(nextEp);
            fetchedEpisodeStillUrl = "";
            updateMediaTitlesAndDescription();
            String itemId = getIntent().getStringExtra("ItemId");
            new Thread(() -> {
                resolveWatchedFallback(itemId);
            }).start();
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * When isCurrentServerMovieBox() is true and HDboxExtractor has dubs, the list holds the dub
     * names, marked dubbed or subtitled by substring, with indices matching the dub list.
     * Otherwise entry 0 is auto and entries 1 to n are the audio tracks of all groups. The active
     * index is the entry equal to the stored track name.
     */
    private void prepareAudioAndSubtitleData() {
        ArrayList<String> tracks = new ArrayList<>();
        String currentAudioTrack = prefsViewModel.getAudioTrack().getValue();
        if (currentAudioTrack == null) currentAudioTrack = getString(R.string.quality_auto);
        int activeIndex = 0;

        // --- التحقق من وجود صوت خارجي (Dub) ---
        if (serverHelper != null && serverHelper.isCurrentServerMovieBox() && !HDboxExtractor.availableDubs.isEmpty()) {
            for (int i = 0; i < HDboxExtractor.availableDubs.size(); i++) {
                String dubName = HDboxExtractor.availableDubs.get(i).name;
                String nameLower = dubName.toLowerCase(Locale.ROOT);

                // Label dubbed and subtitled variants
                if (nameLower.contains("dub")) {
                    dubName = dubName + " (" + getString(R.string.dubbed_content) + ")";
                } else if (nameLower.contains("sub")) {
                    dubName = dubName + " (" + getString(R.string.subtitled_content) + ")";
                }

                tracks.add(dubName);
                if (dubName.equals(currentAudioTrack)) activeIndex = i;
            }
        }
        // --- الحالة الافتراضية ---
        else if (playerController != null && playerController.getPlayer() != null) {
            tracks.add(getString(R.string.quality_auto));
            ListIterator<Tracks.Group> it = playerController.getPlayer().getCurrentTracks().getGroups().listIterator(0);
            int currentTrackCount = 1;

            while (it.hasNext()) {
                Tracks.Group group = it.next();
                if (group.getMediaTrackGroup().type == 1) {
                    for (int i = 0; i < group.length; i++) {
                        Format format = group.getTrackFormat(i);
                        // A default name uses the list position, so the first audio track after
                        // auto is "Track 1". A known language name replaces it, and a label
                        // overrides both. Example: label "Main" with 6 channels gives "Main
                        // (6ch)".
                        String trackName = "Track " + tracks.size();
                        if (format.language != null) {
                            String langName = LanguagesUtil.getLanguageNameFromCode(this, format.language);
                            trackName = langName != null ? langName : trackName;
                        }
                        if (format.label != null) trackName = format.label;
                        if (format.channelCount > 0) trackName += " (" + format.channelCount + "ch)";
                        tracks.add(trackName);
                        // currentTrackCount equals the list index because entry 0 is auto.
                        if (trackName.equals(currentAudioTrack)) activeIndex = currentTrackCount;
                        currentTrackCount++;
                    }
                }
            }
        }

        if (tracks.isEmpty()) tracks.add(getString(R.string.quality_auto));
        subtitleViewModel.setAvailableAudioTracks(tracks);

        // Sets the index only when it differs, so an equal value does not reach
        // applyAudioTrackIndex again.
        if (subtitleViewModel.getSelectedAudioTrackIndex().getValue() == null || subtitleViewModel.getSelectedAudioTrackIndex().getValue() != activeIndex) {
            subtitleViewModel.setSelectedAudioTrackIndex(activeIndex);
        }
    }

    /**
     * Same pattern for video. With isCurrentServerMovieBox() and a non-empty
     * HDboxExtractor.availableQualities, the server's resolutions are listed. Otherwise the list
     * is auto plus one friendly name per distinct label across all video groups (type 2,
     * C.TRACK_TYPE_VIDEO). Example: two 720p tracks with the same bitrate give one entry.
     */
    private void prepareQualityData() {
        ArrayList<String> qualityNames = new ArrayList<>();
        String currentQualityName = prefsViewModel.getQuality().getValue();
        if (currentQualityName == null) currentQualityName = getString(R.string.quality_auto);
        int activeIndex = 0;

        // --- التحقق من وجود جودة خارجية (MovieBox) ---
        if (serverHelper != null && serverHelper.isCurrentServerMovieBox() && !HDboxExtractor.availableQualities.isEmpty()) {
            for (int i = 0; i < HDboxExtractor.availableQualities.size(); i++) {
                qualityNames.add(HDboxExtractor.availableQualities.get(i).resolution);
                if (HDboxExtractor.availableQualities.get(i).resolution.equals(currentQualityName)) {
                    activeIndex = i;
                }
            }
        }
        // --- الحالة الافتراضية ---
        else if (playerController != null && playerController.getPlayer() != null) {
            qualityNames.add(getString(R.string.quality_auto));
            ListIterator<Tracks.Group> it = playerController.getPlayer().getCurrentTracks().getGroups().listIterator(0);
            int currentQuality = 1;

            while (it.hasNext()) {
                Tracks.Group group = it.next();
                if (group.getMediaTrackGroup().type == 2) {
                    for (int i = 0; i < group.length; i++) {
                        Format format = group.getTrackFormat(i);
                        String qName = getFriendlyQualityName(this, format);
                        if (!qualityNames.contains(qName)) {
                            qualityNames.add(qName);
                            // Only new names advance currentQuality, so it stays equal to the
                            // entry's position in the list.
                            if (qName.equals(currentQualityName)) activeIndex = currentQuality;
                            currentQuality++;
                        }
                    }
                }
            }
        }

        // Both paths can yield nothing, for example before a player exists, so a lone auto entry
        // keeps the list non-empty.
        if (qualityNames.isEmpty()) qualityNames.add(getString(R.string.quality_auto));
        prefsViewModel.setAvailableQualities(qualityNames);

        if (prefsViewModel.getSelectedQualityIndex().getValue() == null || prefsViewModel.getSelectedQualityIndex().getValue() != activeIndex) {
            prefsViewModel.setSelectedQualityIndex(activeIndex);
        }
    }

    /**
     * Live launches without stream URLs show a loading state and load the channel data.
     * LiveStartPlaylistCallback continues from there.
     */
    private void proceedWithLiveInitialization(Intent intent) {
        ui.showLoading(true);
        ui.setLoadingStateText(getString(R.string.updating_playlist));
        PlaylistManager.getInstance().loadData(this, new LiveStartPlaylistCallback(this));
    }

    /**
     * Skips live, ReadyVod, items with neither an ItemId nor an id extra, unknown or non-positive
     * durations, and positions within 10 s of the last write. Movies and lazy drama save the base
     * title and episodes the "SxEy" MediaTitle. Position, titles, season and episode are copied
     * into locals first, so a switch right after the call, as in playNewEpisode, still records the
     * outgoing episode.
     */
    private void saveWatchProgress() {
        if (playerController == null || playerController.getPlayer() == null || isLive) return;

        Intent intent = getIntent();
        String mediaType = intent.getStringExtra("MediaType");

        if ("ReadyVod".equals(mediaType)) return;

        String finalItemId = intent.getStringExtra("ItemId");
        if (finalItemId == null) finalItemId = intent.getStringExtra("id");
        if (finalItemId == null || finalItemId.isEmpty()) return;

        long duration = playerController.getPlayer().getDuration();
        long currentPosition = playerController.getPlayer().getCurrentPosition();

        if (duration <= 0 || duration == C.TIME_UNSET) return;

        // Example: lastSavedPos 120,000 and position 125,000 differ by 5,000, under 10,000, so
        // nothing is written.
        if (Math.abs(currentPosition - lastSavedPos) < 10000) return;
        lastSavedPos = currentPosition;

        String titleToSave = (isMovie || isLazyDramaVod) ? baseShowTitle : MediaTitle;

        if (titleToSave == null || titleToSave.isEmpty()) titleToSave = "Untitled";

        String posterUrl;
        if (isLazyDramaVod) {
            // لو كارد جاهز، خذ الصورة اللي جالك جاهزة
            posterUrl = intent.getStringExtra("MediaBackdrop");
        } else if (isMovie) {
            posterUrl = fetchedPosterUrl;
        } else {
            posterUrl = fetchedEpisodeStillUrl;
            if (posterUrl == null || posterUrl.isEmpty()) posterUrl = fetchedPosterUrl;
        }
        // The channel logo is the last poster fallback for every mode.
        if (posterUrl == null || posterUrl.isEmpty()) posterUrl = channelLogo;
        final String finalPosterUrl = posterUrl;

        final String itemIdFinal = finalItemId;
        final String titleFinal = titleToSave;
        String imdbTempId = this.fetchedImdbId;
        final String imdbId = imdbTempId;
        final long posFinal = currentPosition, durFinal = duration;
        final String fSeason = this.currentSeason, fEpisode = this.currentEpisode;
        String epIdTemp = intent.getStringExtra("EpisodeId");
        final String finalEpisodeId = epIdTemp;
        String isMovieTemp = (isMovie) ? "movie" : "tv";
        final String typeToSave = isMovieTemp;
        final String fMediaType = mediaType;

        new Thread(() -> {
            SharedPreferences prefs = getSharedPreferences("watched_data", MODE_PRIVATE);
            String json = prefs.getString("watched_data", "[]");

            Type type = new TypeToken<List<Map<String, String>>>() {
            }.getType();
            List<Map<String, String>> list = new Gson().fromJson(json, type);
            if (list == null) list = new ArrayList<>();


            // The old entry for this id is removed and the new one inserted at index 0, so the
            // list stays newest first with one entry per id.
            list.removeIf(item -> isWatchedIdMatch(itemIdFinal, item));

            Map<String, String> entry = new HashMap<>();
            entry.put("id", itemIdFinal);
            entry.put("type", typeToSave);
            entry.put("title", titleFinal);
            entry.put("poster", finalPosterUrl != null ? finalPosterUrl : "");
            entry.put("position", String.valueOf(posFinal));
            entry.put("duration", String.valueOf(durFinal));
            // Season and episode are stored only for series, defaulting to "1"; resolveWatchedData
            // reads them back to resume.
            if (!isMovie && !isLazyDramaVod) {
                entry.put("season", fSeason != null ? fSeason : "1");
                entry.put("episode", fEpisode != null ? fEpisode : "1");
            }
            if (imdbId != null && !imdbId.isEmpty()) {
                entry.put("imdbId", imdbId);
            }
            if (fMediaType != null) {
                entry.put("mediaType", fMediaType);
            }
            if (finalEpisodeId != null && !finalEpisodeId.isEmpty()) {
                entry.put("episodeId", finalEpisodeId);
            }

            list.add(0, entry);
            prefs.edit().putString("watched_data", new Gson().toJson(list)).apply();
        }).start();
    }

    /**
     * Skipped on TV. If CastContext cannot be obtained, castContext stays null and triggerCastToTv
     * only shows a toast. The listener is built here, registered in onResume, and loads the
     * current media whenever a session starts or resumes.
     */
    private void setupCast() {
        if (isTv) return;

        try {
            castContext = CastContext.getSharedInstance(this);
        } catch (Exception e) {
        }

        sessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                castSession = session;
                loadRemoteMedia();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                castSession = session;
                loadRemoteMedia();
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {
                castSession = null;
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }
        };
    }

    /**
     * Needs both recycler views and a masterUrl. "COMBINED" is the filter tag for the embedded
     * lists.
     */
    final void setupEmbeddedLiveTvPlaylist() {
        if (ui.recyclerview_categories == null || ui.recyclerview_channels == null || masterUrl == null)
            return;
        ui.recyclerview_categories.setLayoutManager(new LinearLayoutManager(this));
        ui.recyclerview_categories.setHasFixedSize(true);
        ui.recyclerview_channels.setLayoutManager(new LinearLayoutManager(this));
        ui.recyclerview_channels.setHasFixedSize(true);
        loadEmbeddedPlaylistData("COMBINED");
    }

    /**
     * Wires touch and click handlers, the scrub listener, a Player.Listener for autoplay and ad
     * counting, and finally the LiveData observers. Most views are checked for null.
     * playPauseButton, backButton, rotateButton, pipButton, menuButton and BtnSubtitleSound are
     * used without a check and must exist in the layout.
     */
    private void setupListeners() {
        if (!isTv) {
            gestureDetector = new GestureDetector(this, gestureHelper);

            // The gesture detector sees each event first, then the long-press speed-up logic runs.
            // Returning true consumes the event.
            ui.playerView.setOnTouchListener((v, event) -> {
                if (isMiniPlayer) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        closeMiniPlayer(v);
                    }
                    return true;
                }
                // While locked, returning false leaves the touch unhandled, so gestures and the
                // long-press speed-up are both off.
                if (Boolean.TRUE.equals(prefsViewModel.getIsLocked().getValue())) return false;

                gestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        if (playerController != null && playerController.getPlayer() != null) {
                            Float s = prefsViewModel.getPlaybackSpeed().getValue();
                            originalSpeed = s != null ? s : 1.0f;
                            isFastForwarding = false;

                            fastForwardRunnable = () -> startFastForward();
                            // The speed-up waits the platform long-press timeout, so taps and
                            // quick swipes never start it.
                            longPressHandler.postDelayed(fastForwardRunnable, ViewConfiguration.getLongPressTimeout());
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = Math.abs(event.getX() - touchDownX);
                        float deltaY = Math.abs(event.getY() - touchDownY);
                        // Moving beyond the touch slop turns the press into a drag. The pending
                        // speed-up is cancelled, or an active one is undone.
                        if (deltaX > touchSlop || deltaY > touchSlop) {
                            longPressHandler.removeCallbacks(fastForwardRunnable);
                            if (isFastForwarding) {
                                playerController.setPlaybackSpeed(originalSpeed);
                                isFastForwarding = false;
                                if (ui.fastForwardIndicator != null)
                                    ui.fastForwardIndicator.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lifting or cancelling always removes the pending runnable and restores
                        // the speed captured at touch down.
                        longPressHandler.removeCallbacks(fastForwardRunnable);
                        if (isFastForwarding) {
                            playerController.setPlaybackSpeed(originalSpeed);
                            isFastForwarding = false;
                            if (ui.fastForwardIndicator != null)
                                ui.fastForwardIndicator.setVisibility(View.GONE);
                        }
                        break;
                }
                return true;
            });
        }

        if (ui.btn_unlock != null) ui.btn_unlock.setOnClickListener(v -> unlockPlayer(v));
        if (ui.btn_playback_speed != null)
            ui.btn_playback_speed.setOnClickListener(v -> cyclePlaybackSpeed(v));
        if (ui.btn_forward != null) ui.btn_forward.setOnClickListener(v -> seekForward(v));
        if (ui.btn_rewind != null) ui.btn_rewind.setOnClickListener(v -> seekBackward(v));
        if (ui.btn_aspect_ratio != null)
            ui.btn_aspect_ratio.setOnClickListener(v -> cycleAspectRatio(v));
        if (ui.btn_lock != null) ui.btn_lock.setOnClickListener(v -> lockPlayer(v));
        if (ui.btn_save != null) ui.btn_save.setOnClickListener(v -> handleFavoriteClick(v));
        if (ui.btn_cast != null) ui.btn_cast.setOnClickListener(v -> handleCastClick(v));

        if (ui.imageview_playlist != null && ui.imageview_playlist != null) {
            ui.imageview_playlist.setOnClickListener(v -> openPlaylistPanel(v));
        }

        timeBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                if (ui.currentTime != null) ui.currentTime.setText(formatTime(position));
            }

            // Seeks on every move so the picture follows the thumb. onScrubStop seeks once more to
            // the final position unless the scrub was cancelled.
            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                if (ui.currentTime != null) ui.currentTime.setText(formatTime(position));
                if (playerController != null) playerController.seekTo(position);
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                if (!canceled && playerController != null) playerController.seekTo(position);
            }
        });

        // Media3's controller visibility drives the fade of the custom controls.
        ui.playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> applyControllerVisibility(visibility));

        ui.playPauseButton.setOnClickListener(v -> togglePlayPauseClick(v));
        ui.backButton.setOnClickListener(v -> handleBackClick(v));
        ui.rotateButton.setOnClickListener(v -> handleFullscreenClick(v));
        // The favorite state is looked up here once; playNewChannel repeats the lookup on every
        // channel switch.
        checkFavoriteStatus();
        ui.pipButton.setOnClickListener(v -> handlePipClick(v));

        if (ui.tvBtnForward != null)
            ui.tvBtnForward.setOnClickListener(v -> handleForwardClick(v));
        if (ui.tvBtnRewind != null)
            ui.tvBtnRewind.setOnClickListener(v -> handleRewindOrPrevious(v));

        if (ui.btn_next_channel != null)
            ui.btn_next_channel.setOnClickListener(v -> handleNextChannelClick(v));
        if (ui.btn_prev_channel != null)
            ui.btn_prev_channel.setOnClickListener(v -> handlePreviousChannelClick(v));

        ui.menuButton.setOnClickListener(v -> openPreferencesPanel(v));
        ui.BtnSubtitleSound.setOnClickListener(v -> openSubtitlesPanel(v));

        if (playerController != null && playerController.getPlayer() != null) {
            playerController.getPlayer().addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // At the end of playback, autoplay (on by default) presses the next-episode
                    // button when it is enabled. The same rules as a manual tap then apply,
                    // including the disabled state for items with no next episode.
                    if (state == Player.STATE_ENDED) {
                        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
                        boolean autoplayEnabled = prefs.getBoolean("autoplay", true);

                        if (autoplayEnabled && !isMovie && !isLive) {
                            if (ui.nextEpisodeButton != null && ui.nextEpisodeButton.isEnabled()) {
                                ui.nextEpisodeButton.performClick();
                            }
                        }
                    } else if (state == Player.STATE_READY && isLive && !hasCountedCurrentChannel) {
                        // Example: with the count at 6, the next channel to reach READY makes it
                        // 7, and 7 % 7 == 0 shows the ad. Rebuffering back to READY on the same
                        // channel does not count again.
                        hasCountedCurrentChannel = true;
                        successfulChannelPlays++;

                        // Show an ad on every 7th live channel for non-premium users
                        if (successfulChannelPlays % 7 == 0 && !isUserPremium) {
                            showLiveTvAd();
                        }
                    }
                }
            });
        }

        if (ui.tvBtnPlayPause != null)
            ui.tvBtnPlayPause.setOnClickListener(v -> handlePlayPauseTv(v));
        if (ui.tvBtnCc != null)
            ui.tvBtnCc.setOnClickListener(v -> openSubtitleSideMenu(v));
        if (ui.tvBtnSettings != null)
            ui.tvBtnSettings.setOnClickListener(v -> openSettingsPanel(v));
        if (ui.tvBtnSave != null) ui.tvBtnSave.setOnClickListener(v -> handleFavoriteTv(v));
        if (ui.tvBtnPlaylist != null)
            ui.tvBtnPlaylist.setOnClickListener(v -> openPlaylist(v));

        if (ui.tvBtnNextEpisode != null)
            ui.tvBtnNextEpisode.setOnClickListener(v -> clickNextEpisodeButton(v));

        setupViewModelObservers();
    }

    /**
     * Offline items get no tabs. Shows get two tabs (seasons, similar) and other items one
     * (similar). Swiping is disabled, so pages change only through the tabs.
     */
    private void setupTabsAndViewPager() {
        String mediaType = getIntent().getStringExtra("MediaType");
        if ("offline".equals(mediaType)) {
            return;
        }

        String itemType = getIntent().getStringExtra("ItemType");
        boolean isTvShow = "tv".equals(itemType);

        PlayerPagerAdapter pagerAdapter = new PlayerPagerAdapter(this, isTvShow);
        ui.view_pager.setAdapter(pagerAdapter);
        ui.view_pager.setUserInputEnabled(false);

        new TabLayoutMediator(ui.tab_layout, ui.view_pager, (tab, position) -> {
            if (isTvShow) {
                if (position == 0) tab.setText(getString(R.string.seasons));
                else if (position == 1) tab.setText(getString(R.string.similar_title));
            } else {
                if (position == 0) tab.setText(getString(R.string.similar_title));
            }
        }).attach();
    }

    /**
     * Each LiveData is bound to one apply method. Quality and subtitle-enabled share
     * trackSelectionObserver, and playback speed has two observers, one of which also sets the
     * label. LiveData delivers the current value to each new observer once the activity is
     * started.
     */
    private void setupViewModelObservers() {
        Observer<Object> trackSelectionObserver = p -> applyTrackSelection(p);

        prefsViewModel.getIsLocked().observe(this, l -> applyLockState(l));
        prefsViewModel.getPlaybackSpeed().observe(this, s -> applySpeedLabel(s));
        subtitleViewModel.getToastMessage().observe(this, code -> showSubtitleNotice(code));
        prefsViewModel.getQuality().observe(this, trackSelectionObserver);
        subtitleViewModel.getSubtitlesEnabled().observe(this, trackSelectionObserver);
        subtitleViewModel.getSelectedLanguage().observe(this, displayName -> loadSelectedSubtitle(displayName));
        subtitleViewModel.getSelectedAudioTrackIndex().observe(this, index -> applyAudioTrackIndex(index));
        subtitleViewModel.getSubtitleOffset().observe(this, s -> applySubtitleOffset(s));
        prefsViewModel.getSelectedQualityIndex().observe(this, index -> applyQualityIndex(index));
        prefsViewModel.getPlaybackSpeed().observe(this, s -> applyPlaybackSpeed(s));
        prefsViewModel.getIsChannelSaved().observe(this, f -> applyBookmarkState(f));
        prefsViewModel.getAspectRatio().observe(this, mode -> applyAspectRatio(mode));

        if (vodInfoViewModel != null) {
            vodInfoViewModel.movieDetails.observe(this, movie -> applyMovieDetails(movie));
            vodInfoViewModel.tvShowDetails.observe(this, show -> applyTvShowDetails(show));
        }

        if (seasonsViewModel != null) {
            seasonsViewModel.seasonDetails.observe(this, details -> applySeasonDetails(details));
        }
    }

    /**
     * Activity-scoped, so the panels get the same instances through requireActivity().
     */
    private void setupViewModels() {
        // The aspect ratio is seeded from the saved default before any observer is attached, so
        // the first applyAspectRatio call uses it.
        ViewModelProvider provider = new ViewModelProvider(this);
        prefsViewModel = provider.get(PlayerPreferencesViewModel.class);
        prefsViewModel.setAspectRatio(getSharedPreferences("user_data", MODE_PRIVATE).getString("default_aspect_ratio", PlayerPreferencesViewModel.ASPECT_RATIO_FIT));
        subtitleViewModel = provider.get(PlayerSubtitleViewModel.class);
        vodInfoViewModel = provider.get(VodInfoViewModel.class);
        seasonsViewModel = provider.get(SeasonsViewModel.class);
    }

    /**
     * The ad network comes from the app config, lower-cased, with a fixed network name when the
     * config lacks one; "none" keeps the overlay hidden. Any other value shows the overlay, loads
     * the web ad and starts a 5 s countdown that hides it. Cancelling a running timer first leaves
     * only one countdown.
     */
    private void showLiveTvAd() {
        if (ui.liveAdOverlay == null || ui.liveAdWebView == null || ui.liveAdCountdown == null)
            return;

        AppConfig config = AppConfigManager.getInstance(this).getAppConfig();
        String strategy = "adsterra";
        if (config != null && config.appDetails != null && config.appDetails.activeAdNetwork != null) {
            strategy = config.appDetails.activeAdNetwork.toLowerCase();
        }

        if ("none".equals(strategy)) {
            ui.liveAdOverlay.setVisibility(View.GONE);
            return;
        }

        ui.liveAdOverlay.setVisibility(View.VISIBLE);

        AdsterraHelper.loadMerc(ui.liveAdWebView);

        if (adCountDownTimer != null) adCountDownTimer.cancel();

        adCountDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adds 1 so the label counts down from 5: 4,999 ms left gives 4 + 1 = 5 s.
                int secondsLeft = (int) (millisUntilFinished / 1000) + 1;
                ui.liveAdCountdown.setText(getString(R.string.skipping_ad) + " " + secondsLeft + " s");
            }

            @Override
            public void onFinish() {
                ui.liveAdOverlay.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Pushes the flag into prefsViewModel, whose observer applyBookmarkState updates both bookmark
     * icons.
     */
    private void updateFavoriteUi() {
        if (prefsViewModel != null) {
            prefsViewModel.setIsChannelSaved(isChannelSaved);
        }
    }

    /**
     * Sets MediaTitle, the key used for favorites, channel lookup and history titles, and the
     * visible titles. Movies, live and lazy drama use the base title and hide the description.
     * Series combine title, season and episode: "Show", "2", "5" gives MediaTitle "Show S2E5",
     * while the screen shows "Show" and the formatted details line. The base title also goes to
     * the server helper when known.
     */
    private void updateMediaTitlesAndDescription() {
        String showTitle = baseShowTitle != null ? baseShowTitle : "";

        if (serverHelper != null && baseShowTitle != null) {
            serverHelper.updateTitle(baseShowTitle);
        }

        if (isMovie) {
            MediaTitle = showTitle;
            ui.setTitles(showTitle);
            if (ui.mediaDescription != null) {
                ui.mediaDescription.setText("");
                ui.mediaDescription.setVisibility(View.GONE);
            }
            if (ui.mediaDescriptionLand != null) {
                ui.mediaDescriptionLand.setText("");
                ui.mediaDescriptionLand.setVisibility(View.GONE);
            }

        } else if (isLive || isLazyDramaVod) {
            MediaTitle = showTitle;
            ui.setTitles(showTitle);
            if (ui.mediaDescription != null) ui.mediaDescription.setVisibility(View.GONE);
            if (ui.mediaDescriptionLand != null) ui.mediaDescriptionLand.setVisibility(View.GONE);

        } else {
            if (baseShowTitle == null) {
                MediaTitle = "";
                ui.setTitles("");
            } else {
                MediaTitle = String.format(Locale.US, "%s S%sE%s", baseShowTitle, currentSeason, currentEpisode);
                ui.setTitles(baseShowTitle);
            }

            if (ui.mediaDescription != null) {
                String details = String.format(Locale.US, getString(R.string.show_details), currentSeason, currentEpisode);
                ui.mediaDescription.setText(details);
                ui.mediaDescription.setVisibility(View.VISIBLE);
                if (ui.mediaDescriptionLand != null) {
                    ui.mediaDescriptionLand.setText(details);
                    ui.mediaDescriptionLand.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Has three states. With the season list loaded, the button plays the episode numbered one
     * higher, or stays disabled if there is none (the end of the season). With no list yet, series
     * episodes fall back to a number increment. Movies, live, lazy drama, offline and ready-URL
     * items are disabled, as PlayerUiController hides the button for them. As a side effect it
     * stores the current episode's still URL.
     */
    private void updateNextEpisodeButton() {
        // Returns at once when the layout has no next-episode button.
        if (ui.nextEpisodeButton == null) return;
        String mediaType = getIntent().getStringExtra("MediaType");
        boolean shown = !"offline".equals(mediaType) && !"ReadyVod".equals(mediaType);

        Episode nextEpisode = null;
        boolean listLoaded = false;

        // Example: with currentEpisode "4", a loaded list containing episode 5 makes the button
        // play 5; a list of episodes 1 to 4 only disables it; no list enables the numeric fallback
        // to "5".
        if (seasonsViewModel != null && seasonsViewModel.seasonDetails.getValue() != null) {
            List<Episode> episodes = seasonsViewModel.seasonDetails.getValue().getEpisodes();
            if (episodes != null && !episodes.isEmpty()) {
                listLoaded = true;

                if (currentEpisode != null) {
                    try {
                        int currentEpNum = Integer.parseInt(currentEpisode);
                        // Scans the whole list, so the current episode's still and the next
                        // episode are found in one pass. A gap in the numbering, such as 4 then 6,
                        // leaves no next episode.
                        for (Episode ep : episodes) {
                            if (ep.getEpisodeNumber() == currentEpNum) {
                                fetchedEpisodeStillUrl = ep.getStillPath() != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + ep.getStillPath() : "";
                            }
                            if (ep.getEpisodeNumber() == currentEpNum + 1) {
                                nextEpisode = ep;
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        if (shown && nextEpisode != null) {
            final Episode btnEp = nextEpisode;
            ui.nextEpisodeButton.setAlpha(1.0f);
            ui.nextEpisodeButton.setEnabled(true);
            ui.nextEpisodeButton.setOnClickListener(v -> playEpisodeFromButton(btnEp, v));
        } else if (shown && !listLoaded && currentEpisode != null && !isMovie && !isLive && !isLazyDramaVod) {
            ui.nextEpisodeButton.setAlpha(1.0f);
            ui.nextEpisodeButton.setEnabled(true);
            ui.nextEpisodeButton.setOnClickListener(v -> playFallbackNextEpisode(v));
        } else {
            ui.nextEpisodeButton.setAlpha(0.5f);
            ui.nextEpisodeButton.setEnabled(false);
            ui.nextEpisodeButton.setOnClickListener(null);
        }
    }

    /**
     * Reverses shrinkPlayerView with a 250 ms transition. Constraints go back to the parent: full
     * size in fullscreen, otherwise full width with a 16:9 height and the bottom constraint unset.
     * The mini state's elevation, focus and click handling are removed and Media3's controller is
     * turned back on.
     */
    public void expandPlayerView() {
        if (ui == null || ui.playerContainer == null) return;
        isMiniPlayer = false;

        ViewGroup root = (ViewGroup) ui.playerContainer.getParent();
        Transition transition = new AutoTransition();
        transition.setDuration(250L);
        TransitionManager.beginDelayedTransition(root, transition);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ui.playerContainer.getLayoutParams();
        params.startToStart = 0;
        params.endToEnd = 0;
        params.topToTop = 0;

        if (ui.isFullscreen()) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.dimensionRatio = null;
            params.bottomToBottom = 0;
        } else {

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = 0;
            params.dimensionRatio = "H,16:9";

            params.bottomToBottom = -1; // unset
        }

        params.setMarginEnd(0);
        params.setMarginStart(0);
        params.topMargin = 0;
        params.bottomMargin = 0;

        ui.playerContainer.setLayoutParams(params);
        ui.playerContainer.setElevation(0);
        ui.playerContainer.setFocusable(false);
        ui.playerContainer.setClickable(false);
        ui.playerContainer.setOnClickListener(null);
        ui.playerContainer.requestLayout();

        if (ui.playerView != null) {
            ui.playerView.setUseController(true);
        }
    }

    /**
     * Returns 0 when no player exists, so callers can use it before playback starts.
     */
    public long getCurrentPosition() {
        if (playerController != null && playerController.getPlayer() != null) {
            return playerController.getPlayer().getCurrentPosition();
        }
        return 0;
    }

    public PlayerServerHelper getServerHelper() {
        return serverHelper;
    }

    /**
     * When isCurrentServerMovieBox() is true and dubs exist, the index picks an HDboxExtractor
     * dub. It is encoded into the Title extra as "DUB||subjectId||detailPath" and played through
     * the server helper from the current position, and an index out of range does nothing. Other
     * streams follow the same index rules as applyAudioTrackIndex.
     */
    public void onAudioTrackSelected(int index, String trackName) {
        prefsViewModel.setAudioTrack(trackName);
        subtitleViewModel.setSelectedAudioTrackIndex(index);

        // --- دمج هندسات الـ Dub: إعادة تحميل الفيديو مع الحفاظ على الوقت ---
        if (serverHelper != null && serverHelper.isCurrentServerMovieBox()) {
            if (!HDboxExtractor.availableDubs.isEmpty()) {
                if (index < HDboxExtractor.availableDubs.size()) {
                    HDboxExtractor.DubInfo dub = HDboxExtractor.availableDubs.get(index);

                    // صياغة معرفنا الجديد القادر على إيصال البيانات عبر الـ Intent بأمان
                    String newTitle = "DUB||" + dub.subjectId + "||" + dub.detailPath;
                    if (newTitle.equals(getIntent().getStringExtra("Title"))) return; // إذا اختار نفس الصوت، لا ترهق الشبكة

                    long currentTime = getCurrentPosition();
                    HDboxExtractor.availableQualities.clear(); // تنظيف الجود القديمة

                    getIntent().putExtra("StartPosition", currentTime); // الاحتفاظ بموقع الفيديو
                    getIntent().putExtra("Title", newTitle);            // تمرير بيانات الدوبلاج

                    if (playerController != null) playerController.stopForSwitching();
                    serverHelper.playMovieBoxDub(newTitle);
                }
                return; // يمنع السيرفر من تعديل مسارات المشغل الداخلي الخاطئة
            }
        }

        // للفيديوهات الاعتيادية والمباشرة:
        if (playerController == null || playerController.getPlayer() == null) return;
        // Index 0 is auto: clearing the audio overrides returns selection to the player's
        // defaults.
        if (index == 0) {
            TrackSelectionParameters.Builder builder = playerController.getPlayer().getTrackSelectionParameters().buildUpon();
            builder.clearOverridesOfType(1);
            playerController.getPlayer().setTrackSelectionParameters(builder.build());
            return;
        }

        ListIterator<Tracks.Group> it = playerController.getPlayer().getCurrentTracks().getGroups().listIterator(0);
        int currentTrackCount = 1;

        while (it.hasNext()) {
            Tracks.Group group = it.next();
            if (group.getMediaTrackGroup().type == 1) {
                for (int i = 0; i < group.length; i++) {
                    if (currentTrackCount == index) {
                        TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), i);
                        TrackSelectionParameters.Builder builder = playerController.getPlayer().getTrackSelectionParameters().buildUpon();
                        builder.setOverrideForType(override);
                        playerController.getPlayer().setTrackSelectionParameters(builder.build());
                        return;
                    }
                    currentTrackCount++;
                }
            }
        }
    }

    /**
     * StartFullscreen launches exit directly. Live on TV opens the channel panel first and exits
     * only when it is already open; other TV playback exits. On phones, Back first leaves
     * fullscreen and frees the requested orientation, and only a Back outside fullscreen goes to
     * the default handling.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("StartFullscreen", false)) {
            super.onBackPressed();
            return;
        }
        if (isTv && isLive) {
            if (getSupportFragmentManager().findFragmentByTag("livetv_side_menu") == null) {
                openLiveTvPlaylistFragment();
            } else {
                finish();
            }
        } else if (isTv) {
            finish();
        } else {
            if (ui.isFullscreen()) {
                ui.setFullscreen(false);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else super.onBackPressed();
        }
    }

    /**
     * On phones, fullscreen follows rotation: landscape enters it and portrait leaves it. TV,
     * StartFullscreen launches and PiP keep their current state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isTv) return;
        if (getIntent().getBooleanExtra("StartFullscreen", false)) return;
        if (isInPictureInPictureMode()) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!ui.isFullscreen()) {
                ui.setFullscreen(true);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (ui.isFullscreen()) {
                ui.setFullscreen(false);
            }
        }
        updateEmbeddedUIState();
    }

    /**
     * Order matters: layout first, then bindViews for ui, then the view models, then the
     * controller and helpers that take ui, and only then reading the intent. A live launch without
     * stream URLs starts the channel list load here. Everything else waits for resolveWatchedData,
     * whose post runs applyIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reezn_player);
        isTv = isTvDevice(this);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        customSubtitleTypeface = Typeface.create("sans-serif-medium", Typeface.BOLD);

        bindViews();
        setupViewModels();

        playerController = new PlayerController(this, ui);
        gestureHelper = new PlayerGestureHelper(this, ui);
        gestureHelper.setPlayer(playerController.getPlayer());
        serverHelper = new PlayerServerHelper(this, ui, new PlayerServerEventForwarder(this));
        adHelper = new PlayerAdHelper(this, ui);
        vodInfoHelper = new PlayerVodInfoHelper(this, ui);

        setupCast();
        forceDeleteCacheFiles();

        Intent intent = getIntent();
        readIntentFlags(intent);
        checkInitialOrientation();
        if (isLive) {
            ArrayList<String> urls = intent.getStringArrayListExtra("MediaUrls");
            if (urls == null || urls.isEmpty()) setChannelsUrl(intent);
        }

        long startPos = intent.getLongExtra("StartPosition", 0L);
        String itemId = intent.getStringExtra("ItemId");
        // The history lookup reads preferences and parses JSON, so it runs off the main thread;
        // its results come back only through the posted applyIntent.
        new Thread(() -> resolveWatchedData(startPos, itemId, intent, false, new AtomicReference<>())).start();
    }

    /**
     * Stream type, titles and the episode come from the launching intent.
     */
    private void readIntentFlags(Intent intent) {
        // Runs for the first intent and for every new one. All flags are recomputed, and channel
        // fields are overwritten even with null when the new intent lacks them.
        String mediaType = intent.getStringExtra("MediaType");
        isLive = "LiveHls".equals(mediaType);
        isLazyDramaVod = "LazyDramaVod".equals(mediaType);
        isMovie = "movie".equals(intent.getStringExtra("ItemType"));
        baseShowTitle = intent.getStringExtra("Title");
        currentSeason = intent.getStringExtra("Season");
        currentEpisode = intent.getStringExtra("Episode");
        masterUrl = intent.getStringExtra("MasterUrl");
        channelId = intent.getStringExtra("ChannelId");
        channelLogo = intent.getStringExtra("Logo");
        channelCategory = intent.getStringExtra("CategoryName");
    }

    /**
     * Cancels the ad timer and removes the long-press and main-thread posts queued so far, then
     * releases the helpers and the player.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
        }
        longPressHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);

        if (gestureHelper != null) gestureHelper.cleanup();

        PlayerServerHelper serverHelper = this.serverHelper;
        if (serverHelper != null) serverHelper.cleanup();

        if (playerController != null) playerController.release();

        if (adHelper != null) adHelper.cleanup();
    }

    /**
     * Reuses the running activity for a new item. The intent is replaced, progress saved, the
     * stream stopped and lastSavedPos reset. Flags and the history lookup then run again with
     * isInitializedIntent true, which skips the adult check.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        saveWatchProgress();
        if (playerController != null) playerController.stopForSwitching();
        lastSavedPos = -1;
        readIntentFlags(intent);
        long startPos = intent.getLongExtra("StartPosition", 0L);
        String itemId = intent.getStringExtra("ItemId");
        new Thread(() -> resolveWatchedData(startPos, itemId, intent, true, new AtomicReference<>())).start();
    }

    /**
     * Removes the cast listener. Outside PiP it saves progress, and when the activity is finishing
     * or changing configuration it also pauses the controller. In PiP the save and pause are both
     * skipped.
     */
    @Override
    public void onPause() {
        super.onPause();

        IronSource.onPause(this);
        if (castContext != null && sessionManagerListener != null)
            castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);

        if (!isInPictureInPictureMode()) {
            if (!this.isFinishing() && !isChangingConfigurations())
                saveWatchProgress();
            else if (playerController != null) {
                saveWatchProgress();
                playerController.onPause();
            }
        }

        if (vodInfoHelper != null) {
            vodInfoHelper.onPause();
        }
    }

    /**
     * Leaving PiP while the lifecycle is only CREATED is treated as the window being closed, so
     * the activity finishes. Otherwise the controls come back and the fullscreen state from before
     * PiP is restored.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            ui.playerControls.setVisibility(View.GONE);
        } else {
            if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                finish();
            } else {
                ui.playerControls.setVisibility(View.VISIBLE);
                ui.playerView.setUseController(true);
                ui.setFullscreen(wasFullscreenBeforePip);
            }
        }
    }

    /**
     * Stores the chosen resolution as preferred_moviebox_quality for every server. When
     * isCurrentServerMovieBox() is true, the current server restarts from the current position,
     * and the current subtitle language is set as the preferred language before the reload.
     */
    public void onQualitySelected(int index, String resolution) {
        String currentQuality = prefsViewModel.getQuality().getValue();

        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        prefs.edit().putString("preferred_moviebox_quality", resolution).apply();

        if (serverHelper != null && serverHelper.isCurrentServerMovieBox()) {

            long currentTime = getCurrentPosition();
            getIntent().putExtra("StartPosition", currentTime);

            if (subtitleViewModel != null && subtitleViewModel.getCurrentLanguageCode() != null) {
                subtitleViewModel.setDefaultSubtitleLanguagePreference(subtitleViewModel.getCurrentLanguageCode());
            }

            if (playerController != null) playerController.stopForSwitching();

            serverHelper.switchServer(serverHelper.getCurrentServerName());
            return;
        }
    }

    /**
     * Adds the cast listener and applies the subtitle style again, picking up changes made in
     * settings. After the first resume the controller is shown again on each return.
     */
    @Override
    public void onResume() {
        super.onResume();

        IronSource.onResume(this);
        if (castContext != null && sessionManagerListener != null)
            castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);

        if (ui != null && ui.playerView != null) {
            customizeSubtitleView(ui.playerView.getSubtitleView());

            if (!isInitialResume) {
                ui.playerView.setUseController(true);
                PlayerView playerView = ui.playerView;
                playerView.showController();
            }
        }
        if (isInitialResume) {
            isInitialResume = false;
        }
        if (playerController != null) playerController.onResume();

        if (vodInfoHelper != null) {
            vodInfoHelper.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Always saves progress. The controller pauses in PiP and outside a configuration change; only
     * a configuration change outside PiP keeps it playing.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playerController != null) {
            saveWatchProgress();
            if (isInPictureInPictureMode()) {
                playerController.onPause();
            } else if (!isChangingConfigurations()) {
                playerController.onPause();
            }
        }
    }

    /**
     * Going home while playing on a phone enters PiP. Paused playback, and any playback on TV,
     * just leaves.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!isTv) {
            if (playerController != null && playerController.getPlayer() != null && playerController.getPlayer().isPlaying()) {
                enterPiPMode();
            }
        }
    }

    /**
     * Switches to another channel in place: the intent gets the channel's sources and headers as
     * LiveTvAdapter sends them, the channel is remembered for the next live start, and the server
     * helper plays its first source.
     */
    public void playNewChannel(Channel newChannel) {
        // The category is replaced only when the new channel has one, so next and previous stay on
        // the previous list otherwise. hasCountedCurrentChannel is reset so the channel can count
        // toward the ad cadence, and isSwitchingChannel is released for the next press.
        if (newChannel == null) return;
        ArrayList<String> mediaUrlsList = new ArrayList<>();
        ArrayList<String> mediaLabelsList = new ArrayList<>();
        LiveTvLauncher.addStreams(newChannel, mediaUrlsList, mediaLabelsList);

        Intent intent = getIntent();
        intent.putExtra("MediaType", "LiveHls");
        intent.putExtra("Title", newChannel.getName());
        intent.putExtra("Logo", newChannel.getLogo());
        intent.putStringArrayListExtra("MediaUrls", mediaUrlsList);
        intent.putStringArrayListExtra("MediaLabels", mediaLabelsList);
        intent.putExtra("ChannelId", newChannel.getCustomId());
        if (newChannel.getCategory() != null && !newChannel.getCategory().isEmpty())
            intent.putExtra("CategoryName", newChannel.getCategory());
        intent.putExtra("Referer", newChannel.getReferer());
        intent.putExtra("UserAgent", newChannel.getUserAgent());
        intent.putExtra("ClearKeyId", newChannel.getClearKeyId());
        intent.putExtra("ClearKeyVal", newChannel.getClearKeyVal());

        baseShowTitle = newChannel.getName();
        MediaTitle = newChannel.getName();
        channelId = newChannel.getCustomId();
        channelLogo = newChannel.getLogo();
        channelCategory = intent.getStringExtra("CategoryName");
        hasCountedCurrentChannel = false;
        isSwitchingChannel = false;

        getSharedPreferences("last_live_channel", MODE_PRIVATE).edit().putString("channelId", channelId).apply();

        if (playerController != null) playerController.stopForSwitching();
        serverHelper.initializeFromIntent(intent);
        updateMediaTitlesAndDescription();
        checkFavoriteStatus();
        if (embeddedLiveTvAdapter != null) embeddedLiveTvAdapter.setCurrentChannelName(newChannel.getName());
    }

    /**
     * Saves progress first, so it lands under the outgoing episode, then switches season, episode,
     * still and titles at once. The new episode's saved position is found on a worker thread, and
     * playNewEpisodeAt restarts playback.
     */
    public void playNewEpisode(Episode newEpisode) {
        saveWatchProgress();
        currentSeason = String.valueOf(newEpisode.getSeasonNumber());
        currentEpisode = String.valueOf(newEpisode.getEpisodeNumber());
        fetchedEpisodeStillUrl = newEpisode.getStillPath() != null ? com.norrotec.rplayer.BuildConfig.IMAGE_URL + "w500" + newEpisode.getStillPath() : "";
        updateMediaTitlesAndDescription();
        final String itemId = this.getIntent().getStringExtra("ItemId");
        Thread thread = new Thread(() -> {
            resolveWatchedEpisode(itemId);
        });
        thread.start();
    }

    /**
     * No-op unless live, titled and not already switching. The flag is set before the thread
     * starts, so rapid taps start only one lookup.
     */
    public void playNextChannel() {
        if (!isLive || MediaTitle == null || isSwitchingChannel) return;
        isSwitchingChannel = true;
        Thread thread = new Thread(() -> {
            lookupNextChannel();
        });
        thread.start();
    }

    /**
     * Same guard as playNextChannel, stepping backwards through the list instead.
     */
    public void playPreviousChannel() {
        if (!isLive || MediaTitle == null || isSwitchingChannel) return;
        isSwitchingChannel = true;
        Thread thread = new Thread(() -> {
            lookupPreviousChannel();
        });
        thread.start();
    }

    /**
     * Rebuilds the sync overlay on each call: clears the container, pins it 32 dp below the top
     * for a constraint or frame parent, and inflates the sync layout. It wires ±1 s taps, ±0.5 s
     * long presses, reset, and resync from the container tap. Each call also adds a new offset
     * observer.
     */
    public void showFloatingSyncControls() {
        FrameLayout syncContainer = findViewById(R.id.player_sync_overlay_container);
        if (syncContainer == null || subtitleViewModel == null) return;

        syncContainer.removeAllViews();
        syncContainer.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = syncContainer.getLayoutParams();

        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cParams = (ConstraintLayout.LayoutParams) layoutParams;
            cParams.topToTop = 0; // parent
            cParams.bottomToBottom = -1; // unset
            float density = getResources().getDisplayMetrics().density;
            cParams.topMargin = (int) (32 * density); // 32dp تحت التوب
            syncContainer.setLayoutParams(cParams);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams cParams = (FrameLayout.LayoutParams) layoutParams;
            cParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            cParams.topMargin = (int) (32 * getResources().getDisplayMetrics().density);
            syncContainer.setLayoutParams(cParams);
        }
        View overlayView = getLayoutInflater().inflate(R.layout.dialoge_subtitle_sync, syncContainer, true);

        TextView fixResultText = overlayView.findViewById(R.id.dialog_textview_fix_result);
        TextView manualOffsetText = overlayView.findViewById(R.id.dialog_textview_manual_offset);
        View btnMinus = overlayView.findViewById(R.id.dialog_btn_sync_minus);
        View btnPlus = overlayView.findViewById(R.id.dialog_btn_sync_plus);
        View btnReset = overlayView.findViewById(R.id.dialog_btn_sync_reset);
        View containerWrapper = overlayView.findViewById(R.id.dialog_linear_subtitlesync);
        TextView btnClose = overlayView.findViewById(R.id.btn_close_sync_dialog);

        btnMinus.setOnClickListener(v -> adjustOffsetBackward(v));
        btnPlus.setOnClickListener(v -> adjustOffsetForward(v));
        btnReset.setOnClickListener(v -> resetSyncOffset(v));

        btnMinus.setOnLongClickListener(v -> adjustOffsetBackwardLong(v));
        btnPlus.setOnLongClickListener(v -> adjustOffsetForwardLong(v));

        containerWrapper.setOnClickListener(v -> fixSubtitle(v));

        subtitleViewModel.getSubtitleOffset().observe(this, offset -> {
            long safeOffset = (offset != null) ? offset : 0L;
            // %+.1f always shows the sign: -1500 ms gives "-1.5 s" and 2000 ms gives "+2.0 s". A
            // zero offset shows the synced string in the result line instead.
            String text = String.format(Locale.US, "%+.1f s", (double) safeOffset / 1000.0);
            if (manualOffsetText != null) manualOffsetText.setText(text);
            if (fixResultText != null) {
                if (safeOffset == 0) fixResultText.setText(getString(R.string.synced));
                else fixResultText.setText(text);
            }
        });

        btnClose.setOnClickListener(v -> closeSyncOverlay(syncContainer, v));
        btnClose.requestFocus();
    }

    /**
     * Turns the player into a 320 x 180 dp box pinned 24 dp from the top and end edges, using a
     * 250 ms transition. Every other constraint is unset, so only top and end hold it in place.
     * The controller is hidden and disabled, so taps go to closeMiniPlayer.
     */
    public void shrinkPlayerView() {
        if (ui == null || ui.playerContainer == null) return;
        isMiniPlayer = true;

        ViewGroup root = (ViewGroup) ui.playerContainer.getParent();
        Transition transition = new AutoTransition();
        transition.setDuration(250L);
        TransitionManager.beginDelayedTransition(root, transition);

        float dp = getResources().getDisplayMetrics().density;

        ConstraintLayout.LayoutParams miniParams = (ConstraintLayout.LayoutParams) ui.playerContainer.getLayoutParams();

        miniParams.width = (int) (320 * dp);
        miniParams.height = (int) (180 * dp);
        miniParams.dimensionRatio = "16:9";

        // -1 = unset, 0 = parent
        miniParams.startToStart = -1;
        miniParams.startToEnd = -1;
        miniParams.endToStart = -1;
        miniParams.topToBottom = -1;
        miniParams.bottomToTop = -1;
        miniParams.bottomToBottom = -1;

        miniParams.endToEnd = 0;
        miniParams.topToTop = 0;

        miniParams.setMarginEnd((int) (24 * dp));
        miniParams.setMarginStart(0);
        miniParams.topMargin = (int) (24 * dp);
        miniParams.bottomMargin = 0;

        ui.playerContainer.setLayoutParams(miniParams);

        // 105 dp of elevation lifts the box above the other views of the screen.
        ui.playerContainer.setElevation(105 * dp);
        ui.playerContainer.setFocusable(true);
        ui.playerContainer.setClickable(true);
        ui.playerContainer.setOnClickListener(v -> closeMiniPlayer(v));
        ui.playerContainer.requestFocus();
        ui.playerContainer.requestLayout();

        if (ui.playerView != null) {
            if (ui.playerView.isControllerFullyVisible()) {
                ui.playerView.hideController();
            }
            ui.playerView.setUseController(false);
        }
    }

    /**
     * Stops playback and empties the playlist, leaving the player instance in place.
     */
    public void stopPlayer() {
        if (playerController != null && playerController.getPlayer() != null) {
            playerController.getPlayer().stop();
            playerController.getPlayer().clearMediaItems();
        }
    }

    /**
     * An empty title is refused because MediaTitle is the favorites key.
     */
    public void toggleFavoriteChannel() {
        if (android.text.TextUtils.isEmpty(MediaTitle)) return;
        Thread thread = new Thread(() -> {
            toggleFavoriteWatchlist();
        });
        thread.start();
    }

    /**
     * With a connected session the current stream is sent at once; otherwise the route chooser
     * opens, and the session listener sends the stream once a device is picked.
     */
    public void triggerCastToTv() {
        // Without a CastContext, as on TV where setupCast returns early, the button only shows a
        // toast.
        if (castContext == null) {
            Toast.makeText(this, R.string.cast_to_tv, Toast.LENGTH_SHORT).show();
            return;
        }
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if (session != null && session.isConnected()) {
            castSession = session;
            loadRemoteMedia();
            return;
        }
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(this);
        dialog.setRouteSelector(castContext.getMergedSelector());
        dialog.show();
    }

    /**
     * Mini or fullscreen hides every embedded list and the tabs. Otherwise live shows the category
     * and channel lists, and other modes show the tabs and pager. It runs after content starts and
     * on each rotation.
     */
    public void updateEmbeddedUIState() {
        if (ui == null) return;

        if (isMiniPlayer || ui.isFullscreen()) {
            if (ui.recyclerview_categories != null)
                ui.recyclerview_categories.setVisibility(View.GONE);
            if (ui.recyclerview_channels != null)
                ui.recyclerview_channels.setVisibility(View.GONE);
            if (ui.view_pager != null) ui.view_pager.setVisibility(View.GONE);
            if (ui.tab_layout != null) ui.tab_layout.setVisibility(View.GONE);
            return;
        }

        if (isLive) {
            if (ui.recyclerview_categories != null)
                ui.recyclerview_categories.setVisibility(View.VISIBLE);
            if (ui.recyclerview_channels != null)
                ui.recyclerview_channels.setVisibility(View.VISIBLE);

            if (ui.view_pager != null) ui.view_pager.setVisibility(View.GONE);
            if (ui.tab_layout != null) ui.tab_layout.setVisibility(View.GONE);

        } else {
            if (ui.view_pager != null) ui.view_pager.setVisibility(View.VISIBLE);
            if (ui.tab_layout != null) ui.tab_layout.setVisibility(View.VISIBLE);

            if (ui.recyclerview_categories != null)
                ui.recyclerview_categories.setVisibility(View.GONE);
            if (ui.recyclerview_channels != null)
                ui.recyclerview_channels.setVisibility(View.GONE);
        }
    }
}
