package com.norrotec.rplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.downloader.DownloadControlService;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.downloader.DownloadUtil;
import com.norrotec.rplayer.features.mainfragments.FragmentLocal;
import com.norrotec.rplayer.features.player.PlayerSubtitleViewModel;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.models.SubtitleInfo;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import androidx.media3.exoplayer.scheduler.Requirements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** F1 to F3: a title downloaded with its quality and subtitles, the Local tab, and offline playback; their error paths. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static String base;
    private Application app;

    @BeforeClass
    public static void startServer() {
        base = TestUtil.server().baseUrl();
    }

    @Before
    public void setUp() throws Exception {
        Downloads.forget();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void releaseDownloads() throws Exception {
        Downloads.reset();
    }

    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The title screen's Download button, on the first server, with the stream the player already
     * found (as the player's own download button hands it over): the 720p quality and the English
     * subtitles (the default language) are downloaded.
     */
    private void downloadMovie() {
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("default_subtitle_lang", "en").commit();
        Downloads.start();
        Intent intent = new Intent().putExtra("ItemId", "1002").putExtra("ItemType", "movie");
        VodInfoActivity vod = Robolectric.buildActivity(VodInfoActivity.class, intent).setup().get();
        TestUtil.waitFor(() -> "Ember Run".equals(field(vod, "currentTitle")) && !"".equals(field(vod, "currentYear")));
        DownloadHelper helper = (DownloadHelper) field(vod, "downloadHelper");
        helper.setPreFetchedData("VixSrc", base + "media/m1002/master.m3u8", base + "drama/", "TestAgent/1.0", Arrays.asList(
                new SubtitleInfo("en", "English", base + "media/subs/m1002.en.vtt", "VixSrc"),
                new SubtitleInfo("fr", "French", base + "media/subs/m1002.fr.srt", "VixSrc")));

        vod.findViewById(R.id.btn_download).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        LinearLayout servers = sheet.findViewById(R.id.sheet_server_container);
        assertEquals(5, servers.getChildCount());
        servers.getChildAt(0).performClick();
        ViewFlipper flipper = sheet.findViewById(R.id.sheet_view_flipper);
        TestUtil.waitFor(() -> flipper.getDisplayedChild() == 2);

        RecyclerView qualities = sheet.findViewById(R.id.sheet_quality_recyclerview);
        TestUtil.waitFor(() -> qualities.getChildCount() == 2);
        assertEquals("720p - HD", ((TextView) qualities.getChildAt(0).findViewById(R.id.quality_label)).getText().toString());
        assertEquals("360p", ((TextView) qualities.getChildAt(1).findViewById(R.id.quality_label)).getText().toString());
        assertEquals("English", ((TextView) sheet.findViewById(R.id.sheet_subtitle_choice_text)).getText().toString());
        Button start = sheet.findViewById(R.id.sheet_start_download_button);
        assertFalse(start.isEnabled());
        qualities.getChildAt(0).performClick();
        assertTrue(start.isEnabled());
        start.performClick();
        Downloads.await(() -> Downloads.state("movie_1002") == Download.STATE_COMPLETED, 20);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void aMovieDownloadsTheChosenQualityAndSubtitlesInTheService() {
        downloadMovie();
        Download download = Downloads.find("movie_1002");
        assertEquals(base + "media/m1002/720p.m3u8", download.request.uri.toString());
        assertEquals("Ember Run", DownloadTracker.getMediaMetadata(download).getString("title"));
        assertEquals("TestAgent/1.0", DownloadTracker.getMediaMetadata(download).getString("user_agent"));
        File subtitles = new File(app.getExternalFilesDir(null), "Subtitles/movie_1002");
        Downloads.await(() -> new File(subtitles, "en.vtt").length() > 0, 10);
        assertFalse(new File(subtitles, "fr.srt").exists());

        // The service the download started posts its progress and stops when the manager is idle.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadControlService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadControlService> service = Robolectric.buildService(DownloadControlService.class, started)
                .create().startCommand(0, 1);
        TestUtil.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        boolean complete = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            complete |= "Ember Run".equals(shadowOf(n).getContentTitle().toString())
                    && "Download complete".equals(shadowOf(n).getContentText().toString());
        }
        assertTrue(complete);
    }

    private FragmentLocal localTab() {
        FragmentLocal fragment = new FragmentLocal();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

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
        return row == null ? "" : ((TextView) row.findViewById(R.id.download_status_text)).getText().toString();
    }

    /** Opens a row's options sheet and clicks one of its options. */
    private static void option(FragmentLocal local, String title, int option) {
        row(local, title).findViewById(R.id.download_options_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(option).getVisibility());
        sheet.findViewById(option).performClick();
    }

    @Test
    public void wifiOnlyHoldsDownloadsOnAMobileNetworkUntilTheSettingIsOff() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals(Requirements.NETWORK_UNMETERED, DownloadUtil.getInstance(app).getDownloadManager().getNotMetRequirements());

        Downloads.reset();
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putBoolean("download_wifi_only", false).commit();
        assertEquals(0, DownloadUtil.getInstance(app).getDownloadManager().getNotMetRequirements());
    }

    @Test
    public void theLocalTabListsDownloadsWithProgressAndPausesResumesAndDeletes() {
        Downloads.start();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DownloadHelper helper = new DownloadHelper(host);
        helper.startDirectDownload(base + "media/clip-a.mp4", "Clip A", null, null);
        Downloads.await(() -> Downloads.find("Clip A") != null, 10);
        helper.startDirectDownload(base + "media/slow-b/master.m3u8", "Slow B", base + "drama/", "TestAgent/1.0");
        FragmentLocal local = localTab();
        Downloads.await(() -> status(local, "Clip A").startsWith("Completed") && status(local, "Slow B").startsWith("Downloading"), 20);
        assertEquals(View.GONE, local.requireView().findViewById(R.id.empty_state_view).getVisibility());

        option(local, "Slow B", R.id.option_pause);
        Downloads.await(() -> status(local, "Slow B").equals("Paused"), 10);
        option(local, "Slow B", R.id.option_play_resume);
        Downloads.await(() -> Downloads.state("Slow B") == Download.STATE_COMPLETED, 30);

        option(local, "Clip A", R.id.option_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete download", ((TextView) confirm.findViewById(R.id.dialog_title)).getText().toString());
        confirm.findViewById(R.id.btn_dialog_confirm).performClick();
        Downloads.await(() -> Downloads.find("Clip A") == null && row(local, "Clip A") == null, 10);
        assertNotNull(row(local, "Slow B"));
    }

    @Test
    public void aDownloadedTitlePlaysOfflineWithItsSubtitles() throws Exception {
        downloadMovie();
        File subtitle = new File(app.getExternalFilesDir(null), "Subtitles/movie_1002/en.vtt");
        Downloads.await(() -> subtitle.length() > 0, 10);
        FragmentLocal local = localTab();
        TestUtil.waitFor(() -> row(local, "Ember Run") != null);
        row(local, "Ember Run").performClick();
        Intent play = shadowOf(local.requireActivity()).getNextStartedActivity();
        assertEquals(ReeznPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("offline", play.getStringExtra("MediaType"));
        assertEquals("movie_1002", play.getStringExtra("ItemId"));

        ReeznPlayer player = Robolectric.buildActivity(ReeznPlayer.class, play).setup().get();
        Object controller = field(player, "playerController");
        ExoPlayer exo = (ExoPlayer) controller.getClass().getMethod("getPlayer").invoke(controller);
        assertEquals(base + "media/m1002/720p.m3u8", exo.getCurrentMediaItem().localConfiguration.uri.toString());
        List<SubtitleInfo> subs = new ViewModelProvider(player).get(PlayerSubtitleViewModel.class).getAvailableSubtitles().getValue();
        assertEquals(1, subs.size());
        assertEquals("en", subs.get(0).languageCode);
        assertEquals(android.net.Uri.fromFile(subtitle).toString(), subs.get(0).url);
    }

    @Test
    public void theDownloadLimitFromSettingsHoldsOneDownloadAtATime() {
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putInt("download_limit", 1).commit();
        Downloads.start();
        assertEquals(1, DownloadUtil.getInstance(app).getDownloadManager().getMaxParallelDownloads());
        DownloadHelper helper = new DownloadHelper(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        helper.startDirectDownload(base + "media/slow-c/master.m3u8", "Slow C", null, null);
        Downloads.await(() -> Downloads.state("Slow C") == Download.STATE_DOWNLOADING, 10);
        helper.startDirectDownload(base + "media/clip-d.mp4", "Clip D", null, null);
        Downloads.await(() -> Downloads.find("Clip D") != null, 10);
        assertEquals(Download.STATE_QUEUED, Downloads.state("Clip D"));
        Downloads.await(() -> Downloads.state("Clip D") == Download.STATE_COMPLETED, 30);
    }

    @Test
    public void aFailedDownloadIsRetried() {
        DownloadTracker tracker = Downloads.start();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DownloadHelper helper = new DownloadHelper(host);
        // A stream whose segments are lost fails after the manager's own retries; Retry puts it back in the queue.
        helper.startDirectDownload(base + "media/broken-f/master.m3u8", "Gone F", null, null);
        FragmentLocal local = localTab();
        Downloads.await(() -> status(local, "Gone F").equals("Failed"), 30);
        List<Integer> states = new ArrayList<>();
        tracker.addListener(() -> states.add(Downloads.state("Gone F")));
        option(local, "Gone F", R.id.option_retry);
        Downloads.await(() -> states.contains(Download.STATE_QUEUED) || states.contains(Download.STATE_DOWNLOADING), 10);
    }
}
