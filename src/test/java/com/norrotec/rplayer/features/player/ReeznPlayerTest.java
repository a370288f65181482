/*
 * Plays titles in ReeznPlayer under Robolectric against the test server. It checks server choice
 * and fallback, quality and audio choices, resume and saving of watch progress, ready-made URLs,
 * and the on-screen controls. The play helper builds the activity step by step so that an
 * AnalyticsListener is added to the ExoPlayer before start. That listener records each loaded file
 * name into loaded, which playsOn reads and clears. The await helper runs the main looper in small
 * steps with real sleeps until a condition holds or 20 seconds pass. The playing helper stores the
 * current server and title in lastPlayer so a timeout message names them. After every test, close
 * tears the activity down.
 */
package com.norrotec.rplayer.features.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.extractors.HDboxExtractor;
import com.norrotec.rplayer.models.StreamSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The player: servers, fallback, qualities, audio and dubs, resume and watch history, controls. */
@RunWith(RobolectricTestRunner.class)
public class ReeznPlayerTest {

    /**
     * Set by play or directly by a test. It stays null if a test fails before building one, which
     * close checks.
     */
    private ActivityController<ReeznPlayer> controller;
    /** The files the player has loaded, by name (from its creation, or since a check of playsOn). */
    private final List<String> loaded = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Before
    public void quietSources() {
        // commit() writes at once, so the player reads these flags as soon as it is created.
        Context context = RuntimeEnvironment.getApplication();
        // Only the stream servers are under test here: no subtitle source lookups, no tutorial overlay.
        context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_opensubtitles", false).putBoolean("has_seen_player_tutorial", true).commit();
    }

