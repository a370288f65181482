/*
 * Robolectric tests that drive the app's download flow end to end against the local test server. A
 * title screen's download sheet picks a server, a quality and a subtitle, and the tracker's
 * download manager fetches the chosen stream. The control service reports progress in
 * notifications, and the Local tab lists, pauses, resumes, deletes and retries entries. The
 * offline tests stop the server and play from the download, checking the title text, subtitles,
 * the end of playback and the watch-history entry. Each test starts with the tracker and manager
 * singletons cleared by Downloads.forget and ends with Downloads.reset releasing them. Every test
 * that downloads calls Downloads.start first, so the network looks validated and unmetered.
 */
package com.norrotec.rplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.scheduler.Requirements;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.activities.WatchedActivity;
import com.norrotec.rplayer.downloader.DownloadControlService;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.downloader.DownloadUtil;
import com.norrotec.rplayer.features.mainfragments.FragmentLocal;
import com.norrotec.rplayer.features.player.PlayerSubtitleViewModel;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.models.SubtitleInfo;
import com.norrotec.rplayer.player.SubsPlayerSubtitlesTest;
import com.norrotec.rplayer.stub.LocalServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** F1 to F3: a title downloaded with its quality and subtitles, the Local tab, and offline playback; their error paths. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Server base URL, read once for the class. Expected URIs are this prefix with a relative path
     * appended directly, e.g. base + "media/clip-a.mp4", so no separator is added here.
     */
    private static String base;
    private Application app;

    @BeforeClass
    public static void startServer() {
        // The offline tests stop the server and restart it on the same port, so this value stays
        // valid for every test in the class.
        base = TestUtil.server().baseUrl();
    }

    @Before
    public void setUp() throws Exception {
        // Cleared before anything touches DownloadUtil, so getInstance builds a manager for this
        // test's application rather than returning one left behind by an earlier test.
        Downloads.forget();
        app = RuntimeEnvironment.getApplication();
        // The control service's notifications are read back through the NotificationManager
        // shadow, so the permission is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void releaseDownloads() throws Exception {
        // Releases the manager and its SimpleCache after each test, so the next test's manager
        // opens its own cache instead of sharing files with this one.
        Downloads.reset();
    }

    /**
     * Reads a private field declared on the target's runtime class. getDeclaredField does not
     * search superclasses. Any reflection failure becomes an AssertionError carrying its cause, so
     * the test fails instead of throwing a checked exception.
     */
    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A title screen, once its details are in. */
    private static VodInfoActivity titleScreen(String id, String type, String title) {
        // The two extras select which title the activity loads from the server.
        Intent intent = new Intent().putExtra("ItemId", id).putExtra("ItemType", type);
        VodInfoActivity vod = Robolectric.buildActivity(VodInfoActivity.class, intent).setup().get();
        // The details arrive asynchronously. Waiting for the expected title and a non-empty year
        // ensures the caller's later clicks act on a loaded screen.
        TestUtil.waitFor(() -> title.equals(field(vod, "currentTitle")) && !"".equals(field(vod, "currentYear")));
        return vod;
    }

    /**
     * On the download sheet just opened: picks the server by its name, waits for its qualities and subtitles (the
     * default language, English, is chosen), picks the quality by its label and starts; the download completes.
     */
    private static void downloadOnTheSheet(String server, String quality, String downloadId) {
        // The most recent dialog is the sheet opened by the caller's click just before this method
        // runs.
        Dialog sheet = ShadowDialog.getLatestDialog();
        LinearLayout servers = sheet.findViewById(R.id.sheet_server_container);
        // Matching uses text containment over each row's texts, so every row whose text includes
        // the name is clicked, not only the first.
        for (int i = 0; i < servers.getChildCount(); i++) {
            if (TestUtil.texts(servers.getChildAt(i)).contains(server)) servers.getChildAt(i).performClick();
        }
        ViewFlipper flipper = sheet.findViewById(R.id.sheet_view_flipper);
        // Displayed child 2 of the flipper is treated as the panel with qualities and subtitles.
        // Downloads.await idles the main looper between polls, for up to 20 s.
        Downloads.await(() -> flipper.getDisplayedChild() == 2, 20);
        // Both callers store "en" as default_subtitle_lang before the screen opens, so the sheet
        // must preselect English.
        assertEquals("English", ((TextView) sheet.findViewById(R.id.sheet_subtitle_choice_text)).getText().toString());
        RecyclerView qualities = sheet.findViewById(R.id.sheet_quality_recyclerview);
        // The server offers exactly two qualities for each title tested here.
        TestUtil.waitFor(() -> qualities.getChildCount() == 2);
        Button start = sheet.findViewById(R.id.sheet_start_download_button);
        // Start stays disabled until a quality row is clicked. The later check that it is enabled
        // confirms a row with the given label was found.
        assertFalse(start.isEnabled());
        for (int i = 0; i < qualities.getChildCount(); i++) {
            View row = qualities.getChildAt(i);
            if (quality.equals(((TextView) row.findViewById(R.id.quality_label)).getText().toString())) row.performClick();
        }
        assertTrue(start.isEnabled());
        start.performClick();
        // The sheet is expected to close once the download has started. The check comes after
        // completion, with up to 30 s allowed.
        Downloads.await(() -> Downloads.state(downloadId) == Download.STATE_COMPLETED, 30);
        assertFalse(sheet.isShowing());
    }

    /** The subtitle files downloaded beside a title. */
    private List<String> subtitles(String downloadId) {
        // Subtitles sit under the external files directory in "Subtitles/<downloadId>". dir.list()
        // returns null while the directory is missing, hence the null check before reading its
        // length.
        File dir = new File(app.getExternalFilesDir(null), "Subtitles/" + downloadId);
        Downloads.await(() -> dir.list() != null && dir.list().length > 0, 10);
        return Arrays.asList(dir.list());
    }

    /** The title screen's Download button: the movie from VixSrc in 720p, with the English subtitles. */
    private void downloadMovie() {
        // commit() writes synchronously, so the sheet already reads "en" when it opens.
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("default_subtitle_lang", "en").commit();
        // Sets up the network before the screen exists, so the manager it creates can download at
        // once.
        Downloads.start();
        titleScreen("1001", "movie", "The Glass Meridian").findViewById(R.id.btn_download).performClick();
        // "movie_1001" is the download id expected for movie 1001. The same pattern gives
        // show_2001_s1_e2 for an episode.
        downloadOnTheSheet("VixSrc", "720p - HD", "movie_1001");
    }

    @Test
    public void aMovieDownloadsTheChosenQualityAndSubtitlesInTheService() {
        downloadMovie();
        Download download = Downloads.find("movie_1001");
        // The request points at the 720p variant playlist, so the sheet's chosen quality decides
        // the URI stored in the download.
        assertEquals(base + "streams/hls/vixsrc-m1001/v720.m3u8", download.request.uri.toString());
        // The title travels in the download's metadata bundle, which the Local tab and
        // Downloads.find match on.
        assertEquals("The Glass Meridian", DownloadTracker.getMediaMetadata(download).getString("title"));
        assertEquals("[en.srt]", subtitles("movie_1001").toString());

        // The service the download started posts its progress and stops when the manager is idle.
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records the start request but does not run the service. The test builds the
        // service from the recorded intent and delivers one start command (flags 0, start id 1).
        assertEquals(DownloadControlService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadControlService> service = Robolectric.buildService(DownloadControlService.class, started)
                .create().startCommand(0, 1);
        // waitFor polls until the service has called stopSelf.
        TestUtil.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification ids are not known here, so every posted notification is scanned and any
        // match sets the flag.
        boolean complete = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            complete |= "The Glass Meridian".equals(shadowOf(n).getContentTitle().toString())
                    && "Download complete".equals(shadowOf(n).getContentText().toString());
        }
        assertTrue(complete);
    }

    @Test
    public void anHdboxMovieAndAnEpisodeDownloadWithTheirSubtitles() throws Exception {
        // Same preference and network setup as downloadMovie, before the HDbox movie's screen
        // opens.
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("default_subtitle_lang", "en").commit();
        Downloads.start();
        titleScreen("1002", "movie", "Ember Run").findViewById(R.id.btn_download).performClick();
        downloadOnTheSheet("HDbox", "720p", "movie_1002");
        // Only the path prefix is checked. The "-en" in it shows the English subtitle choice is
        // part of the HDbox stream path, while the variant file name is left open.
        assertTrue(Downloads.find("movie_1002").request.uri.toString().contains("/streams/hls/hdbox-m1002-en/"));
        // contains() allows other files beside en.srt. The message prints the directory listing
        // when the check fails.
        assertTrue(subtitles("movie_1002").toString(), subtitles("movie_1002").contains("en.srt"));

        RecyclerView episodes = titleScreen("2001", "tv", "The Lantern Keepers").findViewById(R.id.recycler_episodes);
        // The show lists four episode rows. Row 1 is the second, which yields the id
        // show_2001_s1_e2.
        TestUtil.waitFor(() -> episodes.getChildCount() == 4);
        episodes.getChildAt(1).findViewById(R.id.download_layout).performClick();
        downloadOnTheSheet("VixSrc", "720p - HD", "show_2001_s1_e2");
        assertEquals(base + "streams/hls/vixsrc-s2001-1-2/v720.m3u8", Downloads.find("show_2001_s1_e2").request.uri.toString());
        assertEquals("[en.srt]", subtitles("show_2001_s1_e2").toString());

        // Offline, the episode keeps its show's name, season and episode, and stays at its end with autoplay on; its
        // history entry opens it offline again under the same name.
        int port = java.net.URI.create(base).getPort();
        LocalServer.stop();
        try {
            ActivityController<ReeznPlayer> offline = playFromTheLocalTab("The Lantern Keepers S1E2");
            showsTheEpisode(offline.get());
            // The title text is checked again after the end is reached, so reaching the end must
            // not change it.
            playsToItsEnd(TestUtil.player(offline.get()));
            showsTheEpisode(offline.get());
            // The loading indicator must be hidden while the player sits at the end.
            assertEquals(View.GONE, offline.get().findViewById(R.id.Loading).getVisibility());
            // watched() pauses the player and reads the saved entry, whose title combines show
            // name, season and episode.
            Map<String, String> watched = watched(offline, "2001");
            assertEquals("tv", watched.get("type"));
            assertEquals("The Lantern Keepers S1E2", watched.get("title"));
            assertEquals("2", watched.get("episode"));
            // The first player is torn down before the history screen opens a second one for the
            // same title.
            offline.stop().destroy();

            WatchedActivity history = Robolectric.buildActivity(WatchedActivity.class).setup().get();
            RecyclerView entries = history.findViewById(R.id.recyclerview_watched);
            // Exactly one history entry is expected, the episode just played.
            TestUtil.waitFor(() -> entries.getChildCount() == 1);
            entries.getChildAt(0).performClick();
            // Clicking the entry starts the player activity; its recorded intent is used to build
            // that player.
            ActivityController<ReeznPlayer> again = Robolectric.buildActivity(ReeznPlayer.class,
                    shadowOf(history).getNextStartedActivity()).setup();
            showsTheEpisode(again.get());
            // Saving again from the reopened player keeps the combined title instead of replacing
            // it with the show name.
            assertEquals("The Lantern Keepers S1E2", watched(again, "2001").get("title"));
        } finally {
            // Runs even when an assertion fails, so later tests find the server up.
            LocalServer.start(port);
        }
    }

    private static void showsTheEpisode(ReeznPlayer player) {
        // The portrait title view holds the show name, and the landscape description view holds
        // the season and episode line. Both must match at once.
        TextView title = player.findViewById(R.id.textview_mediatitle_port);
        TextView details = player.findViewById(R.id.mediaDescription_land);
        TestUtil.waitFor(() -> "The Lantern Keepers".equals(title.getText().toString())
                && "Season 1 · Episode 2".equals(details.getText().toString()));
    }

    /** Plays the offline copy with its video and sound from 55 s to its end, where it stays. */
    private static void playsToItsEnd(ExoPlayer exo) {
        // Every state change is recorded, so STATE_ENDED is seen even if the state moves on before
        // the next poll.
        List<Integer> states = new ArrayList<>();
        exo.addListener(new androidx.media3.common.Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        // Waits up to 10 s for playback to start before the selected tracks are checked.
        TestUtil.runClock(() -> exo.isPlaying(), 10);
        assertTrue(exo.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO));
        assertTrue(exo.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
        // 55_000 ms = 55 s into the stream, leaving a short run to the end.
        exo.seekTo(55_000);
        TestUtil.runClock(() -> {
            // Each poll asserts there is no player error, so a failed read fails at once with the
            // error's text instead of timing out.
            assertNull(String.valueOf(exo.getPlayerError()), exo.getPlayerError());
            return states.contains(ExoPlayer.STATE_ENDED);
        }, 20);
        // After ENDED, about one more second of clock is run. The state must still be ENDED with a
        // media item loaded, so nothing advanced or cleared the player.
        long later = System.currentTimeMillis() + 1000;
        TestUtil.runClock(() -> System.currentTimeMillis() > later, 2);
        assertEquals(ExoPlayer.STATE_ENDED, exo.getPlaybackState());
        assertNotNull(exo.getCurrentMediaItem());
    }

    /** Taps a finished download's row in the Local tab and opens the player it starts. */
    private ActivityController<ReeznPlayer> playFromTheLocalTab(String title) {
        // A fresh Local tab is hosted on each call, so it lists the downloads as they stand now.
        FragmentLocal local = localTab();
        TestUtil.waitFor(() -> row(local, title) != null);
        row(local, title).performClick();
        // Tapping a finished row starts the player activity; "offline" in MediaType tells it to
        // play the download.
        Intent play = shadowOf(local.requireActivity()).getNextStartedActivity();
        assertEquals("offline", play.getStringExtra("MediaType"));
        return Robolectric.buildActivity(ReeznPlayer.class, play).setup();
    }

    /** Leaves the player once its stream's length is known, which saves the title in the watch history; the entry. */
    private Map<String, String> watched(ActivityController<ReeznPlayer> player, String id) {
        // runClock drives the player until its duration is positive, up to 10 s. pause() then
        // moves the activity through onPause.
        TestUtil.runClock(() -> TestUtil.player(player.get()).getDuration() > 0, 10);
        player.pause();
        Map<String, String> entry = new HashMap<>();
        TestUtil.waitFor(() -> {
            // The history is a JSON array of string maps under "watched_data". The "[]" default
            // yields an empty list until something is saved, so the wait keeps polling.
            String json = app.getSharedPreferences("watched_data", Context.MODE_PRIVATE).getString("watched_data", "[]");
            List<Map<String, String>> items = new Gson().fromJson(json, new TypeToken<List<Map<String, String>>>() {}.getType());
            for (Map<String, String> item : items) {
                // Every entry with the id is merged into one map; a later duplicate overwrites the
                // keys of an earlier one.
                if (id.equals(item.get("id"))) entry.putAll(item);
            }
            return !entry.isEmpty();
        });
        return entry;
    }

    private FragmentLocal localTab() {
        // The fragment is hosted in a plain AppCompatActivity. commitNow makes requireView usable
        // as soon as this returns.
        FragmentLocal fragment = new FragmentLocal();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Only attached child views are searched, so rows not laid out are not found. The result is
     * null when no row has the title.
     */
    private static View row(FragmentLocal local, String title) {
        RecyclerView list = local.requireView().findViewById(R.id.downloads_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.download_title)).getText().toString())) return row;
        }
        return null;
    }

    private static String status(FragmentLocal local, String title) {
        View row = row(local, title);
        // An empty string for a missing row lets await conditions call startsWith or equals
        // without a null check.
        return row == null ? "" : ((TextView) row.findViewById(R.id.download_status_text)).getText().toString();
    }

    /** Opens a row's options sheet and clicks one of its options. */
    private static void option(FragmentLocal local, String title, int option) {
        row(local, title).findViewById(R.id.download_options_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The option must be visible on the sheet before it is clicked, so the test fails if the
        // row does not offer it at this point.
        assertEquals(View.VISIBLE, sheet.findViewById(option).getVisibility());
        sheet.findViewById(option).performClick();
    }

    @Test
    public void wifiOnlyHoldsDownloadsOnAMobileNetworkUntilTheSettingIsOff() throws Exception {
        // A mobile network with INTERNET and VALIDATED but without NOT_METERED, unlike the Wi-Fi
        // network Downloads.start sets up.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // download_wifi_only is not set in this test, so the app's default applies. The manager
        // then reports NETWORK_UNMETERED as its only unmet requirement.
        assertEquals(Requirements.NETWORK_UNMETERED, DownloadUtil.getInstance(app).getDownloadManager().getNotMetRequirements());

        // Drops the manager so the next getInstance builds one that reads the changed preference.
        Downloads.reset();
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putBoolean("download_wifi_only", false).commit();
        // 0 means no requirement is unmet, so downloads may run on the mobile network.
        assertEquals(0, DownloadUtil.getInstance(app).getDownloadManager().getNotMetRequirements());
    }

    @Test
    public void theLocalTabListsDownloadsWithProgressAndPausesResumesAndDeletes() {
        Downloads.start();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DownloadHelper helper = new DownloadHelper(host);
        // No referer or user agent. The test waits until Clip A is registered before adding the
        // second download.
        helper.startDirectDownload(base + "media/clip-a.mp4", "Clip A", null, null);
        Downloads.await(() -> Downloads.find("Clip A") != null, 10);
        // The HLS download carries a referer and a user agent. It must still show Downloading
        // while Clip A shows Completed.
        helper.startDirectDownload(base + "media/slow-b/master.m3u8", "Slow B", base + "drama/", "TestAgent/1.0");
        FragmentLocal local = localTab();
        Downloads.await(() -> status(local, "Clip A").startsWith("Completed") && status(local, "Slow B").startsWith("Downloading"), 20);
        // The empty-state view hides once rows exist.
        assertEquals(View.GONE, local.requireView().findViewById(R.id.empty_state_view).getVisibility());

        // The service shows the running download's progress, and drops it once the download is paused.
        ServiceController<DownloadControlService> service = Robolectric.buildService(DownloadControlService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls until a notification titled "Slow B" is posted, up to 20 s.
        TestUtil.runClock(() -> notified("Slow B"), 20);
        option(local, "Slow B", R.id.option_pause);
        Downloads.await(() -> status(local, "Slow B").equals("Paused"), 10);
        // With the only running download paused, the service stops itself and its progress
        // notification goes away.
        TestUtil.runClock(() -> shadowOf(service.get()).isStoppedBySelf(), 20);
        assertFalse(notified("Slow B"));
        option(local, "Slow B", R.id.option_play_resume);
        // The resume option brings Slow B to completion, up to 30 s.
        Downloads.await(() -> Downloads.state("Slow B") == Download.STATE_COMPLETED, 30);

        option(local, "Clip A", R.id.option_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Deleting asks first; the confirm dialog's title is checked before confirming.
        assertEquals("Delete download", ((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
        confirm.findViewById(R.id.btn_dialog_confirm).performClick();
        // Waits until both the tracker and the list have dropped Clip A, then checks Slow B's row
        // remains.
        Downloads.await(() -> Downloads.find("Clip A") == null && row(local, "Clip A") == null, 10);
        assertNotNull(row(local, "Slow B"));
    }

    private boolean notified(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a missing content title into "null" instead of throwing.
            if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) return true;
        }
        return false;
    }

    @Test
    public void aDownloadedTitlePlaysOfflineWithItsSubtitles() throws Exception {
        downloadMovie();
        File subtitle = new File(app.getExternalFilesDir(null), "Subtitles/movie_1001/en.srt");
        // Waits until the subtitle file has content before the server is stopped.
        Downloads.await(() -> subtitle.length() > 0, 10);
        // The player reads the download cache and the saved subtitle alone: the server is stopped.
        int port = java.net.URI.create(base).getPort();
        LocalServer.stop();
        try {
            ActivityController<ReeznPlayer> controller = playFromTheLocalTab("The Glass Meridian");
            ReeznPlayer player = controller.get();
            ExoPlayer exo = TestUtil.player(player);
            // The media item keeps the network URI recorded in the download request, the same one
            // the earlier test asserted.
            assertEquals(base + "streams/hls/vixsrc-m1001/v720.m3u8", exo.getCurrentMediaItem().localConfiguration.uri.toString());
            TextView title = player.findViewById(R.id.textview_mediatitle_port);
            TestUtil.waitFor(() -> "The Glass Meridian".equals(title.getText().toString()));
            assertEquals(View.GONE, player.findViewById(R.id.mediaDescription_land).getVisibility()); // no season or episode
            // The view model lists one subtitle, the saved English file, as a file URI.
            List<SubtitleInfo> subs = new ViewModelProvider(player).get(PlayerSubtitleViewModel.class).getAvailableSubtitles().getValue();
            assertEquals(1, subs.size());
            assertEquals("en", subs.get(0).languageCode);
            assertEquals(android.net.Uri.fromFile(subtitle).toString(), subs.get(0).url);

            // Chosen in the panel, the subtitle's first line (the file's third, from 00:00:02) shows on the screen.
            assertEquals("[Off, English]", SubsPlayerSubtitlesTest.openPanel(player).toString());
            SubsPlayerSubtitlesTest.clickRow(player, "English");
            String firstLine = Files.readAllLines(subtitle.toPath()).get(2);
            SubtitleView view = ((PlayerView) player.findViewById(R.id.player_view)).getSubtitleView();
            TestUtil.runClock(() -> {
                // Reads the SubtitleView's private "cues" field and compares the first cue's text
                // with the file's line.
                List<Cue> cues = ReflectionHelpers.getField(view, "cues");
                return cues != null && !cues.isEmpty() && firstLine.equals(String.valueOf(cues.get(0).text));
            }, 10);

            // It plays the movie to its end from the cache, and stays there.
            playsToItsEnd(exo);

            // The saved history entry must mark a movie and keep its title.
            Map<String, String> watched = watched(controller, "1001");
            assertEquals("movie", watched.get("type"));
            assertEquals("The Glass Meridian", watched.get("title"));
        } finally {
            LocalServer.start(port);
        }
    }

    @Test
    public void theDownloadLimitFromSettingsHoldsOneDownloadAtATime() {
        // Written before Downloads.start, so the manager built afterwards reads a limit of 1.
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putInt("download_limit", 1).commit();
        Downloads.start();
        assertEquals(1, DownloadUtil.getInstance(app).getDownloadManager().getMaxParallelDownloads());
        DownloadHelper helper = new DownloadHelper(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        helper.startDirectDownload(base + "media/slow-c/master.m3u8", "Slow C", null, null);
        // Slow C must be downloading before Clip D is added, so Clip D has to wait for the single
        // slot.
        Downloads.await(() -> Downloads.state("Slow C") == Download.STATE_DOWNLOADING, 10);
        helper.startDirectDownload(base + "media/clip-d.mp4", "Clip D", null, null);
        Downloads.await(() -> Downloads.find("Clip D") != null, 10);
        // While Slow C holds the slot, Clip D is queued. It completes once Slow C finishes, within
        // 30 s.
        assertEquals(Download.STATE_QUEUED, Downloads.state("Clip D"));
        Downloads.await(() -> Downloads.state("Clip D") == Download.STATE_COMPLETED, 30);
    }

    @Test
    public void aFailedDownloadIsRetried() {
        // start returns the tracker, which this test needs for its listener.
        DownloadTracker tracker = Downloads.start();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DownloadHelper helper = new DownloadHelper(host);
        // A stream whose segments are lost fails after the manager's own retries; Retry puts it back in the queue.
        helper.startDirectDownload(base + "media/broken-f/master.m3u8", "Gone F", null, null);
        FragmentLocal local = localTab();
        // Up to 30 s for the row to show Failed.
        Downloads.await(() -> status(local, "Gone F").equals("Failed"), 30);
        List<Integer> states = new ArrayList<>();
        // Records Gone F's state on every tracker change, so a brief QUEUED or DOWNLOADING counts
        // even if the download fails again.
        tracker.addListener(() -> states.add(Downloads.state("Gone F")));
        option(local, "Gone F", R.id.option_retry);
        Downloads.await(() -> states.contains(Download.STATE_QUEUED) || states.contains(Download.STATE_DOWNLOADING), 10);
    }
}
