/*
 * Runs the actor page under Robolectric against the local server. The first test waits for the
 * details and four movie credits, then checks the default popularity order. It re-sorts by date
 * through the bottom sheet, then switches to the TV page, where clicking a show opens its details
 * and closes the actor page. The second test checks that an unknown id ends with nothing shown and
 * nothing opened.
 */
package com.norrotec.rplayer.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.features.actor.ActorPageActivity;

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

/** B7: an actor's page with details and credits, sorted through the sort sheet. */
@RunWith(RobolectricTestRunner.class)
public class ActorPageTest {

    /**
     * Started once for the class, before any activity asks the server for data.
     */
    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    /**
     * The same reset runs before and after each test, so whatever it clears is neither inherited
     * from nor left to another test.
     */
    @Before
    public void freshFactory() throws Exception {
        TitleDetailsTest.freshViewModelFactory();
    }

    @After
    public void leaveNoApplicationBehind() throws Exception {
        TitleDetailsTest.freshViewModelFactory();
    }

    /**
     * setup drives the activity through create, start and resume, so its loading begins before
     * this returns.
     */
    static ActorPageActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActorPageActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(ActorPageActivity.class, intent).setup().get();
    }

    /**
     * Reads only the rows currently attached, in layout order, so the list must have finished
     * laying out.
     */
    static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void actorDetailsAndCreditsSortThroughTheSheet() {
        ActorPageActivity activity = open("3001");
        // Waits for three things at once: the content is shown, the list exists, and all four
        // movie rows are bound.
        TestUtil.waitFor(() -> activity.findViewById(R.id.container_content).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.recyclerview_credits) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerview_credits)).getChildCount() == 4);
        assertEquals(View.GONE, activity.findViewById(R.id.lottie_loading).getVisibility());
        assertEquals("Ilona Marsh", ((TextView) activity.findViewById(R.id.textview_actor_name)).getText().toString());
        assertEquals("Halden, Norway", ((TextView) activity.findViewById(R.id.textview_actor_subtitle)).getText().toString());
        RecyclerView movies = activity.findViewById(R.id.recyclerview_credits);
        // Most popular first by default, not best rated (The Glass Meridian).
        assertEquals("[The Last Orbiter, Clockwork Tides, The Glass Meridian, Static Bloom]", titles(movies).toString());

        activity.findViewById(R.id.icon_sort).performClick();
        TestUtil.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SortBottomSheetFragment") != null);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SortBottomSheetFragment");
        RecyclerView options = sheet.requireView().findViewById(R.id.sort_options_recyclerview);
        // The sheet offers four options; the first is checked, matching the popularity order
        // already shown.
        TestUtil.waitFor(() -> options.getChildCount() == 4);
        assertEquals(View.VISIBLE, options.getChildAt(0).findViewById(R.id.sort_option_checkmark).getVisibility());
        assertEquals("Newest first", ((TextView) options.getChildAt(1).findViewById(R.id.sort_option_title)).getText().toString());
        // Picking "Newest first" closes the sheet and re-sorts, which here moves Static Bloom
        // ahead of The Glass Meridian.
        options.getChildAt(1).performClick();
        TestUtil.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SortBottomSheetFragment") == null);
        RecyclerView sorted = activity.findViewById(R.id.recyclerview_credits);
        TestUtil.waitFor(() -> titles(sorted).toString().equals("[The Last Orbiter, Clockwork Tides, Static Bloom, The Glass Meridian]"));

        ViewPager2 pager = activity.findViewById(R.id.viewpager_credits);
        // Page 1 holds the TV credits. ViewPager2 keeps its pages in an inner RecyclerView, its
        // first child, which is why the next line reads it.
        pager.setCurrentItem(1, false);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // A page off screen is bound only after the switch, so its holder may be null at first.
        TestUtil.waitFor(() -> pages.findViewHolderForAdapterPosition(1) != null);
        RecyclerView shows = pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recyclerview_credits);
        TestUtil.waitFor(() -> shows.getChildCount() == 2);
        // Clicking a show opens the title screen with type "tv" and finishes the actor page.
        shows.getChildAt(0).performClick();
        Intent title = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodInfoActivity.class.getName(), title.getComponent().getClassName());
        assertEquals("tv", title.getStringExtra("ItemType"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownActorHidesBothSpinnerAndContent() {
        // An id the server does not know: loading ends, yet the content stays hidden and no screen
        // is opened.
        ActorPageActivity activity = open("999999");
        TestUtil.waitFor(() -> activity.findViewById(R.id.lottie_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.container_content).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
