/*
 * Turns touch gestures on the player view into playback and device changes. A double tap on the
 * left or right third seeks 10 s back or forward, a single tap toggles the controller, and a
 * vertical drag changes window brightness on the left half or media volume on the right half.
 * onDown takes a snapshot of volume and brightness, and onScroll measures the drag from the
 * gesture's start, so each new value is the start value plus the total drag. Overlays and
 * indicators are hidden by delayed runnables on a main-thread handler; quick repeated taps add up
 * the seek amount shown. Seeking needs setPlayer first.
 */
package com.norrotec.rplayer.features.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

public class PlayerGestureHelper extends GestureDetector.SimpleOnGestureListener {

    private static final long SEEK_TIME_MS = 10000L;
    private final Activity activity;
    private final PlayerUiController ui;
    private final AudioManager audioManager;
    private ExoPlayer player;

    private int initialVolume;
    private float initialBrightness;

    private boolean isAdjustingBrightness = false;
    private boolean isAdjustingVolume = false;

    private float lastAppliedBrightness = -1f;
    /**
     * The system brightness setting scaled from 0–255 to 0–1 and read once; for example, 128
     * becomes about 0.50.
     */
    private float cachedSystemBrightness = -1f;

    /**
     * Count the taps in one burst for the overlay text; they are reset when the overlay hides.
     */
    private int rewindCount = 0;
    private int forwardCount = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideIndicatorsRunnable;
    private final Runnable hideRewindRunnable;
    private final Runnable hideForwardRunnable;

