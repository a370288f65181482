/*
 * Exercises the account screens under Robolectric with FirebaseAuth: landing, sign-up, login,
 * Google sign-in, password reset and profile editing. Tests fill fields by id, click buttons and
 * idle the main looper so the auth callbacks run. They then check field errors, toasts, the next
 * started activity and what was stored in "user_data". The signUp helper creates accounts through
 * the sign-up screen and can verify them with the code it reads from the log, and newEmail gives
 * each account a fresh address. Every test starts signed out.
 */
package com.norrotec.rplayer.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.auth.ForgotPasswordActivity;
import com.norrotec.rplayer.features.auth.LoginActivity;
import com.norrotec.rplayer.features.auth.SignUpActivity;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.settings.EditProfileActivity;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A2 to A6 and A13: landing, sign-up, login, Google sign-in, forgot password, edit profile. */
@RunWith(RobolectricTestRunner.class)
public class ShellAccountsTest {

    /**
     * Shared by all tests in the class and only ever incremented, so together with the nanosecond
     * time each address differs within a run.
     */
    private static int counter;

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private static String newEmail() {
        return "user" + (++counter) + "-" + System.nanoTime() + "@example.com";
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Gives the class name of the next intent the activity started, or null when none is queued;
     * each call consumes one intent.
     */
    private static String startedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** An account made through the sign-up screen, verified with the code the stand-in's mail holds. */
    private static void signUp(String name, String email, String password, boolean verify) {
        // The log is cleared first so that the first "FirebaseAuth" entry is the one written
        // during this sign-up.
        ShadowLog.clear();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.tx_name, name);
        type(signUp, R.id.tx_email, email);
        type(signUp, R.id.tx_password, password);
        signUp.findViewById(R.id.button_continue).performClick();
        // Runs what the click posted to the main looper before the log is read.
        ShadowLooper.idleMainLooper();
        if (verify) {
            // The code is taken as the text after the last space of that log message and applied
            // to mark the address verified.
            String log = ShadowLog.getLogsForTag("FirebaseAuth").get(0).msg;
            FirebaseAuth.getInstance().applyActionCode(log.substring(log.lastIndexOf(' ') + 1));
        }
        // Signs out again so the caller starts with no user, whichever way the sign-up ended.
        FirebaseAuth.getInstance().signOut();
        // Pops each queued started intent until none remain, so later startedActivity checks see
        // only what the test itself triggers.
        while (shadowOf(signUp).getNextStartedActivity() != null) {
            // the main screen that the sign-up opened is not part of the test
        }
    }

    @Test
    public void landingSkipOpensTheMainScreenAsGuest() {
        // Skip must open MainActivity flagged as a guest, remember the choice in "user_data" and
        // finish the landing screen.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.button_skip).performClick();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isGuest", false));
        assertTrue(landing.getSharedPreferences("user_data", Context.MODE_PRIVATE).getBoolean("skipped_login", false));
        assertTrue(landing.isFinishing());
    }

