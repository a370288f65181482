/*
 * Hosts TvShowsFragment with BrowseHomeTest's helpers, waits for the top-rated row and the scroll
 * view, and checks the network list and two rows. A network click must start AllContentActivity
 * with the network's name as title, type "tv" and a with_networks endpoint. A poster in the
 * Spanish row must start VodInfoActivity with the show's type and id, both as string extras.
 */
package com.norrotec.rplayer.home;

import static com.norrotec.rplayer.home.BrowseHomeTest.count;
import static com.norrotec.rplayer.home.BrowseHomeTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.tvshows.TvShowsFragment;
import com.norrotec.rplayer.models.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B3: the TV shows page, its networks and rows; a network opens its shows, a poster opens the show. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTvShowsTest {

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Test
    public void networksAndRowsFillAndOpenTheirTargets() {
        TvShowsFragment fragment = new TvShowsFragment();
        AppCompatActivity activity = host(fragment);
        View root = fragment.requireView();
        // Only top_rated and the scroll view are awaited; the drama and Spanish rows are asserted
        // as already filled after that.
        TestUtil.waitFor(() -> count(root, R.id.top_rated_rec) > 0
                && root.findViewById(R.id.nested_scroll_view_tvshows).getVisibility() == View.VISIBLE);
        // Nine networks are listed, with Netflix at position 0.
        assertEquals(9, count(root, R.id.networks_rec));
        assertTrue(count(root, R.id.drama_rec) > 0);
        assertTrue(count(root, R.id.spanish_rec) > 0);

        RecyclerView networks = root.findViewById(R.id.networks_rec);
        TestUtil.waitFor(() -> networks.getChildCount() > 0);
        networks.getChildAt(0).performClick();
        Intent network = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllContentActivity.class.getName(), network.getComponent().getClassName());
        assertEquals("Netflix", network.getStringExtra(Constants.EXTRA_TITLE));
        assertEquals("tv", network.getStringExtra(Constants.EXTRA_TYPE));
        // The trailing "&" ties the match to network id 213 itself, not a longer id that begins
        // with it.
        assertTrue(network.getStringExtra(Constants.EXTRA_ENDPOINT).contains("with_networks=213&"));

        RecyclerView row = root.findViewById(R.id.spanish_rec);
        TestUtil.waitFor(() -> row.getChildCount() > 0);
        row.getChildAt(0).performClick();
        Intent title = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodInfoActivity.class.getName(), title.getComponent().getClassName());
        assertEquals("tv", title.getStringExtra("ItemType"));
        // ItemId comes through as the exact string "2008", the first show of the Spanish row in
        // the server's data.
        assertEquals("2008", title.getStringExtra("ItemId"));
    }
}