    @After
    public void close() {
        // Taking the activity through pause, stop and destroy releases the player before the next
        // test builds a new one.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The extras VodInfoActivity passes on: its own (ItemId, ItemType) plus StartFullscreen. */
    private ReeznPlayer play(String id, String type, long startPosition) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReeznPlayer.class);
        intent.putExtra("ItemId", id);
        intent.putExtra("ItemType", type);
        intent.putExtra("StartFullscreen", true);
        // StartPosition is added only when positive, so 0 means no extra at all.
        if (startPosition > 0) intent.putExtra("StartPosition", startPosition);
        // Only create() runs here, so the listener is in place before start, postCreate, resume
        // and visible run.
        controller = Robolectric.buildActivity(ReeznPlayer.class, intent).create();
        controller.get().playerController.getPlayer().addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadCompleted(EventTime time, LoadEventInfo info, MediaLoadData data) {
                // Keeps only the last path segment, which playsOn matches by prefix.
                loaded.add(info.uri.getLastPathSegment());
            }
        });
        controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /** Runs the main looper and moves the clock on, so the player's own thread gets its timed work done. */
    private static void await(BooleanSupplier condition) {
        // The deadline uses the wall clock, because the looper clock is moved by hand below.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting, playing " + lastPlayer);
            // Advances the main looper's clock by 20 ms and runs what falls due, such as timed
            // tasks posted to it.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                // The real sleep gives the player's playback thread time to run, since it is not
                // driven by the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Holds the server and title from the latest call of playing. It is used only in await's
     * timeout message.
     */
    private static String lastPlayer;

    private static String playing(ReeznPlayer activity) {
        lastPlayer = activity.getServerHelper().getCurrentServerName() + " " + activity.getIntent().getStringExtra("Title");
        ExoPlayer player = activity.playerController.getPlayer();
        // Returns an empty string when nothing is loaded, so endsWith and contains checks fail
        // instead of throwing.
        return player.getCurrentMediaItem() == null ? "" : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static boolean hasTracks(ReeznPlayer activity) {
        // At least three track groups are taken to mean the master playlist's tracks are known.
        // The first test finds two video and two audio tracks.
        return activity.playerController.getPlayer().getCurrentTracks().getGroups().size() >= 3;
    }

    private static View row(View panel, int recyclerId, int position) {
        RecyclerView list = panel.findViewById(recyclerId);
        // A row's view holder exists only after the list is laid out, so the code waits for it.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void playsMovieFromFirstServerWithTracksOfTheMasterPlaylist() {
        ReeznPlayer activity = play("1001", "movie", 0);
        await(() -> hasTracks(activity));

        assertEquals("VixSrc", activity.getServerHelper().getCurrentServerName());
        // The URL is passed as the message, so a failure shows what is playing instead.
        assertTrue(playing(activity), playing(activity).endsWith("/streams/hls/vixsrc-m1001/master.m3u8"));
        int video = 0, audio = 0;
        for (Tracks.Group group : activity.playerController.getPlayer().getCurrentTracks().getGroups()) {
            // Sums tracks by type across all groups, since one group can hold several renditions.
            if (group.getType() == C.TRACK_TYPE_VIDEO) video += group.length;
            if (group.getType() == C.TRACK_TYPE_AUDIO) audio += group.length;
        }
        assertEquals(2, video);
        assertEquals(2, audio);
    }

    @Test
    public void fallsBackToNextServerWhenOneFails() {
        // VixSrc doesn't carry 2021 movies; HDbox finds it by the title and year of the movie details.
        ReeznPlayer activity = play("1002", "movie", 0);
        // Waits for the stream URL itself to switch to the HDbox one, not just the server name.
        await(() -> playing(activity).contains("hdbox-m1002"));

        assertEquals("HDbox", activity.getServerHelper().getCurrentServerName());
        // Source 0, the first server tried, is left marked FAILED after the fallback.
        assertEquals(StreamSource.ExtractionState.FAILED, activity.getServerHelper().streamSources.get(0).getState());
        assertTrue(playing(activity).endsWith("/q1080.m3u8"));
    }

    @Test
    public void unreleasedTitleFailsOnEveryServerWithOneError() {
        // Movie 1009 comes out in two weeks: it has details, but no server carries it yet.
        ReeznPlayer activity = play("1009", "movie", 0);
        // The error layout appears only after every server has been tried.
        await(() -> activity.ui.errorLayout.getVisibility() == View.VISIBLE);

        assertTrue(TestUtil.texts(activity.ui.errorLayout).contains("All servers failed to load."));
        // No source may end in SUCCESS. The message names the source that did.
        for (StreamSource source : activity.getServerHelper().streamSources) {
            assertTrue(source.getDisplayName(), source.getState() != StreamSource.ExtractionState.SUCCESS);
        }
    }

    @Test
    public void anEpisodeNotOutYetFailsOnEveryServerWithOneError() {
        // HDbox knows the show but has no stream for its episode 99.
        RuntimeEnvironment.getApplication().getSharedPreferences("watched_data", Context.MODE_PRIVATE).edit().putString("watched_data",
                "[{\"id\":\"2001\",\"type\":\"tv\",\"season\":\"1\",\"episode\":\"99\",\"position\":\"0\"}]").commit();
        // The seeded history above points the show at season 1, episode 99, so that episode is
        // what the player starts.
        ReeznPlayer activity = play("2001", "tv", 0);
        await(() -> activity.ui.errorLayout.getVisibility() == View.VISIBLE);
        assertTrue(TestUtil.texts(activity.ui.errorLayout).contains("All servers failed to load."));
    }

    @Test
    public void userPicksAnotherServerInTheSettingsPanel() {
        ReeznPlayer activity = play("1001", "movie", 0);
        await(() -> hasTracks(activity));

        activity.ui.menuButton.performClick();
        // The menu opens a side panel fragment tagged "pref_side_menu". Idling the looper lets the
        // fragment create its view.
        ShadowLooper.idleMainLooper();
        View panel = activity.getSupportFragmentManager().findFragmentByTag("pref_side_menu").requireView();
        // Row 2 of the server list is VidLink, and the stream reloads from the VidLink URL.
        row(panel, R.id.recycler_server, 2).performClick();
        await(() -> playing(activity).contains("vidlink-m1001"));

        assertEquals("VidLink", activity.getServerHelper().getCurrentServerName());
        // The choice is also stored in prefsViewModel, which the panel reads.
        assertEquals("VidLink", activity.prefsViewModel.getServerName().getValue());
    }

    @Test
    public void qualityAndAudioTrackChoicesBecomeTrackOverridesAndPlayOn() {
        ReeznPlayer activity = play("1001", "movie", 0);
        await(() -> hasTracks(activity));

        activity.ui.menuButton.performClick();
        ShadowLooper.idleMainLooper();
        // Auto comes first, then one entry per video rendition of the master playlist with its
        // height and bitrate.
        assertEquals("[Auto, 720p HD (1.5 Mbps), 360p (0.6 Mbps)]",
                String.valueOf(activity.prefsViewModel.getAvailableQualities().getValue()));
        View panel = activity.getSupportFragmentManager().findFragmentByTag("pref_side_menu").requireView();
        // Row 2 is the 360p entry.
        row(panel, R.id.recycler_quality, 2).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("360p (0.6 Mbps)", activity.prefsViewModel.getQuality().getValue());
        // The choice becomes a video TrackSelectionOverride whose chosen format is 360 high.
        assertEquals(360, override(activity, C.TRACK_TYPE_VIDEO).height);
        // It then has to load 360p segments and keep playing at that height.
        playsOn(activity, "v360_seg");
        assertEquals(360, activity.playerController.getPlayer().getVideoFormat().height);

        row(panel, R.id.recycler_quality, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(720, override(activity, C.TRACK_TYPE_VIDEO).height);
        playsOn(activity, "v720_seg");
        assertEquals(720, activity.playerController.getPlayer().getVideoFormat().height);

        row(panel, R.id.recycler_quality, 0).performClick();
        ShadowLooper.idleMainLooper();
        // Auto removes the video override entirely instead of pinning a track.
        assertTrue(activity.playerController.getPlayer().getTrackSelectionParameters().overrides.values().stream()
                .noneMatch(o -> o.getType() == C.TRACK_TYPE_VIDEO));
        // With Auto no one playlist is expected, so only steady progress is checked.
        playsOn(activity, null);

        activity.ui.BtnSubtitleSound.performClick();
        ShadowLooper.idleMainLooper();
        java.util.List<String> audio = activity.subtitleViewModel.getAvailableAudioTracks().getValue();
        // Auto plus one entry per audio language.
        assertEquals(3, audio.size());
        assertTrue(String.valueOf(audio), audio.get(0).equals("Auto") && audio.contains("English (2ch)"));
        int french = activity.subtitleViewModel.getAvailableAudioTracks().getValue().indexOf("Français (2ch)");
        // Takes the index in the list of choices together with its label.
        activity.onAudioTrackSelected(french, "Français (2ch)");
        ShadowLooper.idleMainLooper();

        // The audio override pins the French rendition, whose segments must load next.
        assertEquals("fr", override(activity, C.TRACK_TYPE_AUDIO).language);
        playsOn(activity, "a_fr_seg");
        assertEquals("fr", activity.playerController.getPlayer().getAudioFormat().language);

        // English comes in the video segments, which may all be buffered by now.
        activity.onAudioTrackSelected(audio.indexOf("English (2ch)"), "English (2ch)");
        // English has no separate segments to wait for, so playsOn checks only that playback goes
        // on.
        ShadowLooper.idleMainLooper();
        assertEquals("en", override(activity, C.TRACK_TYPE_AUDIO).language);
        playsOn(activity, null);
        assertEquals("en", activity.playerController.getPlayer().getAudioFormat().language);
    }

    /**
     * After a choice: a file of the chosen playlist (if one is named) has loaded and the position moves on 2 s, with no
     * player error.
     */
    private void playsOn(ReeznPlayer activity, String prefix) {
        ExoPlayer player = activity.playerController.getPlayer();
        // Progress is measured from this position. The player has to get more than 2000 ms past
        // it.
        long from = player.getCurrentPosition();
        TestUtil.runClock(() -> {
            // Checked on every pass, so a player error fails the test at once instead of timing
            // out.
            assertNull(String.valueOf(player.getPlayerError()), player.getPlayerError());
            return (prefix == null || loaded.stream().anyMatch(file -> file.startsWith(prefix)))
                    && player.getCurrentPosition() > from + 2000;
        }, 20);
        // Cleared so the next check sees only files loaded after this point.
        loaded.clear();
    }

    private static androidx.media3.common.Format override(ReeznPlayer activity, int type) {
        for (TrackSelectionOverride o : activity.playerController.getPlayer().getTrackSelectionParameters().overrides.values()) {
            // Returns the format of the first track index in the first override of the given type.
            // With no such override the method throws.
            if (o.getType() == type) return o.mediaTrackGroup.getFormat(o.trackIndices.get(0));
        }
        throw new AssertionError("no override of type " + type);
    }

    @Test
    public void hdboxDubsAreTheAudioChoicesAndReloadTheStream() {
        ReeznPlayer activity = play("1001", "movie", 0);
        await(() -> hasTracks(activity));
        // Switching directly, bypassing the panel, makes HDbox extract the movie from scratch.
        activity.getServerHelper().switchServer("HDbox");
        await(() -> playing(activity).contains("hdbox-m1001-en/q1080"));

        // HDbox serves one stream per quality: the one picked is saved and asked for when it extracts again.
        activity.ui.menuButton.performClick();
        // Idles so the side panel fragment's view is created.
        ShadowLooper.idleMainLooper();
        // HDbox lists its own stream qualities, with no Auto entry.
        assertEquals("[1080p, 720p]", String.valueOf(activity.prefsViewModel.getAvailableQualities().getValue()));
        View panel = activity.getSupportFragmentManager().findFragmentByTag("pref_side_menu").requireView();
        // Row 1 is 720p. The stream reloads from the q720 URL in place of q1080.
        row(panel, R.id.recycler_quality, 1).performClick();
        await(() -> playing(activity).contains("hdbox-m1001-en/q720"));

        activity.ui.BtnSubtitleSound.performClick();
        ShadowLooper.idleMainLooper();
        // For HDbox the audio choices are its language versions, not tracks inside one stream.
        assertEquals("[English, French dub (Dubbed)]", String.valueOf(activity.subtitleViewModel.getAvailableAudioTracks().getValue()));
        // The extractor's static list still holds both qualities after the reload.
        assertEquals(2, HDboxExtractor.availableQualities.size());

        // Choosing the dub loads the French stream and keeps the 720p quality picked above.
        activity.onAudioTrackSelected(1, "French dub (Dubbed)");
        await(() -> playing(activity).contains("hdbox-m1001-fr/q720"));
        // The Title extra is rewritten with a DUB marker and the dub's key, so a later extraction
        // asks for the same dub.
        assertTrue(activity.getIntent().getStringExtra("Title").startsWith("DUB||m1001_fr||"));
    }

    @Test
    public void resumesSavedEpisodeAndSavesProgressWhenPaused() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeded history says season 1, episode 3 was left at 25000 ms, so the player should start
        // there.
        context.getSharedPreferences("watched_data", Context.MODE_PRIVATE).edit().putString("watched_data",
                "[{\"id\":\"2001\",\"type\":\"tv\",\"season\":\"1\",\"episode\":\"3\",\"position\":\"25000\"}]").commit();
        ReeznPlayer activity = play("2001", "tv", 0);
        // Waits for a known duration too, since the resumed position is meaningful only once the
        // stream is prepared.
        await(() -> hasTracks(activity) && activity.playerController.getPlayer().getDuration() > 0);

        assertTrue(playing(activity), playing(activity).endsWith("vixsrc-s2001-1-3/master.m3u8"));
        activity.playerController.getPlayer().pause();
        // The upper bound of 30000 allows up to 5 s of play after the resume.
        assertTrue(String.valueOf(activity.getCurrentPosition()), activity.getCurrentPosition() >= 25000 && activity.getCurrentPosition() < 30000);

        activity.playerController.seekTo(40000);
        // Pausing the activity writes the progress, which reaches the preferences asynchronously,
        // so the code waits for 40000 to appear.
        controller.pause();
        await(() -> context.getSharedPreferences("watched_data", Context.MODE_PRIVATE)
                .getString("watched_data", "").contains("\"position\":\"40000\""));
        String saved = context.getSharedPreferences("watched_data", Context.MODE_PRIVATE).getString("watched_data", "");
        // The entry also records the 60000 ms duration and an S1E3 label.
        assertTrue(saved, saved.contains("\"season\":\"1\"") && saved.contains("\"episode\":\"3\"")
                && saved.contains("\"duration\":\"60000\"") && saved.contains("S1E3"));
    }

    @Test
    public void controlsSeekLockSpeedAspectDoubleTapAndPictureInPicture() {
        // Starts at 20000 ms via the StartPosition extra.
        ReeznPlayer activity = play("1001", "movie", 20000);
        await(() -> hasTracks(activity) && activity.playerController.getPlayer().isPlaying());
        ExoPlayer player = activity.playerController.getPlayer();
        PlayerUiController ui = activity.ui;
        ui.playPauseButton.performClick();
        assertTrue(!player.getPlayWhenReady());
        // Seeks back to 20000 after the pause so the skip steps below start from a known point.
        player.seekTo(20000);

        ui.btn_forward.performClick();
        // Each skip button moves 10000 ms: forward gives 30000, and two rewinds give 10000.
        assertEquals(30000, player.getCurrentPosition());
        ui.btn_rewind.performClick();
        ui.btn_rewind.performClick();
        assertEquals(10000, player.getCurrentPosition());

        ui.btn_lock.performClick();
        ShadowLooper.idleMainLooper();
        // Locking hides the top controls and shows only the unlock button until it is tapped.
        assertEquals(View.VISIBLE, ui.btn_unlock.getVisibility());
        assertEquals(View.GONE, ui.topControls.getVisibility());
        ui.btn_unlock.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, ui.topControls.getVisibility());

        ui.btn_playback_speed.performClick();
        ShadowLooper.idleMainLooper();
        // One tap of the speed button moves playback from the default 1.0 to 1.25.
        assertEquals(1.25f, player.getPlaybackParameters().speed, 0.001f);
        assertEquals("1.25x", ui.textview_speed.getText().toString());

        ui.btn_aspect_ratio.performClick();
        ShadowLooper.idleMainLooper();
        // One tap of the aspect button switches the resize mode to FILL.
        assertEquals(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL, ui.playerView.getResizeMode());

        // A double tap on the right third skips 10 s.
        int w = ui.playerView.getWidth(), h = ui.playerView.getHeight();
        // The player view must have been measured, or the touch coordinates below would all be 0.
        assertTrue(w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();
        // Two down and up pairs 120 ms apart at 90% of the width and mid height make a double tap
        // on the right third.
        touch(ui.playerView, t, MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.5f);
        touch(ui.playerView, t + 50, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f);
        touch(ui.playerView, t + 120, MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.5f);
        touch(ui.playerView, t + 160, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f);
        // 10000 plus the 10000 ms skip gives 20000, and the overlay shows "+10 s".
        assertEquals(20000, player.getCurrentPosition());
        assertEquals("+10 s", ui.forwardText.getText().toString());

        ui.pipButton.performClick();
        // The PiP button puts the activity into picture-in-picture mode.
        assertTrue(activity.isInPictureInPictureMode());
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down time and event time are both set to the given time, and meta state is 0. The event
        // is recycled after dispatch, since obtain took it from a pool.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void readyUrlsPlayWithoutExtractionAndSaveNoHistory() {
        Context context = RuntimeEnvironment.getApplication();
        String url = TestUtil.server().baseUrl() + "streams/hls/ready-m1003/master.m3u8";
        Intent intent = new Intent(context, ReeznPlayer.class);
        // The "ReadyVod" type with a MediaUrls list hands the player finished stream URLs, so no
        // server extraction runs.
        intent.putExtra("MediaType", "ReadyVod");
        intent.putExtra("ItemId", "ready-1");
        intent.putExtra("Title", "Sunday at the Pickle Fair");
        intent.putStringArrayListExtra("MediaUrls", new java.util.ArrayList<>(java.util.Collections.singletonList(url)));
        // Built with setup() in one step, since this test does not read the loaded file list.
        controller = Robolectric.buildActivity(ReeznPlayer.class, intent).setup();
        ReeznPlayer activity = controller.get();
        await(() -> hasTracks(activity));

        assertEquals(url, playing(activity));
        // With no named servers, the first URL is labelled "Server 1".
        assertEquals("Server 1", activity.prefsViewModel.getServerName().getValue());
        activity.playerController.seekTo(30000);
        // Pausing would save progress for a normal title. Here the history must not gain the
        // "ready-1" id.
        controller.pause();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getServerHelper().getCurrentStreamSource());
        assertTrue(!context.getSharedPreferences("watched_data", Context.MODE_PRIVATE).getString("watched_data", "").contains("ready-1"));
    }
}
