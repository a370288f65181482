/*
 * Hosts HomeFragment in a plain AppCompatActivity, or starts MainActivity, and checks the home
 * rows, slider, continue-watching row, toolbar, tabs and error handling against the shared test
 * server. The static helpers host and count are reused by the movies and TV shows tests in this
 * package. Shared preferences are written before the fragment or activity is built, so the screen
 * finds them when it loads. The error test swaps the static Constants.BASE_URL and restores it in
 * a finally block, because the field outlives the test.
 */
package com.norrotec.rplayer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.features.search.SearchActivity;
import com.norrotec.rplayer.features.home.HomeFragment;
import com.norrotec.rplayer.models.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** B1: the home page (slider with live sports, continue watching, content rows) and a poster opening its title. */
@RunWith(RobolectricTestRunner.class)
public class BrowseHomeTest {

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    /**
     * commitNow attaches the fragment synchronously, so requireView() works as soon as this
     * returns.
     */
    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /**
     * Returns 0 while the adapter is still unset, so waitFor conditions can poll before the data
     * has arrived without throwing.
     */
    static int count(View root, int id) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) root.findViewById(id)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    @Config(qualifiers = "ar") // the device's language writes its own digits; the sports request's date stays in ASCII ones
    public void rowsSliderAndContinueWatchingFillAndAPosterOpensItsTitle() {
        // Two watched entries, a movie at 60000 of 120000 and a TV episode at 10 of 100, so the
        // continue-watching row is expected to hold exactly 2 items.
        RuntimeEnvironment.getApplication().getSharedPreferences("watched_data", Context.MODE_PRIVATE).edit()
                .putString("watched_data", "[{\"id\":\"1002\",\"type\":\"movie\",\"title\":\"Ember Run\",\"poster\":\"\","
                        + "\"position\":\"60000\",\"duration\":\"120000\"},{\"id\":\"2001\",\"type\":\"tv\",\"title\":\"Show\","
                        + "\"poster\":\"\",\"position\":\"10\",\"duration\":\"100\",\"season\":\"1\",\"episode\":\"2\"}]").commit();
        HomeFragment fragment = new HomeFragment();
        AppCompatActivity activity = host(fragment);
        View root = fragment.requireView();
        // The rows, the scroll view's visibility and the recent row settle separately, so all
        // three are awaited together before anything is asserted.
        TestUtil.waitFor(() -> count(root, R.id.popular_rec) > 0
                && root.findViewById(R.id.nested_scroll_view_home).getVisibility() == View.VISIBLE
                && count(root, R.id.recent_rec) == 2);

        // linear7 is the container that turns visible on a server error in
        // aServerErrorShowsRetryAndRetryLoadsTheRows, so GONE here means no error.
        assertEquals(View.GONE, root.findViewById(R.id.linear7).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.linear_recent).getVisibility());
        assertTrue(count(root, R.id.popular_tv_rec) > 0);
        assertTrue(count(root, R.id.bollywood_rec) > 0);

        // Today's live and upcoming matches come in front of the movie and TV backdrops.
        ViewPager2 slider = root.findViewById(R.id.viewpager_slider);
        TestUtil.waitFor(() -> slider.getAdapter().getItemCount() > 2);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, which is where the
        // first laid-out slide is read from.
        RecyclerView pages = (RecyclerView) slider.getChildAt(0);
        TestUtil.waitFor(() -> pages.getChildCount() > 0);
        View firstSlide = pages.getChildAt(0);
        // The first slide shows its sports layout, which confirms that the match slides were put
        // ahead of the backdrops.
        assertEquals(View.VISIBLE, firstSlide.findViewById(R.id.layout_sports).getVisibility());

        RecyclerView row = root.findViewById(R.id.popular_rec);
        TestUtil.waitFor(() -> row.getChildCount() > 0);
        row.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VodInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("movie", next.getStringExtra("ItemType"));
        assertTrue(Integer.parseInt(next.getStringExtra("ItemId")) > 1000);
    }

    @Test
    public void fromTheStartTheHomeTabShowsItsPagesAndTheToolbarHidesOnScroll() {
        // Both flags are stored before MainActivity is built; with them set, the first dialog
        // shown is the Telegram one checked below.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Telegram dialog greets a first start; "don't show again" ticked, "maybe later" closes it for good.
        Dialog telegram = ShadowDialog.getLatestDialog();
        assertTrue(telegram.isShowing());
        ((CheckBox) telegram.findViewById(R.id.checkbox_dont_show_again)).setChecked(true);
        telegram.findViewById(R.id.btn_maybe_later).performClick();
        assertFalse(telegram.isShowing());
        // Ticking "don't show again" and then pressing "maybe later" stores dont_show_telegram as
        // true in app_settings.
        assertTrue(main.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("dont_show_telegram", false));
        TabLayout tabs = main.findViewById(R.id.tab_layout_home);
        // Five tabs, with "Movies" at index 1; the search check later selects index 2.
        assertEquals(5, tabs.getTabCount());
        assertEquals("Movies", tabs.getTabAt(1).getText().toString());

        View root = main.findViewById(R.id.nested_scroll_view_home);
        TestUtil.waitFor(() -> root.getVisibility() == View.VISIBLE && count(main.getWindow().getDecorView(), R.id.popular_rec) > 0);
        View toolbar = main.findViewById(R.id.toolbar_home);
        // A 400 px scroll, followed by idling the main looper for 400 ms, lets the toolbar's
        // animation run; a negative translation means it slid up. Scrolling back to 0 brings it
        // back to within 0.01.
        root.scrollTo(0, 400);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(toolbar.getTranslationY() < 0);
        root.scrollTo(0, 0);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(0f, toolbar.getTranslationY(), 0.01f);

        // Selecting tab 2 must move the home ViewPager2 to page 2.
        tabs.getTabAt(2).select();
        TestUtil.waitFor(() -> ((ViewPager2) main.findViewById(R.id.view_pager_home)).getCurrentItem() == 2);
        main.findViewById(R.id.imageview_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tvHomeSwitchesPagesFromItsMenuAndBackAsksBeforeExiting() {
        // device_type_override "tv" gives the TV home, with menu buttons such as btn_menu_movies
        // and an exit prompt on back.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true)
                .putString("device_type_override", "tv").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.waitFor(() -> main.findViewById(R.id.nested_scroll_view_home) != null);
        main.findViewById(R.id.btn_menu_movies).performClick();
        // genres_rec appearing while nested_scroll_view_home disappears shows that the movies page
        // replaced the home page rather than sitting on top of it.
        TestUtil.waitFor(() -> main.findViewById(R.id.genres_rec) != null && main.findViewById(R.id.nested_scroll_view_home) == null);

        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_exit_no).performClick();
        assertFalse(exit.isShowing());
        // "No" closes the dialog and leaves the activity running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void aServerErrorShowsRetryAndRetryLoadsTheRows() {
        String base = Constants.BASE_URL;
        // Prefixing "missing/" to the base makes every home request fail; because the field is
        // static, finally puts it back even if an assertion throws.
        Constants.BASE_URL = TestUtil.server().baseUrl() + "missing/3/";
        try {
            HomeFragment fragment = new HomeFragment();
            host(fragment);
            View root = fragment.requireView();
            TestUtil.waitFor(() -> root.findViewById(R.id.linear7).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, root.findViewById(R.id.nested_scroll_view_home).getVisibility());
            // No watched history: the continue-watching row stays hidden.
            assertEquals(View.GONE, root.findViewById(R.id.linear_recent).getVisibility());

            // The base is restored before the retry, so the retry reaches working endpoints; the
            // kdrama row filling and the error hiding show that the rows reloaded.
            Constants.BASE_URL = base;
            root.findViewById(R.id.btnRetry).performClick();
            TestUtil.waitFor(() -> count(root, R.id.kdrama_rec) > 0);
            assertEquals(View.GONE, root.findViewById(R.id.linear7).getVisibility());
        } finally {
            Constants.BASE_URL = base;
        }
    }
}
