/*
 * Robolectric tests of what MainActivity does at start for a signed-out user, driven by the
 * user_data preferences and the launch extras. With nothing set the user is sent to the landing
 * screen; a guest sees the bottom tabs; an extra can open a named tab; and the device type is
 * asked for once. Each test signs out first and sets only the flags its case needs before building
 * the activity, while TestUtil.server() runs once for the class.
 */
package com.norrotec.rplayer.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.features.mainfragments.FragmentLocal;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A1, A7, A8: the start, the tabs and the device-type prompt. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @BeforeClass
    public static void server() {
        TestUtil.server();
    }

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private static SharedPreferences userData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    @Test
    public void newUserIsSentToTheLandingScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With neither skipped_login nor an isGuest extra, MainActivity starts the landing screen
        // and finishes itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestSeesTheTabsAndSwitchesThem() {
        // Both flags are set, so neither the landing screen nor the device prompt gets in the way.
        userData().edit().putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, nav.getVisibility());
        // Five menu items, with the home fragment shown first.
        assertEquals(5, nav.getMenu().size());
        assertTrue(fragment(main, FragmentHome.class).isVisible());

        main.findViewById(R.id.nav_local).performClick();
        // The switch may complete after the click returns, so the test waits for the local
        // fragment to become visible.
        TestUtil.waitFor(() -> fragment(main, FragmentLocal.class).isVisible());
        // Tabs are hidden, not removed: the home fragment stays in the fragment manager.
        assertTrue(fragment(main, FragmentHome.class).isHidden());

        main.findViewById(R.id.nav_tv).performClick();
        // The TV item starts the player activity instead of switching to a tab.
        assertEquals(ReeznPlayer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localIntentSelectsTheLocalTab() {
        // isGuest takes the place of the skipped_login flag here, and fragmentToOpen names the tab
        // to select.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("isGuest", true).putExtra("fragmentToOpen", "local");
        userData().edit().putBoolean("device_prompt_shown", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.nav_local, nav.getSelectedItemId());
    }

    @Test
    public void firstRunPromptSavesTheDeviceType() {
        userData().edit().putBoolean("skipped_login", true).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The home tab's Telegram dialog shows too; the prompt is the one with the device options.
        Dialog prompt = null;
        // Several dialogs may have been shown; the loop keeps the last one that contains the
        // device options.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.option_tv) != null) prompt = shown;
        }
        // If no dialog had option_tv, prompt is still null and this line throws.
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.option_tv).performClick();
        // Choosing TV and then confirming closes the prompt, saves the choice and sets
        // device_prompt_shown.
        prompt.findViewById(R.id.btn_confirm_device).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("tv", userData().getString("device_type_override", null));
        assertTrue(userData().getBoolean("device_prompt_shown", false));
    }

    /**
     * Returns the first fragment of the given type in the support manager, or null when none is
     * attached.
     */
    private static Fragment fragment(FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }
}
