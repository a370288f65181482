/*
 * Looks up the player screen's views once, some from the activity layout and some from inside the
 * PlayerView's control layout, and exposes them as public fields so other code can attach behavior
 * to them. It then switches their visibility as the state changes: loading, error, fullscreen
 * versus portrait, and the kind of stream (live, movie, ready VOD, lazy drama VOD, offline). The
 * four stream flags and the offline and fullscreen flags are kept in fields, so setFullscreen can
 * re-run updateUiForStreamType with the last values it was given. A TV check runs again on each
 * call and swaps the touch overlay controls for a separate TV control row.
 */
package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.norrotec.rplayer.R;

import java.util.Locale;


/**
 * Attaches no listeners of its own. Every method touches views, so callers must invoke them on the
 * main thread, as Android views require.
 */
public class PlayerUiController {

    private final Activity activity;
    /**
     * Holds the mode last applied by setFullscreen. toggleFullscreen flips it, and on non-TV
     * devices updateUiForStreamType reads it to decide whether the overlay buttons show.
     */
    private boolean isFullscreen = false;
    /**
     * Set only by setOfflineMode. updateUiForStreamType does not take it as an argument, so the
     * offline state survives stream-type updates until setOfflineMode is called again.
     */
    private boolean isOffline = false;
    /**
     * The four stream-kind flags are overwritten by every updateUiForStreamType call and passed
     * back in by the fullscreen and portrait helpers, so a rotation keeps the last stream kind.
     * Nothing here keeps them exclusive; when several are true, the branch order in
     * updateUiForStreamType decides, with live checked first.
     */
    private boolean isLive = false;
    private boolean isMovie = false;
    private boolean isReadyVod = false;
    private boolean isLazyDramaVod = false;

    // UI components
    public final PlayerView playerView;
    public final ProgressBar loadingView;
    public final FrameLayout playerContainer;
    public final TextView mediaTitlePort;
    public final TextView mediaTitleLand;
    public final TextView mediaDescription, mediaDescriptionLand, textview_story, timeSeparator;
    public final TextView currentTime, totalTime, story_title;
    public final ImageView playPauseButton, backButton, rotateButton, pipButton;
    public final ImageView subtitleButton, imageview_playlist, iconPort;
    public final ImageView menuButton;
    public final LinearLayout liveContainer, BtnSubtitleSound, bottomActionButtons;
    public final HorizontalScrollView bottom_action_scroll;
    public final ConstraintLayout playerControls, liveAdOverlay;
    public final LinearLayout titleContainerLand;
    public final WebView adsterraBanner, liveAdWebView;
    public final TextView liveAdCountdown;
    public final LinearLayout errorLayout, btn_playback_speed;
    public final FrameLayout tutorialOverlay;
    public final ProgressBar lottie_playlist_loading;
    public final TextView textview_speed;
    public final ImageView btn_forward, btn_rewind, btn_next_channel, btn_prev_channel;
    public final ImageView btn_lock, btn_unlock;
    public final LinearLayout topControls;

    // Higher-level containers for visibility control
    public final CoordinatorLayout contentCoordinator;
    public final ConstraintLayout mediaDetails;
    public final FrameLayout frameIcon;
    public final RecyclerView recyclerview_categories, recyclerview_channels;
    public final MaterialCardView framePoster;
    public final ImageView imageview_poster;
    public final TextView textview_save_text;
    public final LinearLayout linear_save;
    public final LinearLayout vod_info_container;
    public final ShimmerFrameLayout contentProgressBar;

    // Indicator views
    public final LinearLayout brightnessIndicator, volumeIndicator;
    public final TextView brightnessText, volumeText, fastForwardIndicator;

    // Loading screen poster and info UI components
    public final ImageView imageview_save_icon, image_network;
    public final TextView sheetYear, sheetRating, sheetRuntime,sheetGenre;
    public final LinearLayout primaryInfoRow;
    public final RecyclerView recycler_view_actors, recycler_view_seasons;
    public final LinearLayout  cast_section, similar_section, tv_only_section;
    public final ImageView coming_soon_image;
    public final FrameLayout coming_soon_overlay;
    public final TextView seasons_title;
    public final RecyclerView recycler_view_similar;
    public final TabLayout tab_layout;
    public final ViewPager2 view_pager;

    // Rewind/Forward Overlay UI
    public final LinearLayout rewindOverlay, forwardOverlay;
    public final TextView rewindText, forwardText;

    public final TextView loadingStateText;

