/*
 * Opens ReeznPlayer with Robolectric on a tall portrait screen against the stub server and
 * exercises what surrounds playback: the episodes side panel and its season picker, the trailer
 * and save actions under a movie, handing the playing title to a cast session, and the ads shown
 * to non-premium users. play stores the tutorial and subtitle flags, then builds the activity
 * through the controller field that close tears down after each test. Several checks read or write
 * the player's private fields through ReflectionHelpers. The cast test builds Cast objects without
 * running their constructors. Episode and ad checks run the player clock through TestUtil until
 * playback reaches the state they need.
 */
package com.norrotec.rplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.TrailerActivity;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.stub.LocalServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** C5, C8 and C9: the panels under and beside the player, casting the playing title, and the player's ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SubsPlayerPanelsTest {

    /**
     * Holds the activity last built by play; the ad test destroys one player itself and then calls
     * play again, so close sees only the latest.
     */
    private ActivityController<ReeznPlayer> controller;

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @After
    public void close() {
        // Null when a test failed before calling play, and then there is nothing to tear down.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * setClass changes the passed Intent itself, which lets the ad test hand over the Intent that
     * LiveTvLauncher started.
     */
    ReeznPlayer play(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        // Tutorial marked seen and OpenSubtitles off, committed before the activity reads them.
        context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putBoolean("has_seen_player_tutorial", true).putBoolean("enable_opensubtitles", false).commit();
        controller = Robolectric.buildActivity(ReeznPlayer.class, intent.setClass(context, ReeznPlayer.class)).setup();
        return controller.get();
    }

    @Test
    public void theEpisodesPanelPlaysAnotherEpisodeAndTheTabsShowEpisodesAndSimilarTitles() {
        ReeznPlayer player = play(new Intent().putExtra("ItemId", "2001").putExtra("ItemType", "tv")
                .putExtra("Season", "1").putExtra("Episode", "1"));
        ViewPager2 pager = player.findViewById(R.id.view_pager);
        // Two pages, which the test name gives as the episodes tab and the similar-titles tab.
        assertEquals(2, pager.getAdapter().getItemCount());

        player.findViewById(R.id.imageview_playlist).performClick();
        // Runs pending main-thread work so the side menu is attached before its episode list is
        // looked up.
        ShadowLooper.idleMainLooper();
        RecyclerView episodes = player.findViewById(R.id.menu_container).findViewById(R.id.recycler_view_episodes);
        // More than two rows means season 1 has loaded, which the later pick of row 1 and the
        // next-episode chain from 2 up to 4 rely on.
        TestUtil.waitFor(() -> episodes.getChildCount() > 2);

        // Season 2 picked and then season 1 again before season 2's answer comes: that late answer changes nothing.
        String seasonOne = TestUtil.texts(episodes);
        // The stub server's route map is changed through reflection. Season 2's path gets a
        // handler that blocks until release, then answers through the general /tmdb/3/ route, and
        // counts answered down in every case.
        Map<String, LocalServer.Route> routes = ReflectionHelpers.getField(TestUtil.server(), "routes");
        LocalServer.Route tmdb = routes.get("/tmdb/3/");
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        routes.put("/tmdb/3/tv/2001/season/2", (method, path, query, body) -> {
            try {
                // The wait is capped at 10 seconds, so a failure before release.countDown still
                // lets the server thread finish.
                release.await(10, TimeUnit.SECONDS);
                return tmdb.answer(method, path, query, body);
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                answered.countDown();
            }
        });
        try {
            // Picking item 1 and then item 0 asks for season 2 and then season 1, so season 1's
            // answer arrives while season 2's is held.
            for (int pick : new int[] {1, 0}) {
                player.findViewById(R.id.btn_season_selector).performClick();
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(pick);
            }
            TestUtil.waitFor(() -> seasonOne.equals(TestUtil.texts(episodes)));
            release.countDown();
            // After release, the late answer gets 1.5 s beyond the route's return to reach the
            // panel before the list is compared again.
            long settled = System.currentTimeMillis() + 1500;
            TestUtil.waitFor(() -> answered.getCount() == 0 && System.currentTimeMillis() > settled);
            assertEquals(seasonOne, TestUtil.texts(episodes));
        } finally {
            // Removed in finally so the blocking handler never stays in the map, even when an
            // assertion fails.
            routes.remove("/tmdb/3/tv/2001/season/2");
        }
        // Row 1 is episode 2 of season 1; picking it also closes the side panel.
        episodes.getChildAt(1).findViewById(R.id.root_layout).performClick();
        TestUtil.waitFor(() -> "2".equals(player.getIntent().getStringExtra("Episode")));
        TestUtil.waitFor(() -> !player.getSupportFragmentManager().findFragmentByTag("playlist_side_menu").isAdded());

        // Played to its end, an episode starts the next one while autoplay is on (the default).
        Player exo = TestUtil.player(player);
        playToTheEnd(exo);
        // Autoplay is on by default, so reaching the end moves the Intent's Episode from 2 to 3.
        TestUtil.runClock(() -> "3".equals(player.getIntent().getStringExtra("Episode")), 20);

        // The next-episode button moves on from the episode now playing.
        TestUtil.waitFor(() -> player.findViewById(R.id.linear_next_episode).isEnabled());
        // Clicked only once the button is enabled; from episode 3 it must give 4.
        player.findViewById(R.id.linear_next_episode).performClick();
        TestUtil.waitFor(() -> "4".equals(player.getIntent().getStringExtra("Episode")));

        // With autoplay off, the episode ends there.
        player.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putBoolean("autoplay", false).commit();
        playToTheEnd(exo);
        // With autoplay off, the player stays in STATE_ENDED and Episode remains 4.
        TestUtil.runClock(() -> exo.getPlaybackState() == Player.STATE_ENDED, 20);
        assertEquals("4", player.getIntent().getStringExtra("Episode"));
    }

    /** Waits for the playing episode's stream, then seeks to its last seconds. */
    private static void playToTheEnd(Player exo) {
        // The seek needs a known duration, so it waits for READY with a positive duration; seeking
        // to 2000 ms before the end leaves only a short stretch to play.
        TestUtil.runClock(() -> exo.getPlaybackState() == Player.STATE_READY && exo.getDuration() > 0, 20);
        exo.seekTo(exo.getDuration() - 2000);
    }

    @Test
    public void theDetailsUnderTheMoviePlayerSaveItAndOpenItsTrailer() {
        ReeznPlayer player = play(new Intent().putExtra("ItemId", "1002").putExtra("ItemType", "movie"));
        // Trailer and save are clicked only once vodInfoHelper holds both a trailer key and the
        // current movie.
        TestUtil.waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(player, "vodInfoHelper"), "trailerKey") != null
                && ReflectionHelpers.getField(ReflectionHelpers.getField(player, "vodInfoHelper"), "currentMovie") != null);
        player.findViewById(R.id.linear_trailer).performClick();
        Intent trailer = shadowOf(player).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), trailer.getComponent().getClassName());
        assertNotNull(trailer.getStringExtra("key"));

        player.findViewById(R.id.linear_save).performClick();
        TestUtil.waitFor(() -> ShadowToast.showedToast(player.getString(R.string.toast_item_added_to_library)));
        // The library file must now hold the movie's id, as the JSON fragment "id":"1002".
        assertTrue(ExternalWatchlistHelper.loadWatchlist(player, "reezn_library.json", "[]").contains("\"id\":\"1002\""));
    }

    /** A cast session the host's device would give: its client keeps the load requests it is sent. */
    static class RecordingClient extends RemoteMediaClient {
        /**
         * Its initializer does not run when the object is built through bare, so the test sets
         * this field by reflection.
         */
        final List<MediaLoadRequestData> loads = new ArrayList<>();

        RecordingClient() {
            // No argument reaches the parent; load is overridden to record each request instead of
            // sending it, and it returns null since no result is awaited.
            super(null);
        }

        @Override
        public com.google.android.gms.common.api.PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
            loads.add(request);
            return null;
        }
    }

    /**
     * Builds an instance through a serialization constructor bound to Object's no-argument
     * constructor, so no constructor or field initializer of type or its superclasses below Object
     * runs.
     */
    static <T> T bare(Class<T> type) throws Exception {
        Constructor<?> object = Object.class.getDeclaredConstructor();
        Constructor<?> c = sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(type, object);
        return type.cast(c.newInstance());
    }

    @Test
    public void aStartedCastSessionIsSentThePlayingTitle() throws Exception {
        ReeznPlayer player = play(new Intent().putExtra("ItemId", "1001").putExtra("ItemType", "movie"));
        TestUtil.waitFor(() -> ReflectionHelpers.getField(player, "currentMediaUrl") != null);
        RecordingClient client = bare(RecordingClient.class);
        ReflectionHelpers.setField(client, "loads", new ArrayList<>());
        CastSession session = bare(CastSession.class);
        // The recording client is put into the session's zzj field; the test then counts loads on
        // that client, so the player's listener must reach it through this session.
        ReflectionHelpers.setField(CastSession.class, session, "zzj", client);

        SessionManagerListener<CastSession> listener = ReflectionHelpers.getField(player, "sessionManagerListener");
        // Calls the player's own listener directly, as if the session had just started.
        listener.onSessionStarted(session, "session-1");
        assertEquals(1, client.loads.size());
        MediaLoadRequestData request = client.loads.get(0);
        assertEquals(ReflectionHelpers.getField(player, "currentMediaUrl"), request.getMediaInfo().getContentId());
        // 1 is the Cast SDK's STREAM_TYPE_BUFFERED, the stream type of a file rather than a live
        // stream.
        assertEquals(1, request.getMediaInfo().getStreamType());
        assertEquals(Boolean.TRUE, request.getAutoplay());
    }

    @Test
    public void nonPremiumUsersGetTheBannerUnderThePlayerAndAWebAdOnEverySeventhChannel() {
        // The license check runs first and the main looper is idled so its result is settled
        // before the player is built.
        PremiumManager.getInstance().checkLicense(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        ReeznPlayer player = play(new Intent().putExtra("ItemId", "1003").putExtra("ItemType", "movie"));
        FrameLayout slot = player.findViewById(R.id.ironsource_banner_1);
        // The banner gets a nonzero minimum height once loaded, so waiting for that means it is in
        // place.
        TestUtil.waitFor(() -> slot.getChildCount() == 1 && slot.getChildAt(0).getMinimumHeight() > 0);
        assertTrue(slot.getChildAt(0) instanceof IronSourceBannerLayout);
        assertEquals(true, ReflectionHelpers.getField(ReflectionHelpers.getField(player, "adHelper"), "isIronSourceLoaded"));
        // The movie player is torn down here before the live player replaces it in controller.
        controller.pause().stop().destroy();

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A plain host activity starts live TV through LiveTvLauncher, and the Intent it started
        // is then opened with play.
        LiveTvLauncher.launch(host, null);
        ReeznPlayer live = play(shadowOf(host).getNextStartedActivity());
        View overlay = live.findViewById(R.id.live_ad_overlay);
        // Channels 1 to 6 play with the overlay hidden; each turn waits for the Intent's Title to
        // change, which marks the switch to the next channel.
        for (int channel = 1; channel < 7; channel++) {
            String title = awaitReady(live);
            assertEquals(View.GONE, overlay.getVisibility());
            live.findViewById(R.id.btn_next_channel).performClick();
            TestUtil.waitFor(() -> !title.equals(live.getIntent().getStringExtra("Title")));
        }
        awaitReady(live);
        // The seventh channel shows the web ad overlay.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        WebView ad = live.findViewById(R.id.live_ad_webview);
        // The ad page is loaded as data with a base URL, and its HTML must reference the stub's
        // ads/live.html.
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains(TestUtil.server().baseUrl() + "ads/live.html"));
        String countdown = ((TextView) live.findViewById(R.id.live_ad_countdown)).getText().toString();
        // The countdown text reads as the skipping_ad string followed by a number of seconds
        // ending in " s".
        assertTrue(countdown, countdown.startsWith(live.getString(R.string.skipping_ad)) && countdown.endsWith(" s"));
        // Five seconds of main looper time must be enough for the overlay to hide again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** Waits, with the clock running, until the live channel playing is ready, and gives its title. */
    private static String awaitReady(ReeznPlayer live) {
        Player player = TestUtil.player(live);
        TestUtil.runClock(() -> player.getPlaybackState() == Player.STATE_READY, 10);
        return live.getIntent().getStringExtra("Title");
    }
}
