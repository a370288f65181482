/*
 * Opens VodInfoActivity for a movie and a show served by the test server. It checks the details
 * shown and what the buttons hand on: intents to the player and trailer screens, entries in a JSON
 * library file, and download requests. Download requests are caught by putting a recording
 * DownloadHelper subclass into the activity's private downloadHelper field by reflection. Each
 * test starts with the content language set to en-US and an empty library, and the ViewModel
 * factory is reset before and after each test. SearchTest reuses freshViewModelFactory.
 */
package com.norrotec.rplayer.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.TrailerActivity;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** B5 (a title's details) and B6 (a show's seasons and episodes) on VodInfoActivity. */
@RunWith(RobolectricTestRunner.class)
public class TitleDetailsTest {

    /**
     * The test's Application, used for preferences, string resources and the library file.
     */
    private Context app;

    /** Stands in for the download job: records what the details screen hands over. */
    static class RecordingDownloads extends DownloadHelper {
        /**
         * One line per request, in call order, so a test can compare the whole list with a single
         * toString.
         */
        final List<String> calls = new ArrayList<>();

        RecordingDownloads(Activity activity) {
            super(activity);
        }

        @Override
        public void startMovieDownloadFlow(String tmdbId, String imdbId, String title, String artworkUrl, String year, String duration) {
            // Only tmdbId, title, year and duration are recorded, e.g. "movie 1001 The Glass
            // Meridian 2019 124". The IMDb id and artwork URL are dropped.
            calls.add("movie " + tmdbId + " " + title + " " + year + " " + duration);
        }

        @Override
        public void startShowDownloadFlow(String tmdbId, String imdbId, String season, String episode, String showTitle,
                                          String showTitleAppended, String artworkUrl, String duration, String year) {
            // Records the appended show title, which carries the season and episode, e.g. "show
            // 2001 2 1 The Lantern Keepers S2E1".
            calls.add("show " + tmdbId + " " + season + " " + episode + " " + showTitleAppended);
        }
    }

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Before
    public void englishAndEmptyLibrary() throws Exception {
        // Reset before anything builds an AndroidViewModel, so the factory takes this test's
        // Application.
        freshViewModelFactory();
        app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the activity opened afterwards reads en-US as the content
        // language.
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("content_language_api_code", "en-US").commit();
        // Resets the library to an empty JSON array, so a save in one test cannot leak into
        // another.
        ExternalWatchlistHelper.saveWatchlist(app, "reezn_library.json", "[]");
    }

    @After
    public void leaveNoApplicationBehind() throws Exception {
        TitleDetailsTest.freshViewModelFactory();
    }

