/*
 * Robolectric tests of the app's shell services, run against whatever TestUtil.server() prepares
 * once per class: the premium check and subscription screen, a ban closing the main screen, an
 * update download and install driven by the saved config, the ad-blocker probe, routing of opened
 * notifications, and the about screen. Each test starts signed out, with the login and device
 * prompts marked as done, so MainActivity stays open on its tabs. Singletons outlive a test, so
 * tests that change them put them back: deliverPendingPost drains PremiumManager's stale post, the
 * ban is lifted in finally, and the update test restores a config with version 2.0.14.
 */
package com.norrotec.rplayer.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.AboutActivity;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.activities.MyApplication;
import com.norrotec.rplayer.activities.SubscriptionActivity;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.appconfig.AppConfigViewModel;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.CryptoManager;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** A9 premium, A10 update, A11 ad-blocker dialog, A12 notifications, A14 about. */
@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest {

    @BeforeClass
    public static void server() {
        TestUtil.server();
    }

    @Before
    public void guest() {
        // Signed out, the subscription screen has no id to show, which
        // subscriptionScreenWithoutAccountCannotCopy relies on; tests that need an account call
        // signIn.
        FirebaseAuth.getInstance().signOut();
        // Without these two flags MainActivity goes to the landing screen or shows the device-type
        // prompt (as ShellStartTest checks), so every test here starts on the tabs; apply()
        // updates the in-memory preferences at once, before any activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true).apply();
    }

    private static String signIn() {
        // nanoTime makes a new address for each call, so creating the account never collides with
        // one made earlier in the same run.
        String email = "p" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
        // The premium test expects the subscription screen to show this same uid.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * PremiumManager is one object for the whole test run: a value posted in an earlier test whose looper was reset
     * is still pending, and LiveData posts nothing new until it is delivered.
     */
    private static void deliverPendingPost(androidx.lifecycle.LiveData<?> data) throws Exception {
        // mPendingData holds a value given to postValue until mPostValueRunnable runs on the main
        // thread; NOT_SET is the static marker meaning nothing is pending.
        Field pending = androidx.lifecycle.LiveData.class.getDeclaredField("mPendingData");
        Field notSet = androidx.lifecycle.LiveData.class.getDeclaredField("NOT_SET");
        Field post = androidx.lifecycle.LiveData.class.getDeclaredField("mPostValueRunnable");
        pending.setAccessible(true);
        notSet.setAccessible(true);
        post.setAccessible(true);
        // While something is pending, postValue only overwrites it and posts no runnable, so a new
        // value would never reach observers; running the runnable here delivers the stale value
        // now and lets the next postValue post normally.
        if (pending.get(data) != notSet.get(null)) ((Runnable) post.get(data)).run();
    }

    @Test
    public void premiumCheckIsRefusedAndTheSubscriptionScreenShowsTheId() throws Exception {
        String uid = signIn();
        // Drained before observing, so the stale value is neither counted as this check's result
        // nor swallows the post that checkLicense makes.
        deliverPendingPost(PremiumManager.getInstance().getPremiumStatus());
        List<Boolean> seen = new ArrayList<>();
        // observeForever delivers the current value at once if one is set, so seen may already
        // hold an entry; that is why before is taken after this call.
        PremiumManager.getInstance().getPremiumStatus().observeForever(seen::add);
        int before = seen.size();
        PremiumManager.getInstance().checkLicense(RuntimeEnvironment.getApplication());
        // Waits for a value posted by this check; the last one must be false, meaning premium is
        // refused for this account.
        TestUtil.waitFor(() -> seen.size() > before);
        assertEquals(Boolean.FALSE, seen.get(seen.size() - 1));
        // a reply that only claims premium, without the server's encryption, does not even decrypt
        String forged = android.util.Base64.encodeToString(("{\"uid\":\"" + uid + "\",\"isPremium\":true}").getBytes(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        assertNull(CryptoManager.getInstance(RuntimeEnvironment.getApplication()).decrypt(forged));

        // setup() takes the activity through create, start, resume and visible, so the id field is
        // already filled in.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertEquals(uid, ((TextView) screen.findViewById(R.id.textview_user_id)).getText().toString());
        screen.findViewById(R.id.button_copy_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the uid on the clipboard as the first item of the primary clip.
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen.findViewById(R.id.button_contact_telegram).performClick();
        // getNextStartedActivity takes the oldest intent not yet consumed, so this assumes the
        // contact click is the first activity this screen has started.
        assertEquals("https://t.me/example_channel", shadowOf(screen).getNextStartedActivity().getData().toString());
    }

    @Test
    public void subscriptionScreenWithoutAccountCannotCopy() {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // With no signed-in user the id field holds a text starting with "Error:" and the copy
        // button is disabled.
        assertTrue(((TextView) screen.findViewById(R.id.textview_user_id)).getText().toString().startsWith("Error:"));
        assertFalse(screen.findViewById(R.id.button_copy_id).isEnabled());
    }

    @Test
    public void bannedAccountIsClosed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The unchecked cast lets the test drive the ban directly; setValue on the main thread
        // notifies MainActivity's observer synchronously, so the toast and the finish happen
        // before the asserts.
        MutableLiveData<Object> banned = (MutableLiveData<Object>) PremiumManager.getInstance().getBannedStatus();
        try {
            banned.setValue(true);
            assertEquals("Access Denied: Account Suspended", ShadowToast.getTextOfLatestToast());
            assertTrue(main.isFinishing());
        } finally {
            // PremiumManager outlives this test, so the ban is lifted even if an assert fails; a
            // later MainActivity observing it would otherwise receive true as soon as it starts
            // observing.
            banned.setValue(false);
        }
    }

    @Test
    public void updateFromTheServerConfigDownloadsAndInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A JVM-wide property, so it is cleared in finally to keep it out of later tests.
        System.setProperty("rplayer.stub.app_version", "2.1.0");
        try {
            // A first start, with no config saved yet, in TV mode, whose home screen fetches none.
            app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().clear().commit();
            Field saved = AppConfigManager.class.getDeclaredField("instance");
            saved.setAccessible(true);
            // Nulling the static instance makes the next getInstance build a new manager that
            // reads the just-cleared preferences, which assertNull then confirms.
            saved.set(null, null);
            app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putString("device_type_override", "tv").commit();
            assertNull(AppConfigManager.getInstance(app).getAppConfig());

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The condition looks for the update layout's textview1, so another dialog that shows
            // first does not end the wait.
            TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textview1) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(((TextView) dialog.findViewById(R.id.textview1)).getText().toString().startsWith("Local build"));
            // textview3 starts the download; while it runs the progress layout is visible, and
            // after a failure textview3 is shown again.
            dialog.findViewById(R.id.textview3).performClick();
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressLayout).getVisibility());

            DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            // The first click enqueues exactly one request.
            assertEquals(1, shadowOf(downloads).getRequestCount());
            DownloadManager.Request request = newestRequest(downloads);
            assertTrue(shadowOf(request).getUri().toString().endsWith("/app/update.apk"));
            // a failed download shows the button again, and it starts the download anew
            shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
            // Advances the main looper's clock by 600 ms and runs what falls due, so the dialog
            // reacts to the status the shadow now reports.
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(main.getString(R.string.download_failed), ((TextView) dialog.findViewById(R.id.progressText)).getText().toString());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.textview3).getVisibility());
            dialog.findViewById(R.id.textview3).performClick();
            // The retry enqueues a new request instead of reusing the failed one, hence a count of
            // 2 and a fresh lookup of the newest.
            assertEquals(2, shadowOf(downloads).getRequestCount());
            request = newestRequest(downloads);
            // the system's download service reports progress, then completion
            shadowOf(request).setTotalSize(200);
            shadowOf(request).setBytesSoFar(50);
            shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The percentage is bytes so far over total size: 50 of 200 gives 25%.
            assertEquals("25%", ((TextView) dialog.findViewById(R.id.progressText)).getText().toString());
            shadowOf(request).setBytesSoFar(200);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

            // On success the dialog closes and the install is started.
            assertFalse(dialog.isShowing());
            Intent install = shadowOf(main).getNextStartedActivity();
            // Other started intents may be queued ahead of the install, so they are skipped until
            // the first ACTION_VIEW; if none is found, install ends null and assertNotNull fails.
            while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
                install = shadowOf(main).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is handed over as a content URI under the app's provider authority, not as a
            // file path.
            assertEquals("com.norrotec.rplayer.provider", install.getData().getAuthority());
        } finally {
            System.clearProperty("rplayer.stub.app_version");
            // Creating the view model is expected to fetch and save the config again; the wait
            // ends once the saved app version is back to 2.0.14, its value without the version
            // property.
            new AppConfigViewModel(app);
            TestUtil.waitFor(() -> "2.0.14".equals(AppConfigManager.getInstance(app).getAppConfig().appDetails.appVersion));
        }
    }

    private static DownloadManager.Request newestRequest(DownloadManager downloads) {
        // Starts below any real id; with no downloads the loop never runs and -1 is passed on.
        long newest = -1;
        try (android.database.Cursor all = downloads.query(new DownloadManager.Query())) {
            while (all.moveToNext()) newest = Math.max(newest, all.getLong(all.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
        }
        // The highest COLUMN_ID is taken as the latest enqueue, relying on each enqueue getting a
        // larger id than the one before.
        return shadowOf(downloads).getRequest(newest);
    }

    /**
     * Names the probe is expected to look up; hosts() maps all three the same way in each phase.
     */
    private static final String[] AD_HOSTS = {"googleads.g.doubleclick.net", "pagead2.googlesyndication.com", "www.highperformanceformat.com"};

    /** This machine's name lookups: the probe's control hosts resolve; its ad hosts resolve to adAddress, or not at all. */
    private static void hosts(String adAddress) throws Exception {
        // localhost is always kept, so loopback lookups work in every phase.
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        // The control hosts always resolve to the same non-loopback address, so the network looks
        // usable and only the ad hosts change between phases.
        for (String control : new String[] {"google.com", "cloudflare.com", "microsoft.com"}) hosts.append("198.51.100.10 ").append(control).append('\n');
        if (adAddress != null) for (String ad : AD_HOSTS) hosts.append(adAddress).append(' ').append(ad).append('\n');
        // jdk.net.hosts.file makes the JDK resolve names from this file instead of DNS; the
        // property must already be set, since Paths.get throws on null.
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), hosts.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The ad-blocker dialog showing within a second, other than the one given, or null. */
    private static AlertDialog adBlockerDialog(Dialog other) throws InterruptedException {
        // The dialog is recognised by its message text, not by its title or by the order dialogs
        // appear in.
        String message = RuntimeEnvironment.getApplication().getString(R.string.ad_blocker_detected_message);
        // The wait is in real time, not looper time: work done off the main thread needs
        // wall-clock time to finish, and each pass runs whatever it has posted to the main looper.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Skipping other lets a caller look for a second dialog while the first may still be
            // the latest one.
            if (latest != other && latest instanceof AlertDialog && latest.isShowing()
                    && message.equals(((TextView) latest.findViewById(android.R.id.message)).getText().toString())) {
                return (AlertDialog) latest;
            }
        }
        // Null after a second without a match, which the first phase reads as no warning.
        return null;
    }

    @Test
    public void adBlockerProbeWarnsOnlyWhenAdHostsAreBlockedAndContinueRechecks() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets the internet and validated capabilities, so the app sees a
        // working connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        try {
            hosts("198.51.100.20");
            // Each phase starts a new MainActivity so the probe runs again with the file as it is
            // now.
            Robolectric.buildActivity(MainActivity.class).setup();
            // Ad hosts resolving to an ordinary address give no dialog within the second.
            assertNull(adBlockerDialog(null));

            hosts("127.0.0.1");
            Robolectric.buildActivity(MainActivity.class).setup();
            // Ad hosts answered with loopback count as blocked and bring up the warning.
            AlertDialog sinkholed = adBlockerDialog(null);
            assertNotNull(sinkholed);
            // The negative button only dismisses the warning.
            sinkholed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(sinkholed.isShowing());

            hosts(null);
            Robolectric.buildActivity(MainActivity.class).setup();
            // sinkholed is excluded so that only a dialog from this new activity counts.
            AlertDialog unresolved = adBlockerDialog(sinkholed);
            assertNotNull(unresolved);
            // The positive button checks again; the ad hosts still do not resolve, so a new
            // warning must show, one other than the dialog just clicked.
            unresolved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertNotNull(adBlockerDialog(unresolved));
        } finally {
            // Put back to localhost only, so later tests resolve none of these names.
            Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), "127.0.0.1 localhost\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void notificationChannelAndOpenedNotificationsRoute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel already exists before any test code runs, so it is created while the
        // application starts.
        assertNotNull(notifications.getNotificationChannel(MyApplication.CHANNEL_ID));

        Field field = OneSignal.class.getDeclaredField("notificationOpenedHandler");
        field.setAccessible(true);
        // The handler registered with OneSignal, read from its static field and called directly as
        // if a notification had been tapped.
        OneSignal.OSNotificationOpenedHandler handler = (OneSignal.OSNotificationOpenedHandler) field.get(null);

        // vod_id and vod_type open the player with them as the ItemId and ItemType extras.
        handler.notificationOpened(opened("{\"vod_id\":\"550\",\"vod_type\":\"movie\"}"));
        // Routing starts activities from the application context, so the intents are read from the
        // application's shadow.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(ReeznPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("550", player.getStringExtra("ItemId"));
        assertEquals("movie", player.getStringExtra("ItemType"));

        handler.notificationOpened(opened("{\"tv_id\":\"ch2\",\"tv_category\":\"News\"}"));
        // A tv_id payload opens MainActivity instead of the player.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        handler.notificationOpened(opened("{\"direct_link\":\"https://media-app.example/news\"}"));
        // A direct_link payload starts an intent whose data is that link.
        assertEquals("https://media-app.example/news", shadowOf(app).getNextStartedActivity().getData().toString());
    }

    private static OSNotificationOpenedResult opened(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        // The payload reaches the handler only through getAdditionalData, which returns the parsed
        // JSON.
        OSNotification notification = new OSNotification() {
            @Override
            public JSONObject getAdditionalData() {
                return json;
            }
        };
        return new OSNotificationOpenedResult(notification, null);
    }

    @Test
    public void aboutShowsVersionAndSharesTheApp() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // 2.0.14 matches the config the update test restores in its finally block.
        assertEquals("Version 2.0.14", ((TextView) about.findViewById(R.id.textview_version)).getText().toString());
        about.findViewById(R.id.website).performClick();
        // Each click starts one VIEW intent, so each getNextStartedActivity pairs with the click
        // just before it.
        assertEquals("https://media-app.example", shadowOf(about).getNextStartedActivity().getData().toString());
        about.findViewById(R.id.telegram).performClick();
        assertEquals("https://t.me/example_channel", shadowOf(about).getNextStartedActivity().getData().toString());
        about.findViewById(R.id.linear_share_app).performClick();
        // Sharing goes through a chooser; the send intent carrying the share text is inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(about.getString(R.string.shareapp_txt), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
