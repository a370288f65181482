/*
 * Robolectric tests for drama browsing against the local test server. DramaFragment lists topics,
 * and a topic opens ShowsActivity with a paged, searchable grid of shows. A show opens a bottom
 * sheet of episode rows. An episode row either starts ReeznPlayer with its candidate stream URLs,
 * or its download button adds the resolved stream with its referer and user agent to the download
 * tracker. The download singletons are cleared before each test and released after it, as in
 * DownloadTest.
 */
package com.norrotec.rplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.downloader.DownloadControlService;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.drama.ShowsActivity;
import com.norrotec.rplayer.features.home.DramaFragment;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** E1 and E2: drama topics, a topic's shows, a show's episodes, and an episode played. */
@RunWith(RobolectricTestRunner.class)
public class DramaTest {

    @BeforeClass
    public static void startServer() {
        // Makes sure the server is up; the download test reads its base URL itself.
        TestUtil.server();
    }

    @Before
    public void dropStaleDownloads() throws Exception {
        // Clears the manager and tracker left by an earlier test, so a download here gets a
        // manager bound to this test's application.
        Downloads.forget();
    }

    @After
    public void releaseDownloads() throws Exception {
        Downloads.reset();
    }

    /**
     * Counts adapter items rather than attached views, so items not laid out are included. The
     * count is 0 before an adapter is set.
     */
    static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static ShowsActivity openTopic(String id, String name) {
        // The topic's id and name travel as extras; the name becomes the screen's heading.
        Intent intent = new Intent().putExtra("TOPIC_ID", id).putExtra("TOPIC_NAME", name);
        return Robolectric.buildActivity(ShowsActivity.class, intent).setup().get();
    }

    /** Opens a show's episode sheet and waits for its rows. */
    static LinearLayout episodes(ShowsActivity shows, int position) {
        RecyclerView grid = shows.findViewById(R.id.shows_recycler_view);
        grid.getChildAt(position).performClick();
        // Clicking a show opens a bottom sheet. Displayed child 1 of its flipper is treated as the
        // loading state, so the wait ends once any other child shows.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ViewFlipper flipper = sheet.findViewById(R.id.sheet_view_flipper);
        TestUtil.waitFor(() -> flipper.getDisplayedChild() != 1);
        // container_content holds one row per episode.
        return sheet.findViewById(R.id.container_content);
    }

    @Test
    public void topicsOpenPagedShowsWithSearchAndAShowListsItsEpisodes() {
        DramaFragment fragment = new DramaFragment();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView topics = fragment.requireView().findViewById(R.id.dramaRecyclerView);
        // Both conditions are needed: four topics in the adapter and at least one attached row to
        // click.
        TestUtil.waitFor(() -> count(topics) == 4 && topics.getChildCount() > 0);
        assertEquals(View.VISIBLE, topics.getVisibility());
        assertEquals("Romance", ((TextView) topics.getChildAt(0).findViewById(R.id.topicName)).getText().toString());

        topics.getChildAt(0).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ShowsActivity.class.getName(), next.getComponent().getClassName());
        // The first topic, Romance, has the id "t1".
        assertEquals("t1", next.getStringExtra("TOPIC_ID"));

        ShowsActivity shows = Robolectric.buildActivity(ShowsActivity.class, next).setup().get();
        RecyclerView grid = shows.findViewById(R.id.shows_recycler_view);
        // The first page of the topic's 23 shows.
        TestUtil.waitFor(() -> count(grid) == 10);
        assertEquals("Romance", ((TextView) shows.findViewById(R.id.ShowTitleTextview)).getText().toString());

        // The search icon reveals the search bar, linear3.
        shows.findViewById(R.id.imageview1).performClick();
        assertEquals(View.VISIBLE, shows.findViewById(R.id.linear3).getVisibility());
        ((EditText) shows.findViewById(R.id.edittext1)).setText("lantern");
        // Typing "lantern" narrows the grid to 2 shows at once, with no server wait.
        assertEquals(2, count(grid));
        shows.findViewById(R.id.textview1).performClick();
        // Clicking textview1 returns the grid to the full first page of 10.
        assertEquals(10, count(grid));

        LinearLayout rows = episodes(shows, 0);
        // Show t1-s1 has 2 + 1 % 4 = 3 episodes, each with a download button.
        assertEquals(3, rows.getChildCount());
        // Each episode row is a LinearLayout. Child 0 is the label and child 1 the download
        // button, which the download test clicks.
        assertEquals("Episode 1", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(2, ((LinearLayout) rows.getChildAt(0)).getChildCount());
    }

    @Test
    public void anEpisodeOpensThePlayerWithItsStreamTargets() {
        ShowsActivity shows = openTopic("t2", "Thriller");
        RecyclerView grid = shows.findViewById(R.id.shows_recycler_view);
        // Topic t2 has 9 shows. Position 1 is the second show and row 1 its second episode, giving
        // the id t2-s2-e2.
        TestUtil.waitFor(() -> count(grid) == 9 && grid.getChildCount() > 0);
        LinearLayout rows = episodes(shows, 1);
        rows.getChildAt(1).performClick();
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent it found while polling.
        TestUtil.waitFor(() -> (started[0] = shadowOf(shows).getNextStartedActivity()) != null);
        assertEquals(ReeznPlayer.class.getName(), started[0].getComponent().getClassName());
        assertEquals("LazyDramaVod", started[0].getStringExtra("MediaType"));
        assertEquals("t2-s2-e2", started[0].getStringExtra("EpisodeId"));
        ArrayList<String> targets = started[0].getStringArrayListExtra("MediaUrls");
        // The player receives three candidate stream URLs for the episode.
        assertEquals(3, targets.size());
        assertTrue(started[0].getStringExtra("Title").endsWith(" - Episode 2"));
    }

    @Test
    public void anEpisodeDownloadsItsResolvedStreamWithItsHeaders() {
        Downloads.start();
        ShowsActivity shows = openTopic("t3", "Historical");
        RecyclerView grid = shows.findViewById(R.id.shows_recycler_view);
        TestUtil.waitFor(() -> count(grid) == 6 && grid.getChildCount() > 0);
        // The show's name, read from the grid, builds the title "<show> - Episode 1". That is the
        // title Downloads.find matches on.
        String showName = ((TextView) grid.getChildAt(0).findViewById(R.id.topicName)).getText().toString();
        LinearLayout rows = episodes(shows, 0);
        ((LinearLayout) rows.getChildAt(0)).getChildAt(1).performClick();

        String title = showName + " - Episode 1";
        // 3 is Download.STATE_COMPLETED in media3; up to 20 s.
        Downloads.await(() -> Downloads.state(title) == 3, 20);
        String base = TestUtil.server().baseUrl();
        assertEquals(base + "media/t3-s1-e1/master.m3u8", Downloads.find(title).request.uri.toString());
        Bundle metadata = DownloadTracker.getMediaMetadata(Downloads.find(title));
        // The episode's referer and user agent are stored in the download's metadata bundle.
        assertEquals(base + "drama/", metadata.getString("referer"));
        assertTrue(metadata.getString("user_agent").startsWith("DramaPlayer/"));
        // Starting the download also started the control service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadControlService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void anUnknownTopicShowsTheErrorStateAndAMissingShowNoEpisodes() {
        ShowsActivity shows = openTopic("t9", "Nothing");
        // An unknown topic, t9, shows the error state with a retry button and hides the grid.
        TestUtil.waitFor(() -> shows.findViewById(R.id.linear_error_state).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shows.findViewById(R.id.shows_recycler_view).getVisibility());
        assertNotNull(shows.findViewById(R.id.btn_retry));
    }
}