    public PlayerGestureHelper(Activity activity, PlayerUiController ui) {
        // Each runnable is created once so that removeCallbacks can match the same instance and
        // restart its delay.
        hideIndicatorsRunnable = () -> hideIndicatorsView(ui);
        hideRewindRunnable = () -> hideRewind(ui);
        hideForwardRunnable = () -> hideForward(ui);
        this.activity = activity;
        this.ui = ui;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        try {
            cachedSystemBrightness = android.provider.Settings.System.getInt(
                    activity.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS
            ) / 255f;
        } catch (Exception e) {
            // Used when the system setting cannot be read.
            cachedSystemBrightness = 0.5f;
        }
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    @Override
    public boolean onDown(@NonNull MotionEvent e) {
        isAdjustingBrightness = false;
        isAdjustingVolume = false;
        // A fresh snapshot for every gesture, so each drag is measured from the values at
        // touch-down.
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        initialBrightness = lp.screenBrightness;
        // A negative window brightness means the window follows the system setting, so the cached
        // system value is used as the start instead.
        if (initialBrightness < 0) {
            initialBrightness = cachedSystemBrightness != -1f ? cachedSystemBrightness : 0.5f;
        }
        lastAppliedBrightness = initialBrightness;
        return true;
    }

    @Override
    public boolean onDoubleTap(@NonNull MotionEvent e) {
        // Returns false with no player or during an ad; a tap in the middle third is consumed
        // without seeking.
        if (player == null || player.isPlayingAd()) return false;
        float width = ui.playerView.getWidth();
        float x = e.getX();

        // With a width of 900, taps below x 300 rewind, taps above x 600 go forward, and taps in
        // between do nothing.
        if (x < width / 3) {
            seekRewind();
        } else if (x > width * 2 / 3) {
            seekForward();
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
        if (ui.playerView.isControllerFullyVisible()) {
            ui.playerView.hideController();
        } else {
            ui.playerView.showController();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
        // e1 can be null when the starting down event was not delivered to the detector.
        if (e1 == null || e2 == null) return false;

        // Measured from the first touch as start minus current, so an upward drag gives a positive
        // deltaY.
        float deltaX = e1.getX() - e2.getX();
        float deltaY = e1.getY() - e2.getY();

        // Only mainly vertical drags are handled; mainly horizontal ones return false.
        if (Math.abs(deltaY) > Math.abs(deltaX)) {
            // The mode is fixed by the first vertical scroll of a gesture and is cleared again in
            // onDown.
            if (!isAdjustingBrightness && !isAdjustingVolume) {
                if (e1.getX() < ui.playerView.getWidth() / 2) {
                    isAdjustingBrightness = true;
                } else {
                    isAdjustingVolume = true;
                }
            }

            // A drag of 250 px upward on a 1000 px view gives 0.25, a quarter of the full range.
            float percent = deltaY / ui.playerView.getHeight();

            if (isAdjustingBrightness) {
                updateBrightness(percent);
            } else if (isAdjustingVolume) {
                updateVolume(percent);
            }
            return true;
        }
        return false;
    }

    private void updateBrightness(float percent) {
        // Start plus drag, kept within 0.01 to 1: a start of 0.6 plus 0.25 gives 0.85, and plus
        // 0.5 is capped at 1.
        float brightness = Math.max(0.01f, Math.min(1f, initialBrightness + percent));
        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
        lastAppliedBrightness = brightness;
        ui.brightnessIndicator.setVisibility(View.VISIBLE);
        if (ui.brightnessText != null) ui.brightnessText.setText((int) (brightness * 100) + "%");
        handler.removeCallbacks(hideIndicatorsRunnable);
        // The indicator hides 1 s after the last change, because each update restarts the delay.
        handler.postDelayed(hideIndicatorsRunnable, 1000);
    }

    private void updateVolume(float percent) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With a maximum of 15, a start of 7 and percent 0.25, 3.75 rounds to 4, giving 11, which
        // is shown as 11*100/15 = 73%.
        int volume = Math.max(0, Math.min(maxVolume, initialVolume + Math.round(percent * maxVolume)));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        ui.volumeIndicator.setVisibility(View.VISIBLE);
        // A maximum of 0 shows 0% and avoids dividing by zero.
        if (ui.volumeText != null) ui.volumeText.setText((maxVolume > 0 ? volume * 100 / maxVolume : 0) + "%");
        handler.removeCallbacks(hideIndicatorsRunnable);
        handler.postDelayed(hideIndicatorsRunnable, 1000);
    }

    private void seekForward() {
        long duration = player.getDuration();
        long target = player.getCurrentPosition() + SEEK_TIME_MS;
        // C.TIME_UNSET means the duration is unknown, so the target is left uncapped.
        if (duration != C.TIME_UNSET) target = Math.min(target, duration);
        player.seekTo(target);
        forwardCount++;
        if (ui.forwardOverlay != null) ui.forwardOverlay.setVisibility(View.VISIBLE);
        // Three quick taps show "+30 s"; the count restarts once the overlay has been hidden for
        // 800 ms.
        if (ui.forwardText != null) ui.forwardText.setText("+" + (forwardCount * SEEK_TIME_MS / 1000) + " s");
        handler.removeCallbacks(hideForwardRunnable);
        handler.postDelayed(hideForwardRunnable, 800);
    }

    private void seekRewind() {
        // Clamped at 0, so a rewind near the start lands at the beginning.
        player.seekTo(Math.max(0, player.getCurrentPosition() - SEEK_TIME_MS));
        rewindCount++;
        if (ui.rewindOverlay != null) ui.rewindOverlay.setVisibility(View.VISIBLE);
        if (ui.rewindText != null) ui.rewindText.setText("-" + (rewindCount * SEEK_TIME_MS / 1000) + " s");
        handler.removeCallbacks(hideRewindRunnable);
        handler.postDelayed(hideRewindRunnable, 800);
    }

    private void hideRewind(@NonNull PlayerUiController ui) {
        if (ui.rewindOverlay != null) ui.rewindOverlay.setVisibility(View.GONE);
        rewindCount = 0;
    }

    private void hideForward(@NonNull PlayerUiController ui) {
        if (ui.forwardOverlay != null) ui.forwardOverlay.setVisibility(View.GONE);
        forwardCount = 0;
    }

    /**
     * Static and driven only by the ui passed in, so it needs no state from this helper.
     */
    static void hideIndicatorsView(@NonNull PlayerUiController ui) {
        if (ui.brightnessIndicator != null) ui.brightnessIndicator.setVisibility(View.GONE);
        if (ui.volumeIndicator != null) ui.volumeIndicator.setVisibility(View.GONE);
    }

    /**
     * Drops every pending hide runnable; any overlay showing at that moment stays as it is.
     */
    public void cleanup() {
        handler.removeCallbacksAndMessages(null);
    }
}
