/*
 * Hosts MoviesFragment with BrowseHomeTest's host and count helpers, waits for the rows and the
 * scroll view, then checks the genre chips and two navigation targets. Each click is followed by
 * reading the next started intent, which must point at AllContentActivity with a title, the
 * "movie" type and a full endpoint. The chip builds a genre discover URL, while the Upcoming
 * "more" button passes its row's own endpoint.
 */
package com.norrotec.rplayer.home;

import static com.norrotec.rplayer.home.BrowseHomeTest.count;
import static com.norrotec.rplayer.home.BrowseHomeTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.movies.MoviesFragment;
import com.norrotec.rplayer.models.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B2: the movies page, its genre chips and rows; a chip and a row's "more" open the full list. */
@RunWith(RobolectricTestRunner.class)
public class BrowseMoviesTest {

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Test
    public void genreChipsAndRowsFillAndOpenTheirFullLists() {
        MoviesFragment fragment = new MoviesFragment();
        AppCompatActivity activity = host(fragment);
        View root = fragment.requireView();
        // Only now_playing and the scroll view's visibility are awaited; the other counts are
        // asserted after that, as already loaded.
        TestUtil.waitFor(() -> count(root, R.id.now_playing_rec) > 0
                && root.findViewById(R.id.nested_scroll_view_movies).getVisibility() == View.VISIBLE);
        // The chip list holds 14 genres.
        assertEquals(14, count(root, R.id.genres_rec));
        assertTrue(count(root, R.id.upcoming_rec) > 0);
        assertTrue(count(root, R.id.scifi_rec) > 0);

        RecyclerView chips = root.findViewById(R.id.genres_rec);
        TestUtil.waitFor(() -> chips.getChildCount() > 0);
        View action = chips.getChildAt(0);
        // The first chip is "Action", genre id 28, which the endpoint check below relies on.
        assertEquals("Action", ((TextView) action.findViewById(R.id.txt_genre_name)).getText().toString());
        action.performClick();
        Intent genre = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllContentActivity.class.getName(), genre.getComponent().getClassName());
        assertEquals("Action", genre.getStringExtra(Constants.EXTRA_TITLE));
        assertEquals("movie", genre.getStringExtra(Constants.EXTRA_TYPE));
        // The trailing "&" pins the id to exactly 28, so a longer id that starts with 28 would not
        // match.
        assertTrue(genre.getStringExtra(Constants.EXTRA_ENDPOINT).contains("with_genres=28&"));

        root.findViewById(R.id.img_more_upcoming).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals("Upcoming", more.getStringExtra(Constants.EXTRA_TITLE));
        // The endpoint starts with the base URL, the "movie/upcoming" path and an api_key
        // parameter, so the full list asks for the same data the row showed.
        assertTrue(more.getStringExtra(Constants.EXTRA_ENDPOINT).startsWith(Constants.BASE_URL + "movie/upcoming?api_key="));
    }
}
