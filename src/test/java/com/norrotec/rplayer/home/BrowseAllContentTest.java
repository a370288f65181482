/*
 * Drives AllContentActivity through an intent that carries a content type, a header title and a
 * full endpoint URL, with pages served by the shared test server. open builds the activity and
 * items reads the grid adapter's count. Because pages arrive asynchronously, the tests poll with
 * TestUtil.waitFor instead of asserting at once. One test pages by scrolling to the end of the
 * grid and then opens a poster. The other covers an empty first page, and a failing first page
 * together with its retry button.
 */
package com.norrotec.rplayer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.models.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B4: "see all" pages a row's full list into a grid as it scrolls; an empty or failed first page shows the error. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAllContentTest {

    /**
     * Touches TestUtil.server() once before any test here; the second test also builds a URL from
     * its baseUrl().
     */
    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    static AllContentActivity open(String type, String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllContentActivity.class)
                .putExtra(Constants.EXTRA_TYPE, type)
                .putExtra(Constants.EXTRA_TITLE, title)
                .putExtra(Constants.EXTRA_ENDPOINT, url);
        // setup() takes the activity through create, start and resume, so the first page request
        // is already under way when open returns.
        return Robolectric.buildActivity(AllContentActivity.class, intent).setup().get();
    }

    static int items(AllContentActivity activity) {
        // Reads the adapter's item count rather than the laid-out children, so it counts every
        // loaded page, including rows that are off screen.
        return ((RecyclerView) activity.findViewById(R.id.recyclerview_content)).getAdapter().getItemCount();
    }

    @Test
    public void pagesOnScrollUntilAnEmptyPageAndAPosterOpensItsTitle() {
        AllContentActivity activity = open("movie", "All movies", Constants.buildUrl("discover/movie?sort_by=popularity.desc"));
        assertEquals("All movies", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        // One page holds 20 items, so waiting for exactly 20 shows that the first page alone has
        // arrived and the loading view has been swapped for the grid.
        TestUtil.waitFor(() -> items(activity) == 20);
        RecyclerView grid = activity.findViewById(R.id.recyclerview_content);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lottie_loading).getVisibility());

        // Moving to index 19, the last item of page one, is what asks for the next page; the wait
        // only passes once more than 20 items are present.
        grid.scrollToPosition(19);
        TestUtil.waitFor(() -> items(activity) > 20);
        int all = items(activity);
        // The page after the last one comes back empty: paging stops and the grid keeps its items.
        grid.scrollToPosition(all - 1);
        // Nothing visible changes when the empty page comes back, so the test waits a fixed 1.5
        // seconds of wall time before checking that the count held.
        long settle = System.currentTimeMillis() + 1500;
        TestUtil.waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals(all, items(activity));

        grid.scrollToPosition(0);
        TestUtil.waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("movie", next.getStringExtra("ItemType"));
        // ItemId travels as a string; it is parsed here and only checked to be a real title id
        // above 1000, not a particular one.
        assertTrue(Integer.parseInt(next.getStringExtra("ItemId")) > 1000);
    }

    @Test
    public void anEmptyOrFailedFirstPageShowsTheErrorAndRetryTriesAgain() {
        // Genre 424242 is one the server has nothing for, the same unknown id GenreUtilsTest uses,
        // so the first page is empty and no item is added.
        AllContentActivity empty = open("movie", "Nothing", Constants.buildUrl(Constants.endpointByGenre("424242")));
        TestUtil.waitFor(() -> empty.findViewById(R.id.container_error).getVisibility() == View.VISIBLE);
        assertEquals(0, items(empty));

        // A "missing/" path under the test server's base URL makes the first request fail, which
        // the error container then shows.
        AllContentActivity failed = open("tv", "Broken", TestUtil.server().baseUrl() + "missing/3/tv/popular?api_key=x");
        TestUtil.waitFor(() -> failed.findViewById(R.id.container_error).getVisibility() == View.VISIBLE);
        failed.findViewById(R.id.btnRetry).performClick();
        // Retry switches to the loading view at once; because the URL is unchanged, the new
        // attempt fails again and the error comes back.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.lottie_loading).getVisibility());
        TestUtil.waitFor(() -> failed.findViewById(R.id.container_error).getVisibility() == View.VISIBLE);
    }
}
