/*
 * Checks the settings screen end to end under Robolectric. Each test opens PreferencesActivity,
 * clicks a row and answers the dialog it shows, then reads the "user_data" preferences and the
 * row's label to confirm the saved value. The language test goes further and builds the restarted
 * MainActivity under the chosen locale. The account tests sign a user in through FirebaseAuth
 * before opening the screen, so the account rows reflect that state, and any signed-in user is
 * signed out after each test.
 */
package com.norrotec.rplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.landing.LandingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** G1: the settings screen; each row writes the value under the name and file that its reader uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The same preference file the screen writes to, read back directly by the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences userData = app.getSharedPreferences("user_data", Context.MODE_PRIVATE);

    /**
     * Runs after every test, so an account created by one test does not leave the next one signed
     * in.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private PreferencesActivity open() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        TestUtil.waitFor(() -> true);
        return activity;
    }

    /**
     * Reads a TextView's current text by id; the row labels show the chosen value this way.
     */
    private static String text(PreferencesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly; it
     * returns null if none matches, so a wrong label fails with a NullPointerException at the
     * click.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rowsWriteTheValuesThatThePlayerAndDownloadsRead() {
        PreferencesActivity activity = open();

        // The download limit dialog uses its own layout, so its option view is clicked directly;
        // option_3 saves 3 and shows "3" as the row's choice.
        activity.findViewById(R.id.linear_downloadlimit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.option_3).performClick();
        assertEquals(3, userData.getInt("download_limit", 0));
        assertEquals("3", text(activity, R.id.textview_downloadlimit_choice));

        // Read with a default of true, so the check passes only if false was actually written.
        activity.findViewById(R.id.switch_autoplay).performClick();
        assertFalse(userData.getBoolean("autoplay", true));

        activity.findViewById(R.id.linear_subtitlecolor).performClick();
        // Dialog items are picked by position: item 1 of the colour list saves "#FFFF00".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("#FFFF00", userData.getString("subtitle_color", null));

        activity.findViewById(R.id.linear_subtitlesize).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 of the size list saves 0.07 and labels the row "Large"; the float is compared
        // within 0.0001.
        assertEquals(0.07f, userData.getFloat("subtitle_size", 0), 0.0001f);
        assertEquals("Large", text(activity, R.id.textview_subsize_choice));

        activity.findViewById(R.id.linear_aspect_ratio).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 of the aspect list stores the key "key_aspect_zoom" while the row shows "Zoom".
        assertEquals("key_aspect_zoom", userData.getString("default_aspect_ratio", null));
        assertEquals("Zoom", text(activity, R.id.textview_aspect_ratio_choice));

        activity.findViewById(R.id.linear_device_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 of the device type list stores "tv" as the override.
        assertEquals("tv", userData.getString("device_type_override", null));
    }

    @Test
    public void languagePickersSaveTheLanguageAndRestartTheApp() {
        PreferencesActivity activity = open();

        // The language dialogs are searched by visible text rather than by position.
        activity.findViewById(R.id.linear_subtitlesettings).performClick();
        TestUtil.waitFor(() -> true);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Arabic").performClick();
        assertEquals("ar", userData.getString("default_subtitle_lang", null));
        assertEquals("Arabic", text(activity, R.id.textview_subtitle_choice));

        activity.findViewById(R.id.linear_languagesettings).performClick();
        TestUtil.waitFor(() -> true);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Français (French)").performClick();
        // One pick of the app language writes both the app language and the content language key,
        // then starts MainActivity.
        assertEquals("fr", userData.getString("app_language", null));
        assertEquals("fr", userData.getString(PreferencesActivity.KEY_CONTENT_LANGUAGE, null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The system applies the chosen language to the restarted app; Robolectric leaves that to us.
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // commit writes synchronously, so these flags are in the file before MainActivity is built
        // from the restart intent.
        userData.edit().putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The home tab's French title shows that the restarted screen picked up the new locale.
        assertEquals("Accueil", ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu()
                .findItem(R.id.nav_home).getTitle().toString());
    }

    @Test
    public void aGuestSeesTheLoginRowAndGoesToTheLandingScreen() {
        PreferencesActivity activity = open();
        // With no user signed in, the screen shows the guest name and free status and hides the
        // logout row.
        assertEquals(app.getString(R.string.guest_account), text(activity, R.id.textview_username));
        assertEquals(View.GONE, activity.findViewById(R.id.logout_lin).getVisibility());
        assertEquals(app.getString(R.string.status_free_user), text(activity, R.id.textview_account_status));

        // For a guest, the account row leads to the landing screen.
        activity.findViewById(R.id.account_line).performClick();
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInUserCopiesTheIdAndLogsOutOnlyAfterConfirming() {
        // Creating the user also signs it in, so the screen opened next shows its email.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("mira@example.org", "secret123");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        PreferencesActivity activity = open();
        assertEquals("mira@example.org", text(activity, R.id.textview_email));

        // The copy icon puts the user's uid on the clipboard as the first item of the primary
        // clip.
        activity.findViewById(R.id.imageview_copy_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Cancelling the confirmation dialog must leave the user signed in; only the confirm
        // button signs out and opens the landing screen.
        activity.findViewById(R.id.logout_lin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        activity.findViewById(R.id.logout_lin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tvModeHidesTheRowsItDoesNotSupport() {
        // The UI mode is set before the activity is built, so the screen is already in television
        // mode when it sets up its rows.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        PreferencesActivity activity = open();
        // Each of these four rows must be gone on TV, while a row that TV keeps, subtitle colour,
        // stays visible.
        for (int id : new int[] {R.id.linear_downloadlimit, R.id.download_choice_linear, R.id.autoplay_linear, R.id.switch_sports_notifications_linear}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_subtitlecolor).getVisibility());
    }
}