    @Test
    public void landingLanguagePickerSavesTheLanguage() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The language button shows the current language code, "en" on a fresh start.
        assertEquals("en", ((TextView) landing.findViewById(R.id.button_language)).getText().toString());
        landing.findViewById(R.id.button_language).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.language_recyclerview);
        // Measuring and laying out the list by hand creates its view holders; without this,
        // findViewHolderForAdapterPosition would have nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // Nine languages are offered and position 2 is Arabic; picking it closes the dialog and
        // saves "ar".
        assertEquals(9, list.getAdapter().getItemCount());
        TextView pick = (TextView) list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("العربية (Arabic)", pick.getText().toString());
        pick.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("ar", landing.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("app_language", null));

        // The system applies the app's chosen language to the screens it opens next; Robolectric leaves that to us.
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // A new landing screen built after the qualifiers change shows its login button in Arabic.
        LandingActivity arabic = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertEquals("تسجيل الدخول", ((TextView) arabic.findViewById(R.id.button_login)).getText().toString());
        arabic.findViewById(R.id.button_skip).performClick();
        // MainActivity is built from the intent that the Arabic landing screen's skip button
        // started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(arabic).getNextStartedActivity()).setup().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        assertEquals("الرئيسية", tabs.getMenu().findItem(R.id.nav_home).getTitle().toString());
        // Right to left: Home, the first tab, stands at the right.
        assertEquals(View.LAYOUT_DIRECTION_RTL, tabs.getLayoutDirection());
        // The home tab sits to the right of the menu tab, which holds only in a right-to-left
        // layout.
        assertTrue(tabs.findViewById(R.id.nav_home).getLeft() > tabs.findViewById(R.id.nav_menu).getLeft());
    }

    @Test
    public void signUpSavesTheNameAndOpensTheMainScreen() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // With every field empty, the name is checked first and gets the required error.
        signUp.findViewById(R.id.button_continue).performClick();
        assertEquals(signUp.getString(R.string.signup_error_username_required),
                ((EditText) signUp.findViewById(R.id.tx_name)).getError().toString());

        type(signUp, R.id.tx_name, "Ana Lima");
        type(signUp, R.id.tx_email, newEmail());
        // A three-letter password fails the length check and no user is signed in afterwards.
        type(signUp, R.id.tx_password, "abc");
        signUp.findViewById(R.id.button_continue).performClick();
        assertEquals(signUp.getString(R.string.signup_error_password_length),
                ((EditText) signUp.findViewById(R.id.tx_password)).getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(signUp, R.id.tx_password, "secret12");
        signUp.findViewById(R.id.button_continue).performClick();
        // After the valid submit, the looper is idled so the sign-up callback can open
        // MainActivity and save the name.
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), startedActivity(signUp));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Ana Lima", signUp.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("username", null));
    }

    @Test
    public void loginChecksPasswordAndVerification() {
        // One account is left unverified and one is verified; they are used below for the two
        // login outcomes.
        String unverified = newEmail();
        signUp("Bo", unverified, "secret12", false);
        String verified = newEmail();
        signUp("Cy", verified, "secret34", true);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty email is rejected with a field error.
        login.findViewById(R.id.button_continue).performClick();
        assertEquals(login.getString(R.string.login_error_email_required),
                ((EditText) login.findViewById(R.id.tx_email)).getError().toString());

        type(login, R.id.tx_email, verified);
        type(login, R.id.tx_password, "wrong-password");
        login.findViewById(R.id.button_continue).performClick();
        ShadowLooper.idleMainLooper();
        // A wrong password shows the auth error in a toast, opens nothing and re-enables the
        // button for another try.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("password is invalid"));
        assertNull(startedActivity(login));
        assertTrue(login.findViewById(R.id.button_continue).isEnabled());

        type(login, R.id.tx_email, unverified);
        type(login, R.id.tx_password, "secret12");
        login.findViewById(R.id.button_continue).performClick();
        ShadowLooper.idleMainLooper();
        // For the unverified account a dialog is shown, and its negative button sends the
        // verification mail again; no user is signed in afterwards.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(login.getString(R.string.verification_link_sent_again), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(login, R.id.tx_email, verified);
        type(login, R.id.tx_password, "secret34");
        login.findViewById(R.id.button_continue).performClick();
        ShadowLooper.idleMainLooper();
        // Only the verified account with the right password reaches MainActivity signed in.
        assertEquals(MainActivity.class.getName(), startedActivity(login));
        assertEquals(verified, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void googleAccountBecomesAFirebaseUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.google_button).performClick();
        // The Google button starts an activity for result; its intent is the request that the
        // result is matched against.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);

        // Claims for the ID token's payload, Base64 encoded URL-safe without padding or line
        // breaks and placed as the middle of three dot-separated parts.
        String claims = "{\"sub\":\"g-4711\",\"email\":\"dee@example.com\",\"name\":\"Dee Park\",\"email_verified\":\"true\"}";
        String idToken = "e30." + Base64.encodeToString(claims.getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";
        // Builds the account through zaa with the token and profile fields above.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-4711", idToken, "dee@example.com", "Dee Park",
                "Dee", "Park", null, Long.MAX_VALUE / 2000, "g-4711", new HashSet<>());
        // Delivers the account as the sign-in result under the "googleSignInAccount" extra, as if
        // the user had picked it.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        ShadowLooper.idleMainLooper();

        assertEquals(MainActivity.class.getName(), startedActivity(login));
        assertEquals("dee@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The display name from the account is saved as the username.
        assertEquals("Dee Park", login.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("username", null));
    }

    @Test
    public void googleSignInCancelledShowsTheFailure() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.google_button).performClick();
        Intent signIn = shadowOf(signUp).getNextStartedActivityForResult().intent;
        // A cancelled result with no data must show the failure toast and enable the Google button
        // again.
        shadowOf(signUp).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(signUp.getString(R.string.google_sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(signUp.findViewById(R.id.google_button).isEnabled());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        String email = newEmail();
        signUp("Eve", email, "secret56", false);
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // A string without the form of an address fails validation with a field error.
        type(forgot, R.id.tx_email_forgot, "not-an-address");
        forgot.findViewById(R.id.button_send_reset_link).performClick();
        assertEquals("Please enter a valid email address.",
                ((EditText) forgot.findViewById(R.id.tx_email_forgot)).getError().toString());

        // Prefixing the known address gives one with no account, so the reset fails and the screen
        // stays open with an "Error: " toast.
        type(forgot, R.id.tx_email_forgot, "nobody-" + email);
        forgot.findViewById(R.id.button_send_reset_link).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertFalse(forgot.isFinishing());

        // The registered address gets the success toast, and the screen finishes.
        type(forgot, R.id.tx_email_forgot, email);
        forgot.findViewById(R.id.button_send_reset_link).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Password reset link sent to your email.", ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void editProfileChangesNameAndPasswordAfterReauthentication() {
        String email = newEmail();
        signUp("Fay", email, "secret78", true);
        // The user is signed in before the screen is built, so the screen shows this user's email.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret78");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals(email, ((TextView) edit.findViewById(R.id.textview_current_email)).getText().toString());

        // A name of only spaces counts as empty.
        type(edit, R.id.edittext_username, "  ");
        edit.findViewById(R.id.button_save_changes).performClick();
        assertEquals(edit.getString(R.string.error_username_empty),
                ((EditText) edit.findViewById(R.id.edittext_username)).getError().toString());
        type(edit, R.id.edittext_username, "Fay Moss");
        edit.findViewById(R.id.button_save_changes).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(edit.getString(R.string.edit_profile_username_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Fay Moss", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

        // A password change first asks for the current password; a wrong one ends with the auth
        // failure toast.
        edit.findViewById(R.id.linear_change_password).performClick();
        answer("wrong-password");
        assertEquals(edit.getString(R.string.error_auth_failed), ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.linear_change_password).performClick();
        // With the right current password, a second dialog asks for the new one, so answer runs
        // twice.
        answer("secret78");
        answer("newsecret9");
        assertEquals(edit.getString(R.string.edit_profile_password_success), ShadowToast.getTextOfLatestToast());
        // Signing out and back in with the new password proves that it was changed.
        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "newsecret9").isSuccessful());
    }

    /** Types into the latest dialog's field and confirms it. */
    private static void answer(String text) {
        // Takes the most recent dialog, which in the password flow is the one the previous click
        // or answer opened.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(text);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search, the view itself first, that returns the first EditText found or null.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