    //Offline UI COMPONENTS SAVE TRAILER AND DOWNLOAD BUTTONS
    public final LinearLayout linear_trailer, linear_download_option, linear_info_button;
    public final FrameLayout adContainer;
    public final LinearLayout nextEpisodeButton, timeContainer, btn_save, tvBtnPlaylist, centerControlsContainer, btn_aspect_ratio;
    public final LinearLayout tvBottomControls, live_tv_playlist_container;
    public final ImageView btn_cast, btn_save_icon;
    public final ImageView tvBtnSave, tvBtnRewind, tvBtnPlayPause, tvBtnForward, tvBtnNextEpisode, tvBtnCc, tvBtnSettings;
    public final TextView download_button_text;
    public final ImageView download_button_icon;

    /**
     * Must run after the activity's content view is set, because every field comes from
     * findViewById. playerView, playerContainer, brightnessIndicator and volumeIndicator are
     * dereferenced without null checks (the two indicators here, playerContainer in the layout
     * helpers), so those ids must exist. Every other view may be absent and is null-checked
     * wherever it is used.
     */
    public PlayerUiController(Activity activity) {
        this.activity = activity;
        // playerView has to be resolved first, because the lookups below that target the control
        // layout search inside it rather than the whole activity.
        playerView = activity.findViewById(R.id.player_view);
        loadingView = activity.findViewById(R.id.Loading);
        errorLayout = activity.findViewById(R.id.Linear_error);
        playerContainer = activity.findViewById(R.id.player_container);
        // Searching within playerView limits the lookup to the player's own control layout, which
        // matters where an id could also occur elsewhere in the activity.
        bottomActionButtons = playerView.findViewById(R.id.bottom_action_buttons);
        mediaTitlePort = activity.findViewById(R.id.textview_mediatitle_port);
        mediaTitleLand = playerView.findViewById(R.id.textview_mediatitle_land);
        titleContainerLand = playerView.findViewById(R.id.title_container_land);
        mediaDescriptionLand = playerView.findViewById(R.id.mediaDescription_land);
        mediaDescription = activity.findViewById(R.id.mediaDescription);
        currentTime = playerView.findViewById(R.id.textview2);
        totalTime = playerView.findViewById(R.id.textview3);
        bottom_action_scroll = playerView.findViewById(R.id.bottom_action_scroll);
        liveAdOverlay = activity.findViewById(R.id.live_ad_overlay);
        liveAdWebView = activity.findViewById(R.id.live_ad_webview);
        liveAdCountdown = activity.findViewById(R.id.live_ad_countdown);
        btn_playback_speed = playerView.findViewById(R.id.btn_playback_speed);
        tutorialOverlay = activity.findViewById(R.id.tutorial_overlay);
        textview_speed = playerView.findViewById(R.id.textview_speed);

        primaryInfoRow = activity.findViewById(R.id.primary_info_row);
        sheetYear = activity.findViewById(R.id.sheet_year);
        sheetRating = activity.findViewById(R.id.sheet_rating);
        btn_forward = playerView.findViewById(R.id.btn_forward);
        btn_rewind = playerView.findViewById(R.id.btn_rewind);
        btn_next_channel = playerView.findViewById(R.id.btn_next_channel);
        btn_prev_channel = playerView.findViewById(R.id.btn_prev_channel);
        sheetRuntime = activity.findViewById(R.id.sheet_runtime);
        tvBottomControls = playerView.findViewById(R.id.tv_bottom_controls);
        tvBtnPlaylist = playerView.findViewById(R.id.tv_btn_playlist);
        tvBtnSave = playerView.findViewById(R.id.tv_btn_save);
        tvBtnRewind = playerView.findViewById(R.id.tv_btn_rewind);
        tvBtnPlayPause = playerView.findViewById(R.id.tv_btn_playpause);
        tvBtnForward = playerView.findViewById(R.id.tv_btn_forward);
        tvBtnNextEpisode = playerView.findViewById(R.id.tv_btn_next_episode);
        tvBtnCc = playerView.findViewById(R.id.tv_btn_cc);
        tvBtnSettings = playerView.findViewById(R.id.tv_btn_settings);
        centerControlsContainer = playerView.findViewById(R.id.center_controls_container);
        sheetGenre = activity.findViewById(R.id.sheet_genre);
        timeSeparator = playerView.findViewById(R.id.textview_time_seperator);
        vod_info_container = activity.findViewById(R.id.vod_info_container);

        playPauseButton = playerView.findViewById(R.id.imageview_playpause);
        btn_aspect_ratio = playerView.findViewById(R.id.btn_aspect_ratio);
        btn_lock = playerView.findViewById(R.id.btn_lock);
        btn_save = playerView.findViewById(R.id.btn_save);
        btn_save_icon = playerView.findViewById(R.id.btn_save_icon);
        loadingStateText = activity.findViewById(R.id.loading_state_text);
        btn_cast = playerView.findViewById(R.id.btn_cast);
        backButton = playerView.findViewById(R.id.imageview12);
        rotateButton = playerView.findViewById(R.id.rotate);
        adsterraBanner = activity.findViewById(R.id.adsterra_banner_1);
        contentCoordinator = activity.findViewById(R.id.content_coordinator);
        nextEpisodeButton = playerView.findViewById(R.id.linear_next_episode);
        tv_only_section = activity.findViewById(R.id.tv_only_section);
        contentProgressBar = activity.findViewById(R.id.content_progress_bar);
        image_network = activity.findViewById(R.id.image_network);
        coming_soon_overlay = activity.findViewById(R.id.coming_soon_overlay);
        coming_soon_image = activity.findViewById(R.id.coming_soon_image);
        seasons_title = activity.findViewById(R.id.seasons_title);
        recycler_view_seasons = activity.findViewById(R.id.recycler_view_seasons);
        imageview_playlist = playerView.findViewById(R.id.imageview_playlist);
        pipButton = playerView.findViewById(R.id.image_minimize_player);
        subtitleButton = playerView.findViewById(R.id.imageview_subtitle);
        BtnSubtitleSound = playerView.findViewById(R.id.BtnSubtitleSound);
        menuButton = playerView.findViewById(R.id.imageview_menu);
        iconPort = activity.findViewById(R.id.imageview_icon_port);
        story_title = activity.findViewById(R.id.story_title);
        textview_story = activity.findViewById(R.id.textview_story);
        cast_section = activity.findViewById(R.id.cast_section);
        recycler_view_actors = activity.findViewById(R.id.recycler_view_actors);
        playerControls = playerView.findViewById(R.id.player_controls);
        mediaDetails = activity.findViewById(R.id.mediaDetails);
        frameIcon = activity.findViewById(R.id.frame_icon);
        liveContainer = playerView.findViewById(R.id.live_container);
        framePoster = activity.findViewById(R.id.frame_poster);
        imageview_poster = activity.findViewById(R.id.imageview_poster);
        brightnessIndicator = activity.findViewById(R.id.brightness_indicator);
        // brightnessText and volumeText share the id indicator_text. Each lookup is scoped to its
        // own indicator container, so the two fields are distinct views.
        brightnessText = brightnessIndicator.findViewById(R.id.indicator_text);
        volumeIndicator = activity.findViewById(R.id.volume_indicator);
        volumeText = volumeIndicator.findViewById(R.id.indicator_text);
        fastForwardIndicator = activity.findViewById(R.id.fast_forward_indicator);
        tab_layout = activity.findViewById(R.id.tab_layout);
        view_pager = activity.findViewById(R.id.view_pager);
        rewindOverlay = activity.findViewById(R.id.rewind_overlay);
        rewindText = activity.findViewById(R.id.rewind_text);
        forwardOverlay = activity.findViewById(R.id.forward_overlay);
        forwardText = activity.findViewById(R.id.forward_text);
        btn_unlock = playerView.findViewById(R.id.btn_unlock);
        topControls = playerView.findViewById(R.id.top_controls);
        timeContainer = playerView.findViewById(R.id.time_container);
        adContainer = activity.findViewById(R.id.ad_container);
        similar_section = activity.findViewById(R.id.similar_section);
        recycler_view_similar = activity.findViewById(R.id.recycler_view_similar);
        linear_save = activity.findViewById(R.id.linear_save);
        linear_trailer = activity.findViewById(R.id.linear_trailer);
        linear_download_option = activity.findViewById(R.id.linear_download_option);
        linear_info_button = activity.findViewById(R.id.linear_info_button);
        imageview_save_icon = activity.findViewById(R.id.imageview_save_icon);
        download_button_icon = activity.findViewById(R.id.download_button_icon);
        textview_save_text = activity.findViewById(R.id.textview_save_text);
        download_button_text = activity.findViewById(R.id.download_button_text);
        live_tv_playlist_container = activity.findViewById(R.id.live_tv_playlist_container);
        recyclerview_categories = activity.findViewById(R.id.recyclerview_categories);
        recyclerview_channels = activity.findViewById(R.id.recyclerview_channels);
        lottie_playlist_loading = activity.findViewById(R.id.lottie_playlist_loading);


        // Runs last, after all fields are assigned, because it reads many of them.
        setupInitialVisibility();
    }