    /**
     * Lifecycle keeps the first Application of the JVM in a static factory, which builds every later
     * AndroidViewModel; each test has its own Application, so the factory starts anew.
     */
    static void freshViewModelFactory() throws Exception {
        // The field is private and static, so reflection must open it, and setting it with a null
        // target clears the class-wide value.
        java.lang.reflect.Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The ItemId and ItemType extras pick the title. setup() runs the activity up to visible
     * before it is returned.
     */
    static VodInfoActivity open(String id, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodInfoActivity.class)
                .putExtra("ItemId", id).putExtra("ItemType", type);
        return Robolectric.buildActivity(VodInfoActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        // Assumes the view with the given id is a TextView. Any other type throws
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static RecordingDownloads recordDownloads(VodInfoActivity activity) throws Exception {
        RecordingDownloads downloads = new RecordingDownloads(activity);
        // The private field is replaced after setup, so every click from then on reaches the
        // recorder instead of the real download job.
        java.lang.reflect.Field field = VodInfoActivity.class.getDeclaredField("downloadHelper");
        field.setAccessible(true);
        field.set(activity, downloads);
        return downloads;
    }

    @Test
    public void movieShowsItsDetailsAndHandsOverPlayTrailerSaveAndDownload() throws Exception {
        VodInfoActivity activity = open("1001", "movie");
        // Waits for the genre sheet as well as the scroll view before reading the sheet's fields.
        TestUtil.waitFor(() -> activity.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.sheet_genre).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertEquals("The Glass Meridian", text(activity, R.id.text_title));
        assertEquals("2019", text(activity, R.id.sheet_year));
        assertEquals("★ 7.8", text(activity, R.id.sheet_rating));
        // The runtime is 124 minutes, shown as 2h 4m. The same 124 is what reaches the download
        // call below.
        assertEquals("2h 4m", text(activity, R.id.sheet_runtime));
        assertEquals("Science Fiction", text(activity, R.id.sheet_genre));
        assertTrue(text(activity, R.id.text_overview).startsWith("A survey crew"));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler_cast)).getAdapter().getItemCount());
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler_similar)).getAdapter().getItemCount() > 0);
        // A movie has no seasons, so that section stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.seasons_section).getVisibility());

        activity.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReeznPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("1001", play.getStringExtra("ItemId"));
        assertEquals("movie", play.getStringExtra("ItemType"));
        // The player is asked to open in fullscreen.
        assertTrue(play.getBooleanExtra("StartFullscreen", false));

        activity.findViewById(R.id.btn_trailer).performClick();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), trailer.getComponent().getClassName());
        // The trailer key comes from the title's video data and is passed in the "key" extra.
        assertTrue(trailer.getStringExtra("key").startsWith("Lk"));

        activity.findViewById(R.id.btn_save).performClick();
        // The list is written on a worker thread, and the toast is posted after it.
        String added = app.getString(R.string.toast_item_added_to_library);
        TestUtil.waitFor(() -> ExternalWatchlistHelper.loadWatchlist(app, "reezn_library.json", "[]").contains("\"1001\"")
                && added.equals(ShadowToast.getTextOfLatestToast()));
        String saved = ExternalWatchlistHelper.loadWatchlist(app, "reezn_library.json", "[]");
        // The saved entry carries the type and a poster file name as well as the id.
        assertTrue(saved.contains("\"type\":\"movie\"") && saved.contains("m1001-poster.png"));
        // Save works as a toggle: a second click takes the title out, leaving the library as "[]".
        activity.findViewById(R.id.btn_save).performClick();
        TestUtil.waitFor(() -> ExternalWatchlistHelper.loadWatchlist(app, "reezn_library.json", "[]").equals("[]"));

        RecordingDownloads downloads = recordDownloads(activity);
        activity.findViewById(R.id.btn_download).performClick();
        assertEquals("[movie 1001 The Glass Meridian 2019 124]", downloads.calls.toString());
    }

    @Test
    public void overviewIsTranslatedWhenAnotherLanguageIsAsked() {
        // The language is set before the activity opens. The overview comes back in French while
        // the title stays English.
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("content_language_api_code", "fr-FR").commit();
        VodInfoActivity activity = open("1001", "movie");
        TestUtil.waitFor(() -> activity.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        assertTrue(text(activity, R.id.text_overview).startsWith("Une équipe"));
        assertEquals("The Glass Meridian", text(activity, R.id.text_title));
    }

    @Test
    public void unknownTitleEndsInErrorAndShowsNoDetails() {
        VodInfoActivity activity = open("999999", "movie");
        VodInfoViewModel viewModel = new ViewModelProvider(activity).get(VodInfoViewModel.class);
        // An id the server does not know ends in the ERROR state, and the details view never
        // appears.
        TestUtil.waitFor(() -> viewModel.uiState.getValue() == VodInfoViewModel.UiState.ERROR);
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view).getVisibility());
    }

    @Test
    public void showSeasonsPickAndEpisodesPlayOrDownload() throws Exception {
        VodInfoActivity activity = open("2001", "tv");
        RecyclerView episodes = activity.findViewById(R.id.recycler_episodes);
        // The first season's four episodes are laid out once this holds.
        TestUtil.waitFor(() -> episodes.getChildCount() == 4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seasons_section).getVisibility());
        assertEquals("Season 1", text(activity, R.id.season_spinner));
        assertEquals("52m", text(activity, R.id.sheet_runtime));

        activity.findViewById(R.id.btn_download).performClick();
        // For a show the top download button starts nothing and asks for a season with a toast.
        assertEquals(app.getString(R.string.toast_download_select_season), ShadowToast.getTextOfLatestToast());

        // Child 1 is the second episode row, so the player gets Season "1" and Episode "2".
        episodes.getChildAt(1).findViewById(R.id.root_layout).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReeznPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("2001", play.getStringExtra("ItemId"));
        assertEquals("1", play.getStringExtra("Season"));
        assertEquals("2", play.getStringExtra("Episode"));
        assertTrue(play.getBooleanExtra("StartFullscreen", false));

        activity.findViewById(R.id.season_spinner).performClick();
        // The season picker is a framework AlertDialog, not the androidx one used elsewhere.
        android.app.AlertDialog picker = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(1);
        assertEquals("Season 2", text(activity, R.id.season_spinner));
        // The rows count as reloaded only when the first episode's air date equals today minus
        // seven days, a value built from today's date, which tells season 2 apart from season 1.
        TestUtil.waitFor(() -> episodes.getChildCount() == 4
                && ((TextView) episodes.getChildAt(0).findViewById(R.id.episode_air_date)).getText().toString()
                        .equals(java.time.LocalDate.now().minusDays(7).toString()));

        episodes.getChildAt(3).findViewById(R.id.root_layout).performClick();
        // Tapping the fourth episode opens nothing and shows a toast with its air date instead.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This episode airs on"));

        RecordingDownloads downloads = recordDownloads(activity);
        episodes.getChildAt(0).findViewById(R.id.download_layout).performClick();
        // The first row's download button sends season 2, episode 1 and the appended title "The
        // Lantern Keepers S2E1".
        assertEquals("[show 2001 2 1 The Lantern Keepers S2E1]", downloads.calls.toString());
    }
}
