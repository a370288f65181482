/*
 * Drives SearchActivity under Robolectric against the shared test server by typing queries into
 * its search box, then reads back the results grids, the history list and the filter and confirm
 * dialogs. Before each test the ViewModel factory is reset and a new activity is built. The test
 * reads that activity's SearchViewModel state to know when a search has settled. The helper search
 * submits a query and waits for a settled state, tab switches the pager and returns that page's
 * grid, and texts and assertHistory read the text of the rows that are laid out. Tests assert on
 * visibility, started intents and, in one case, a private page counter read by reflection.
 */
package com.norrotec.rplayer.details;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.features.search.SearchActivity;
import com.norrotec.rplayer.features.search.SearchViewModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** B8: search with its movie, TV show and channel tabs, filters, paging and search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private SearchActivity activity;
    /**
     * Fetched from the activity's own ViewModelStore, so it is the same instance the activity
     * updates, and its UiState tells the test when a search is done.
     */
    private SearchViewModel viewModel;

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Before
    public void openSearch() throws Exception {
        // Reset before the activity is built, so its SearchViewModel is made for this test's
        // Application rather than an earlier one.
        TitleDetailsTest.freshViewModelFactory();
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and respond to clicks.
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        viewModel = new ViewModelProvider(activity).get(SearchViewModel.class);
    }

    @After
    public void leaveNoApplicationBehind() throws Exception {
        // Reset again on the way out, so the next test class does not inherit a factory tied to
        // this test's Application.
        TitleDetailsTest.freshViewModelFactory();
    }

    private void search(String query) {
        EditText box = activity.findViewById(R.id.edittext_search);
        box.setText(query);
        // Sends the keyboard's search action, which is the path a user takes. Setting the text
        // alone does not search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // NO_RESULTS also counts as settled, so an unmatched query such as "zzzq" returns instead
        // of timing out.
        TestUtil.waitFor(() -> viewModel.getUiState().getValue() == SearchViewModel.UiState.SHOWING_RESULTS
                || viewModel.getUiState().getValue() == SearchViewModel.UiState.NO_RESULTS);
    }

    /** The grid of one results tab (0 movies, 1 TV shows, 2 channels), once its page is laid out. */
    private RecyclerView tab(int position) {
        ViewPager2 pager = activity.findViewById(R.id.view_pager_results);
        // Passing false jumps straight to the page with no scroll animation, so the page can be
        // laid out without running an animation.
        pager.setCurrentItem(position, false);
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, with one adapter
        // position per tab.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // The page's view holder exists only after layout, so the code waits for it before looking
        // inside.
        TestUtil.waitFor(() -> pages.findViewHolderForAdapterPosition(position) != null);
        return pages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recycler_view_results);
    }

    private static List<String> texts(RecyclerView grid, int id) {
        List<String> texts = new ArrayList<>();
        // Only attached children are read, meaning rows that are laid out now, not every item in
        // the adapter.
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Waits until the history list shows the expected queries, newest first. */
    private void assertHistory(String expected) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_history);
        // Compares the List.toString form, so an empty history is "[]" and two entries read
        // "[lantern, meridian]".
        TestUtil.waitFor(() -> texts(list, R.id.textview_query).toString().equals(expected));
    }

    @Test
    public void resultsFillTheMovieTvAndChannelTabs() {
        search("meridian");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_results).getVisibility());
        RecyclerView movies = tab(0);
        // Results arrive asynchronously after the state change, so the code waits for the grid to
        // hold its one row.
        TestUtil.waitFor(() -> movies.getChildCount() == 1);
        assertEquals("[The Glass Meridian]", texts(movies, R.id.item_title).toString());
        RecyclerView channels = tab(2);
        TestUtil.waitFor(() -> channels.getChildCount() == 1);
        assertEquals("[Meridian News]", texts(channels, R.id.textview1).toString());

        // A second search replaces the first one's results in every tab.
        search("lantern");
        RecyclerView shows = tab(1);
        TestUtil.waitFor(() -> shows.getChildCount() == 2);
        assertEquals("[The Lantern Keepers, Late Night with the Lanterns]", texts(shows, R.id.item_title).toString());
        // Tapping the first show must open VodInfoActivity with that show's id and the type "tv".
        shows.getChildAt(0).performClick();
        Intent title = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodInfoActivity.class.getName(), title.getComponent().getClassName());
        assertEquals("2001", title.getStringExtra("ItemId"));
        assertEquals("tv", title.getStringExtra("ItemType"));
    }

    @Test
    public void historyIsAddedReusedDeletedAndCleared() {
        // Before any search nothing is saved, so the recent-search section is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.linear_recentsearch).getVisibility());
        search("meridian");
        search("lantern");
        // Clearing the box brings back the history container in place of the results.
        activity.findViewById(R.id.icon_clear).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_history).getVisibility());
        // Newest first: "lantern" was searched last, so it leads.
        assertHistory("[lantern, meridian]");

        ((RecyclerView) activity.findViewById(R.id.recycler_view_history)).getChildAt(1).performClick();
        // The tap above was on row 1, "meridian", which puts the query back in the box and
        // searches it again.
        TestUtil.waitFor(() -> viewModel.getUiState().getValue() == SearchViewModel.UiState.SHOWING_RESULTS);
        assertEquals("meridian", ((EditText) activity.findViewById(R.id.edittext_search)).getText().toString());
        assertEquals("[The Glass Meridian]", texts(tab(0), R.id.item_title).toString());

        activity.findViewById(R.id.icon_clear).performClick();
        // Reusing "meridian" moves it to the front, so row 1 is now "lantern", and the next line
        // deletes that row.
        assertHistory("[meridian, lantern]");
        ((RecyclerView) activity.findViewById(R.id.recycler_view_history)).getChildAt(1)
                .findViewById(R.id.icon_delete_history).performClick();
        assertHistory("[meridian]");

        activity.findViewById(R.id.textview_clear_history).performClick();
        // Clearing all history asks first, and only the dialog's confirm action empties the list.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.text_confirm_clear).performClick();
        assertHistory("[]");
        // With no history left, the recent-search section hides again.
        assertEquals(View.GONE, activity.findViewById(R.id.linear_recentsearch).getVisibility());
    }

    @Test
    public void filtersAdultTitlesAndFirstAirYear() {
        search("velvet");
        // With default filters "velvet" matches nothing, so the empty state shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state_search).getVisibility());

        activity.findViewById(R.id.icon_filter).performClick();
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchMaterial) sheet.findViewById(R.id.switch_include_adult)).setChecked(true);
        // The year picker opens as a second dialog, so getLatestDialog now returns the picker and
        // not the filter sheet.
        sheet.findViewById(R.id.text_tv_year_picker).performClick();
        AlertDialog yearPicker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) yearPicker.findViewById(R.id.number_picker_year)).setValue(2023);
        yearPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the picker to close so the sheet's label shows the chosen year.
        TestUtil.waitFor(() -> !yearPicker.isShowing());
        assertEquals("TV First Air Year: 2023", ((TextView) sheet.findViewById(R.id.text_tv_year_picker)).getText().toString());
        // Applying the filters runs the current query again, and one movie now matches.
        sheet.findViewById(R.id.button_apply_filters).performClick();
        TestUtil.waitFor(() -> viewModel.getUiState().getValue() == SearchViewModel.UiState.SHOWING_RESULTS);
        assertEquals("[Velvet Midnight]", texts(tab(0), R.id.item_title).toString());

        search("lantern");
        RecyclerView shows = tab(1);
        // The filters stay set for the next search: "lantern" gives one show here, where the first
        // test got two.
        TestUtil.waitFor(() -> shows.getChildCount() == 1);
        assertEquals("[Late Night with the Lanterns]", texts(shows, R.id.item_title).toString());
    }

    @Test
    public void emptyQueryAndUnmatchedQueryAndPagingEnd() throws Exception {
        EditText box = activity.findViewById(R.id.edittext_search);
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query of only spaces does not search and leaves the screen showing history. Nothing is
        // saved, so the history section stays hidden.
        assertEquals(SearchViewModel.UiState.SHOWING_HISTORY, viewModel.getUiState().getValue());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_recentsearch).getVisibility());

        search("zzzq");
        assertEquals(SearchViewModel.UiState.NO_RESULTS, viewModel.getUiState().getValue());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state_search).getVisibility());

        search("e");
        RecyclerView movies = tab(0);
        // Waits until a later page has been appended to the movie grid, so the adapter holds more
        // than the first load.
        TestUtil.waitFor(() -> movies.getAdapter().getItemCount() > 12);
        int found = movies.getAdapter().getItemCount();
        // moviePage is private, so it is read by reflection. Two loaded pages means a value of 2.
        java.lang.reflect.Field page = SearchViewModel.class.getDeclaredField("moviePage");
        page.setAccessible(true);
        assertEquals(2, page.getInt(viewModel));
        // Scrolls past the last item. Because the results have ended, no third page may load: both
        // the page counter and the item count must stay the same.
        movies.scrollToPosition(found - 1);
        movies.scrollBy(0, 2000);
        TestUtil.waitFor(() -> true);
        assertEquals(2, page.getInt(viewModel));
        assertEquals(found, movies.getAdapter().getItemCount());
    }
}