    /**
     * Puts the screen into its starting state: the error panel, gesture indicators, seek overlays,
     * tutorial, live ad overlay and unlock button are hidden, and the content placeholder begins
     * animating.
     */
    private void setupInitialVisibility() {
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        if (brightnessIndicator != null) brightnessIndicator.setVisibility(View.GONE);
        if (volumeIndicator != null) volumeIndicator.setVisibility(View.GONE);
        if (rewindOverlay != null) rewindOverlay.setVisibility(View.GONE);
        if (forwardOverlay != null) forwardOverlay.setVisibility(View.GONE);
        if (fastForwardIndicator != null) fastForwardIndicator.setVisibility(View.GONE);
        if (tutorialOverlay != null) tutorialOverlay.setVisibility(View.GONE);
        if (liveAdOverlay != null) liveAdOverlay.setVisibility(View.GONE);
        if (btn_unlock != null) btn_unlock.setVisibility(View.GONE);
        // This shimmer keeps running until hideLoading stops it and hides the placeholder.
        if (contentProgressBar != null) contentProgressBar.startShimmer();
        // The TV control row is decided once here from the device check; updateUiForStreamType
        // sets it again on every later call.
        if (tvBottomControls != null)
            tvBottomControls.setVisibility(isTvDevice(activity) ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts a device as a TV if any of three tests passes: it declares the leanback feature, it
     * reports no touchscreen, or its UI mode type is television. A phone with a touchscreen in
     * normal UI mode fails all three and returns false.
     */
    private boolean isTvDevice(Context context) {
        if (context.getPackageManager().hasSystemFeature("android.software.leanback")) return true;
        Configuration configuration = context.getResources().getConfiguration();
        // Masking uiMode with UI_MODE_TYPE_MASK drops the night-mode bits, so a television in dark
        // mode still compares equal to UI_MODE_TYPE_TELEVISION.
        return configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH
                || (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Controls the in-player spinner, which is separate from the content shimmer handled by
     * hideLoading. Showing the spinner also hides any error panel, and hiding it clears and hides
     * the loading status text.
     */
    public void showLoading(boolean show) {
        if (loadingView != null)
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (playPauseButton != null)
            playPauseButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        if (show) {
            if (errorLayout != null)
                errorLayout.setVisibility(View.GONE);
        }
        if (!show) {
            // The text is emptied as well as hidden, so a later setLoadingStateText starts from
            // blank and no stale status remains.
            if (loadingStateText != null) {
                loadingStateText.setVisibility(View.GONE);
                loadingStateText.setText("");
            }
        }
    }

    /**
     * Calls showLoading(false) first, so the spinner is gone, the play/pause button returns and
     * the status text is cleared before the error panel appears.
     */
    public void showError(String errorMessage) {
        showLoading(false);
        if (errorLayout == null) return;
        TextView message = errorLayout.findViewById(R.id.tx_subtitle);
        // A null message leaves whatever text the tx_subtitle view already held, for example the
        // message from an earlier error.
        if (message != null && errorMessage != null) message.setText(errorMessage);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Also makes playerView visible again, in case other code hid it along with showing the error.
     */
    public void hideError() {
        if (errorLayout != null)
            errorLayout.setVisibility(View.GONE);
        if (playerView != null)
            playerView.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the shimmer started in setupInitialVisibility and reveals the content coordinator in
     * its place. Calling it twice is harmless, because both steps only set final states.
     */
    public void hideLoading() {
        if (contentProgressBar != null) {
            contentProgressBar.stopShimmer();
            contentProgressBar.setVisibility(View.GONE);
        }
        if (contentCoordinator != null) {
            contentCoordinator.setVisibility(View.VISIBLE);
        }
    }

    public void setLoadingStateText(String text) {
        if (loadingStateText == null) return;
        // Null and "" both hide the label without clearing its old text. Any non-empty string
        // shows it, so " " would display as a visible blank label.
        if (text == null || text.isEmpty()) {
            loadingStateText.setVisibility(View.GONE);
        } else {
            loadingStateText.setVisibility(View.VISIBLE);
            loadingStateText.setText(text);
        }
    }

    /**
     * Keeps the touch play/pause button and the TV row's play/pause button in step, so both show
     * the pause icon while playing.
     */
    public void updatePlayPauseIcon(boolean playing) {
        if (playPauseButton != null) {
            playPauseButton.setImageResource(playing ? R.drawable.player_pause : R.drawable.player_play);
        }
        if (tvBtnPlayPause != null) {
            tvBtnPlayPause.setImageResource(playing ? R.drawable.player_pause : R.drawable.player_play);
        }
    }

    /**
     * Delegates to setFullscreen, so a toggle goes through the same insets, orientation and layout
     * steps as an explicit call.
     */
    public void toggleFullscreen() {
        setFullscreen(!isFullscreen);
    }

    /**
     * Builds a fresh compat controller on each call rather than caching one, so it always targets
     * the activity's current window and decor view.
     */
    private void showSystemUI() {
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        // The controller depends on the platform level: API 30+ wraps the window's own insets
        // controller, older levels set the window flags.
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        // 7 = status, navigation and caption bars
        insetsController.show(7);
    }

    private void hideSystemUI() {
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        // 7 = status, navigation and caption bars
        insetsController.hide(7);
        // With this behavior, a swipe from the edge shows the bars only briefly over the content,
        // and they hide again on their own, so fullscreen is kept without a listener.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Records the flag first, because the helpers called below run updateUiForStreamType, which
     * reads isFullscreen to decide whether the overlay controls show.
     */
    public void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
        if (fullscreen) {
            hideSystemUI();
            // Orientation is forced only off TV. Entering fullscreen locks landscape, in either
            // direction by the sensor; leaving it hands orientation back to the system default.
            if (!isTvDevice(activity))
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // The layout helpers run after the orientation request, which may restart or
            // reconfigure the activity.
            updateUiForFullscreen();
        } else {
            showSystemUI();
            if (!isTvDevice(activity))
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            updateUiForPortrait();
        }
    }

    /**
     * Applies visibility in five passes, and later passes override earlier ones: live versus
     * on-demand time and seek controls, overlay buttons by fullscreen or TV, the save button, the
     * details pane (non-TV only), and finally the TV-versus-touch override. For example, on a TV
     * the second pass first shows bottom_action_scroll, then the last pass hides it again.
     */
    public void updateUiForStreamType(boolean isLive, boolean isMovie, boolean isReadyVod, boolean isLazyDramaVod) {
        this.isLive = isLive;
        this.isMovie = isMovie;
        this.isReadyVod = isReadyVod;
        this.isLazyDramaVod = isLazyDramaVod;

        boolean isTv = isTvDevice(activity);
        // Off TV, the overlay buttons appear only in fullscreen. On a TV, this is true even in
        // portrait, though the TV pass below hides most of those buttons anyway.
        boolean showPlayerControls = this.isFullscreen || isTv;

        // Ready VOD hides the subtitle and sound button; every other kind shows it.
        if (BtnSubtitleSound != null)
            BtnSubtitleSound.setVisibility(isReadyVod ? View.GONE : View.VISIBLE);

        // Live streams have no timeline, so the time labels, speed and seek buttons are hidden and
        // channel-switch buttons take their place. The next-episode button is hidden only in this
        // branch; for on-demand content updateNextEpisodeButtonVisibility decides it.
        if (isLive) {
            if (liveContainer != null) liveContainer.setVisibility(View.VISIBLE);
            if (currentTime != null) currentTime.setVisibility(View.GONE);
            if (timeSeparator != null) timeSeparator.setVisibility(View.GONE);

            if (totalTime != null) totalTime.setVisibility(View.GONE);
            if (mediaDetails != null) mediaDetails.setVisibility(View.GONE);
            if (btn_playback_speed != null) btn_playback_speed.setVisibility(View.GONE);

            if (nextEpisodeButton != null)
                nextEpisodeButton.setVisibility(View.GONE);

            if (btn_forward != null) btn_forward.setVisibility(View.GONE);
            if (btn_rewind != null) btn_rewind.setVisibility(View.GONE);

            if (btn_next_channel != null) btn_next_channel.setVisibility(View.VISIBLE);
            if (btn_prev_channel != null) btn_prev_channel.setVisibility(View.VISIBLE);

        } else {
            // The on-demand branch does not touch mediaDetails or nextEpisodeButton. Their
            // visibility comes from the portrait or fullscreen helper and from
            // updateNextEpisodeButtonVisibility.
            if (liveContainer != null) liveContainer.setVisibility(View.GONE);
            if (currentTime != null) currentTime.setVisibility(View.VISIBLE);
            if (timeSeparator != null) timeSeparator.setVisibility(View.VISIBLE);
            if (totalTime != null) totalTime.setVisibility(View.VISIBLE);
            if (btn_playback_speed != null) btn_playback_speed.setVisibility(View.VISIBLE);

            if (btn_forward != null) btn_forward.setVisibility(View.VISIBLE);
            if (btn_rewind != null) btn_rewind.setVisibility(View.VISIBLE);

            if (btn_next_channel != null) btn_next_channel.setVisibility(View.GONE);
            if (btn_prev_channel != null) btn_prev_channel.setVisibility(View.GONE);
        }

        // --- UNIFIED CONTROL VISIBILITY LOGIC ---
        if (!showPlayerControls) {
            // Outside fullscreen on a phone, all overlay action buttons are hidden, so the small
            // portrait player shows only the core controls.
            if (bottom_action_scroll != null)
                bottom_action_scroll.setVisibility(View.GONE);
            if (bottomActionButtons != null)
                bottomActionButtons.setVisibility(View.GONE);
            if (btn_lock != null)
                btn_lock.setVisibility(View.GONE);
            if (btn_cast != null) btn_cast.setVisibility(View.GONE);
            if (imageview_playlist != null)
                imageview_playlist.setVisibility(View.GONE);
            if (menuButton != null) menuButton.setVisibility(View.GONE);
            if (pipButton != null)
                pipButton.setVisibility(View.GONE);
        } else {
            if (bottom_action_scroll != null)
                bottom_action_scroll.setVisibility(View.VISIBLE);
            if (bottomActionButtons != null)
                bottomActionButtons.setVisibility(View.VISIBLE);
            if (menuButton != null) menuButton.setVisibility(View.VISIBLE);

            // Cast, lock and picture-in-picture appear only on touch devices. The playlist button
            // shows on both kinds of device only when no movie, ready VOD, lazy drama VOD or
            // offline flag is set, which means live or episodic content.
            if (isTv) {
                if (btn_cast != null)
                    btn_cast.setVisibility(View.GONE);
                if (btn_lock != null)
                    btn_lock.setVisibility(View.GONE);
                if (pipButton != null)
                    pipButton.setVisibility(View.GONE);
                if (imageview_playlist != null)
                    imageview_playlist.setVisibility((isMovie || isReadyVod || isLazyDramaVod || isOffline) ? View.GONE : View.VISIBLE);
            } else {
                if (btn_cast != null) btn_cast.setVisibility(View.VISIBLE);
                if (btn_lock != null)
                    btn_lock.setVisibility(View.VISIBLE);
                if (pipButton != null)
                    pipButton.setVisibility(View.VISIBLE);
                if (imageview_playlist != null)
                    imageview_playlist.setVisibility((isMovie || isReadyVod || isLazyDramaVod || isOffline) ? View.GONE : View.VISIBLE);
            }
        }

        // The save button is for live channels only. This runs outside the fullscreen test, so it
        // applies in portrait too.
        if (btn_save != null) btn_save.setVisibility(isLive ? View.VISIBLE : View.GONE);

        // Chooses the content pane below the player on phones and tablets. The branches are
        // checked in order: live, then offline, then on-demand. A stream flagged both live and
        // offline takes the live layout.
        if (!isTv) {
            if (isLive) {
                if (frameIcon != null) frameIcon.setVisibility(View.VISIBLE);
                if (framePoster != null) framePoster.setVisibility(View.GONE);
                if (mediaDescription != null)
                    mediaDescription.setVisibility(View.GONE);
                if (tab_layout != null) tab_layout.setVisibility(View.GONE);
                if (view_pager != null) view_pager.setVisibility(View.GONE);
                if (vod_info_container != null)
                    vod_info_container.setVisibility(View.GONE);
                if (live_tv_playlist_container != null) live_tv_playlist_container.setVisibility(View.VISIBLE);
            } else if (isOffline) {
                // Offline playback hides every details element, including the poster, so only the
                // player and the offline actions remain.
                if (frameIcon != null) frameIcon.setVisibility(View.GONE);
                if (framePoster != null) framePoster.setVisibility(View.GONE);
                if (mediaDescription != null)
                    mediaDescription.setVisibility(View.GONE);
                if (tab_layout != null) tab_layout.setVisibility(View.GONE);
                if (view_pager != null) view_pager.setVisibility(View.GONE);
                if (vod_info_container != null)
                    vod_info_container.setVisibility(View.GONE);
                if (live_tv_playlist_container != null) live_tv_playlist_container.setVisibility(View.GONE);
            } else {
                // On-demand content always shows the poster card in place of the channel icon. The
                // next checks decide which info sections accompany it.
                if (frameIcon != null) frameIcon.setVisibility(View.GONE);
                if (framePoster != null) framePoster.setVisibility(View.VISIBLE);

                // Lazy drama VOD gets only the poster, with no tabs, info block or description.
                // This branch is checked before movie and ready VOD, so it wins if those flags are
                // also set.
                if (isLazyDramaVod) {
                    if (tab_layout != null) tab_layout.setVisibility(View.GONE);
                    if (view_pager != null) view_pager.setVisibility(View.GONE);
                    if (vod_info_container != null) vod_info_container.setVisibility(View.GONE);
                    if (mediaDescription != null)
                        mediaDescription.setVisibility(View.GONE);
                } else if (isMovie || isReadyVod) {
                    // Movies and ready VOD show the tabs and info block but hide the separate
                    // description view.
                    if (tab_layout != null) tab_layout.setVisibility(View.VISIBLE);
                    if (view_pager != null) view_pager.setVisibility(View.VISIBLE);
                    if (vod_info_container != null)
                        vod_info_container.setVisibility(View.VISIBLE);
                    if (mediaDescription != null)
                        mediaDescription.setVisibility(View.GONE);
                } else {
                    // The remaining case, with all four stream flags false, is episodic content:
                    // it shows the tabs, the info block and the description.
                    if (tab_layout != null) tab_layout.setVisibility(View.VISIBLE);
                    if (view_pager != null) view_pager.setVisibility(View.VISIBLE);
                    if (vod_info_container != null)
                        vod_info_container.setVisibility(View.VISIBLE);
                    if (mediaDescription != null)
                        mediaDescription.setVisibility(View.VISIBLE);
                }
                if (live_tv_playlist_container != null) live_tv_playlist_container.setVisibility(View.GONE);
            }
        }
        // Runs last on TV so it overrides everything the earlier passes made visible: the whole
        // touch overlay is hidden and only the TV control row stays.
        if (isTv) {
            if (backButton != null) backButton.setVisibility(View.GONE);
            if (bottom_action_scroll != null) bottom_action_scroll.setVisibility(View.GONE);
            if (bottomActionButtons != null) bottomActionButtons.setVisibility(View.GONE);
            if (centerControlsContainer != null) centerControlsContainer.setVisibility(View.GONE);
            if (menuButton != null) menuButton.setVisibility(View.GONE);
            if (imageview_playlist != null) imageview_playlist.setVisibility(View.GONE);
            if (btn_cast != null) btn_cast.setVisibility(View.GONE);
            if (btn_lock != null) btn_lock.setVisibility(View.GONE);
            if (pipButton != null) pipButton.setVisibility(View.GONE);

            if (tvBottomControls != null) {
                tvBottomControls.setVisibility(View.VISIBLE);
            }

            if (tvBtnForward != null) {
                tvBtnForward.setVisibility(View.VISIBLE);
                // On live streams the TV seek buttons double as channel switches, so their icons
                // change to next and previous rather than forward and backward.
                tvBtnForward.setImageResource(isLive ? R.drawable.player_next : R.drawable.player_forward);
            }
            if (tvBtnRewind != null) {
                tvBtnRewind.setVisibility(View.VISIBLE);
                tvBtnRewind.setImageResource(isLive ? R.drawable.player_prev : R.drawable.player_backward);
            }

            // This is true only when all five flags are false. For example, isMovie=true gives
            // false and the TV next-episode button is hidden, while with every flag false, as for
            // episodic content, it shows.
            boolean showNextEp = (isMovie || isLive || isLazyDramaVod || isReadyVod || isOffline) ? false : true;
            if (tvBtnNextEpisode != null)
                tvBtnNextEpisode.setVisibility(showNextEp ? View.VISIBLE : View.GONE);

            if (tvBtnPlaylist != null)
                tvBtnPlaylist.setVisibility(showNextEp || isLive ? View.VISIBLE : View.GONE);

            if (tvBtnSave != null)
                tvBtnSave.setVisibility(isLive ? View.VISIBLE : View.GONE);
            if (tvBtnCc != null)
                tvBtnCc.setVisibility(isReadyVod ? View.GONE : View.VISIBLE);

        } else {
            // On touch devices the back button is shown with the theme's borderless ripple as its
            // background and a white tint. These are set again on each pass so the look does not
            // depend on the layout XML.
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
                TypedValue outValue = new TypedValue();
                activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                backButton.setBackgroundResource(outValue.resourceId);
                backButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
            if (centerControlsContainer != null) centerControlsContainer.setVisibility(View.VISIBLE);

            if (tvBottomControls != null) tvBottomControls.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same five-flag rule as showNextEp in updateUiForStreamType, applied to the touch
     * next-episode button. It is needed because the on-demand branch there never shows that button
     * itself.
     */
    private void updateNextEpisodeButtonVisibility() {
        if (nextEpisodeButton == null) return;
        boolean canShowNextEp = (isMovie || isLive || isLazyDramaVod || isReadyVod || isOffline) ? false : true;
        nextEpisodeButton.setVisibility(canShowNextEp ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the player container fill its parent and hides the details and rotate button. It then
     * re-applies the stream layout, because isFullscreen has just become true and the overlay
     * buttons depend on it.
     */
    private void updateUiForFullscreen() {
        if (titleContainerLand != null)
            titleContainerLand.setVisibility(View.VISIBLE);

        // The cast assumes playerContainer sits directly in a ConstraintLayout. Changed params
        // take effect only after setLayoutParams is called with them.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playerContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerContainer.setLayoutParams(params);

        if (mediaDetails != null)
            mediaDetails.setVisibility(View.GONE);
        if (rotateButton != null)
            rotateButton.setVisibility(View.GONE);
        if (pipButton != null)
            pipButton.setVisibility(isTvDevice(activity) ? View.GONE : View.VISIBLE);

        // The stream flags are passed back from the fields, so this call changes only what depends
        // on the new fullscreen state.
        updateUiForStreamType(isLive, isMovie, isReadyVod, isLazyDramaVod);
        updateNextEpisodeButtonVisibility();
    }

    /**
     * Restores the inline player. Its width fills the parent and its height comes from a 16:9
     * ratio, with details shown below unless the stream is live.
     */
    private void updateUiForPortrait() {
        if (titleContainerLand != null)
            titleContainerLand.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) playerContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = 0;
        // The height of 0 is MATCH_CONSTRAINT, which lets the "H,16:9" ratio size the height from
        // the width. For example, a 1080 px wide container becomes 607 px tall. In fullscreen the
        // height is MATCH_PARENT, so the ratio there has no effect.
        params.dimensionRatio = "H,16:9";
        // -1 is ConstraintLayout's UNSET value, so this drops any top-to-top constraint.
        params.topToTop = -1;
        playerContainer.setLayoutParams(params);

        // The live case is also hidden again inside updateUiForStreamType, so the order of these
        // two steps does not change the result for live streams.
        if (mediaDetails != null)
            mediaDetails.setVisibility(isLive ? View.GONE : View.VISIBLE);
        if (rotateButton != null)
            rotateButton.setVisibility(View.VISIBLE);

        updateUiForStreamType(isLive, isMovie, isReadyVod, isLazyDramaVod);
        updateNextEpisodeButtonVisibility();
    }

    public boolean isFullscreen() { return isFullscreen; }

    /**
     * Splits milliseconds with integer division, so partial seconds are dropped. For example,
     * 3,725,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5, formatted as
     * "01:02:05", while 65,000 ms gives "01:05".
     */
    private String formatTime(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        // Hours are not wrapped, so a 25-hour value prints "25:00:00". Locale.US keeps the digits
        // ASCII whatever the device locale is.
        long hours = millis / (1000 * 60 * 60);

        // The hours field appears only from one hour up, so the same view can switch between the
        // mm:ss and hh:mm:ss widths during playback.
        return hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Writes the same title to the portrait label and the landscape overlay label, so switching
     * modes never shows a stale title.
     */
    public void setTitles(String title) {
        if (mediaTitlePort != null)
            mediaTitlePort.setText(title);
        if (mediaTitleLand != null)
            mediaTitleLand.setText(title);
    }

    /**
     * Formats each value separately, so a duration past an hour can read "01:02:05" while the
     * position still reads "59:59".
     */
    public void setTime(long currentPos, long duration) {
        if (currentTime != null)
            currentTime.setText(formatTime(currentPos));
        if (totalTime != null)
            totalTime.setText(formatTime(duration));
    }

    /**
     * Only records the flag when given false; it shows nothing again. Later updateUiForStreamType
     * calls read the flag, hiding the playlist button, the next-episode buttons and the details
     * pane when it is true.
     */
    public void setOfflineMode(boolean isOffline) {
        this.isOffline = isOffline;
        // Hides the playlist, channel icon, both descriptions, the live badge and every details
        // section at once, without waiting for the next stream-type update.
        if (isOffline) {
            if (imageview_playlist != null)
                imageview_playlist.setVisibility(View.GONE);
            if (frameIcon != null)
                frameIcon.setVisibility(View.GONE);
            if (mediaDescriptionLand != null)
                mediaDescriptionLand.setVisibility(View.GONE);
            if (mediaDescription != null)
                mediaDescription.setVisibility(View.GONE);
            if (liveContainer != null)
                liveContainer.setVisibility(View.GONE);
            if (framePoster != null) framePoster.setVisibility(View.GONE);
            if (vod_info_container != null)
                vod_info_container.setVisibility(View.GONE);
            if (tab_layout != null) tab_layout.setVisibility(View.GONE);
            if (view_pager != null) view_pager.setVisibility(View.GONE);
        }
    }
}
