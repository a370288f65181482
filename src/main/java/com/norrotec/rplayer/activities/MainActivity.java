/*
 * Hosts the main screen. Users with no signed-in account, no saved skipped login and no guest flag
 * are sent to the landing screen. Otherwise it picks TV or phone mode and builds either a single
 * TV home fragment or four bottom-navigation tabs that are shown and hidden rather than replaced.
 * After the UI is built, setupActivity wires observers for account suspension and app config, runs
 * a native device check whose false result starts a background DNS probe for ad blocking, and may
 * show a one-time device-type dialog that saves a mode override and recreates the activity.
 * Incoming intents, on create and on new intents, can switch to the local tab or launch a sports
 * match.
 */
package com.norrotec.rplayer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.appconfig.AppConfigViewModel;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.features.mainfragments.FragmentHomeTV;
import com.norrotec.rplayer.features.mainfragments.FragmentLocal;
import com.norrotec.rplayer.features.mainfragments.FragmentMore;
import com.norrotec.rplayer.features.mainfragments.FragmentMylist;
import com.norrotec.rplayer.helpers.AppUpdateChecker;
import com.norrotec.rplayer.helpers.CryptoManager;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.helpers.PermissionManager;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.AppConfig;
import com.norrotec.rplayer.models.SportModel;
import com.norrotec.rplayer.sports.SportsPlayerLauncher;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * handleIntent acts only on the value "local" and then removes the extra, so a later pass over
     * the same intent object does not switch tabs again.
     */
    private static final String EXTRA_FRAGMENT_TO_OPEN = "fragmentToOpen";

    // ==== Models ====
    private AppConfig config;
    /**
     * The tab fragments are created once with the activity and kept for its whole life;
     * switchFragment compares them by identity, so they must be the same objects that
     * initializeMobileFragments adds.
     */
    private final Fragment homeFragment = new FragmentHome();
    private final Fragment localFragment = new FragmentLocal();
    private final Fragment libraryFragment = new FragmentMylist();
    private final Fragment moreFragment = new FragmentMore();
    /**
     * Used only in TV mode, where it replaces the container contents instead of being shown and
     * hidden.
     */
    private final Fragment tvHomeFragment = new FragmentHomeTV();

    // ==== Fragment tracking ====
    private Fragment activeFragment = homeFragment;

    // ==== Utilities ====
    private PermissionManager permissionManager;
    /**
     * Cleared in onResume; together with isReady it feeds isBusy.
     */
    private final AtomicBoolean isRoutingToPlayer = new AtomicBoolean(false);
    /**
     * Becomes true only at the end of setupActivity, so isBusy reports busy for the whole startup,
     * and for good if onCreate returned early for an unauthenticated user.
     */
    private final AtomicBoolean isReady = new AtomicBoolean(false);
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity is started; the launcher is handed to PermissionManager.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                    result -> {
                    }
            );

    /**
     * Decided once in onCreate by resolveTvMode; it changes only when the activity is recreated
     * after the device-type dialog saves a new override.
     */
    private boolean isTvMode = false;
    /**
     * Lets the update and license checks run at most once per activity instance, even if the
     * config LiveData emits several times.
     */
    private boolean isConfigChecked = false;

    // ==== Animations ====
    private static void animateFocusScale(View view, boolean gainFocus) {
        // Focused views grow by 5% and unfocused ones return to normal size over 150 ms; for
        // example, a 200-pixel-wide card animates to 210 pixels when it gains focus.
        float scale = gainFocus ? 1.05f : 1.0f;
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(150)
                .start();
    }

    // ================= INTENT HANDLING =================
    private void handleIntent(Intent intent, boolean isNew) {
        if (intent == null) return;

        // Tab routing from the intent applies only in phone mode, since TV mode hides the bottom
        // navigation and adds no local tab.
        if (!isTvMode) {
            String openFragment = intent.getStringExtra(EXTRA_FRAGMENT_TO_OPEN);
            if ("local".equals(openFragment)) {
                BottomNavigationView nav = findViewById(R.id.bottom_navigation);
                // Selecting the item through the navigation view runs onBottomNavItemSelected,
                // which performs the fragment switch; if the view is missing, the extra is still
                // removed.
                if (nav != null) nav.setSelectedItemId(R.id.nav_local);
                intent.removeExtra(EXTRA_FRAGMENT_TO_OPEN);
            }
        }
    }

    // ================= SPORTS NOTIFICATION =================
    private void handleSportsNotificationIntent(Intent intent) {
        // Only intents carrying a match id are handled; the id is removed at the end, so a second
        // pass over the same intent object returns here.
        if (intent == null || !intent.hasExtra("sports_match_id")) return;

        // Only the id and the mapped channel list are filled in; other match fields keep their
        // defaults.
        SportModel.Match match = new SportModel.Match();
        match.id = intent.getStringExtra("sports_match_id");
        match.mappedChannels = intent.getStringArrayListExtra("sports_mapped_channels");

        // With no mapped channels nothing is launched, but the id extra is still cleared below.
        if (match.mappedChannels != null && !match.mappedChannels.isEmpty()) {
            new SportsPlayerLauncher(this).launchMatch(match);
        }

        intent.removeExtra("sports_match_id");
    }

    // ================= MAIN SETUP =================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: the tab fields below must stay the objects that
        // initializeUserInterface adds.
        super.onCreate(null);
        // The mode must be known before the UI is built, because initializeUserInterface and
        // handleIntent both branch on it.
        isTvMode = resolveTvMode();
        setContentView(R.layout.activity_app);

        // When the user is routed to the landing screen, navigateTo has already finished this
        // activity and the rest of setup is skipped.
        if (isUserNotAuthenticated()) return;

        initializeDependencies();
        initializeUserInterface();
        // Intent handling comes after the UI because selecting the local tab needs the navigation
        // listener and fragments in place.
        handleIntent(getIntent(), true);
        handleSportsNotificationIntent(getIntent());
        requestStartupPermissions();
        setupActivity();
    }

    /**
     * "tv" and "phone" from the device-type setting win; "auto" (the default) asks the device.
     */
    private boolean resolveTvMode() {
        // Reads the same user_data preferences that saveDeviceTypeAndRecreate writes, so a choice
        // made in the device dialog takes effect after recreate.
        String override = getSharedPreferences("user_data", MODE_PRIVATE).getString("device_type_override", "auto");
        if ("tv".equals(override)) return true;
        if ("phone".equals(override)) return false;
        Configuration configuration = getResources().getConfiguration();
        // Any one signal is enough for TV mode: the leanback feature, no touchscreen, or a
        // television UI mode type. A tablet with a touchscreen and a normal UI mode resolves to
        // phone.
        return getPackageManager().hasSystemFeature("android.software.leanback")
                || configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH
                || (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private void initializeDependencies() {
        // Called for its side effect; the returned instance is not kept.
        DownloadTracker.getInstance(this);
        // Subscribes this install to the messaging topic "general", so pushes sent to that topic
        // reach the device.
        FirebaseMessaging.getInstance().subscribeToTopic("general");
    }

    /**
     * True from creation until setupActivity completes, and again whenever isRoutingToPlayer is
     * set.
     */
    private boolean isBusy() {
        return !isReady.get() || isRoutingToPlayer.get();
    }

    private boolean onBottomNavItemSelected(MenuItem item) {
        // Returning true marks the item as selected in the navigation view; returning false leaves
        // the previous item highlighted.
        int id = item.getItemId();

        if (id == R.id.nav_tv) {
            // The TV item opens live TV in another screen and returns false, so the current tab
            // stays highlighted.
            LiveTvLauncher.launch(this, null);
            return false;
        }

        Fragment target = null;
        if (id == R.id.nav_home) target = homeFragment;
        else if (id == R.id.nav_local) target = localFragment;
        else if (id == R.id.nav_library) target = libraryFragment;
        else if (id == R.id.nav_menu) target = moreFragment;

        // Unknown item ids fall through to false with no fragment change.
        if (target != null) {
            switchFragment(target);
            return true;
        }
        return false;
    }

    private void setupActivity() {
        // A true status closes the task's activities through onAccountStatusChanged; null or false
        // does nothing.
        PremiumManager.getInstance().getBannedStatus().observe(this, status -> onAccountStatusChanged((Boolean) status));
        // The activity-scoped config that the home tab also reads: the checks wait for it to arrive.
        new ViewModelProvider(this).get(AppConfigViewModel.class).getAppConfig().observe(this, cfg -> checkAppUpdateAndLicense());
        // The per-app Android ID from secure settings is passed to a native check; only a definite
        // false result goes on to ad-blocker detection.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        onSecurityCheckResult(CryptoManager.getInstance(this).isDeveloperDeviceNative(deviceId));
        // The device-type dialog keeps appearing on each start until the user confirms a choice
        // once.
        checkAndPromptDeviceType();
        // Marks setup as done, so isBusy reports idle from here unless a player route is flagged.
        isReady.set(true);
    }

    private void checkAppUpdateAndLicense() {
        // The observer's emitted value is not used; the config is read from AppConfigManager
        // instead.
        AppConfig cfg = AppConfigManager.getInstance(this).getAppConfig();
        // Without appDetails, isConfigChecked stays false and the checks wait for a later
        // emission.
        if (!isConfigChecked && cfg != null && cfg.appDetails != null) {
            // Once per start: the saved config and the freshly loaded one would each show the dialog.
            isConfigChecked = true;
            new AppUpdateChecker(this).check(cfg);
            PremiumManager.getInstance().checkLicense(this);
        }
    }

    private void requestStartupPermissions() {
        // Notification permission is requested on every start; whether a prompt actually appears
        // is left to PermissionManager.
        permissionManager.requestNotificationPermission();
        // Storage permissions are requested only below Android 11 (API 30).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissionManager.requestStoragePermissions();
        }
    }

    // ================= AD BLOCKER DETECTION =================
    private void runAdBlockerDetection(ExecutorService executor, Handler handler) {
        // Without a validated internet connection the probe stops, so offline devices never see
        // the ad-blocker dialog.
        if (!hasValidatedInternet()) {
            executor.shutdown();
            return;
        }

        String[] adDomains = {
                "googleads.g.doubleclick.net",
                "pagead2.googlesyndication.com",
                "www.highperformanceformat.com"
        };
        // These are the control group: if none of them resolve, DNS as a whole is failing and the
        // ad results cannot be told apart from an outage.
        String[] realDomains = {"google.com", "cloudflare.com", "microsoft.com"};

        int realResolved = 0;
        for (String d : realDomains) {
            if (resolveDomain(d).resolved) realResolved++;
        }
        if (realResolved == 0) {
            executor.shutdown();
            return;
        }

        int adSinkholed = 0;
        int adUnresolved = 0;
        for (String ad : adDomains) {
            DnsResult r = resolveDomain(ad);
            // A resolved ad host counts as sinkholed only when isSinkholeIp matches its address;
            // any other address counts toward neither tally.
            if (r.resolved) {
                if (isSinkholeIp(r.ip)) adSinkholed++;
            } else {
                adUnresolved++;
            }
        }

        // Blocking is assumed when one ad host resolves to a sinkhole, or when at least two ad
        // hosts fail while at least two control hosts resolve. Example: with controls at 3/3 and
        // ad results of resolved, failed, failed, adUnresolved is 2 and the dialog shows; with
        // controls at 1/3 and the same ad results, it does not.
        boolean blocked = (adSinkholed >= 1) || (adUnresolved >= 2 && realResolved >= 2);
        if (blocked) {
            // Dialogs must be built on the main thread, so the call is posted from this worker to
            // the main-looper handler.
            handler.post(this::showAdBlockerDialog);
        }
        executor.shutdown();
    }

    private DnsResult resolveDomain(String domain) {
        // Performs a blocking lookup, so it runs on the executor thread. Any exception, including
        // an unknown host, is reported as unresolved.
        try {
            InetAddress addr = InetAddress.getByName(domain);
            // Only the first address that getByName returns is checked.
            String ip = addr != null ? addr.getHostAddress() : null;
            if (ip != null && !ip.trim().isEmpty()) {
                return new DnsResult(true, ip);
            }
        } catch (Exception ignored) {
        }
        return new DnsResult(false, null);
    }

    private boolean hasValidatedInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) return false;
        // Both VALIDATED and INTERNET must be present, so a network that has not passed
        // connectivity validation counts as having no internet.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean isSinkholeIp(String ip) {
        if (ip == null) return false;
        return "127.0.0.1".equals(ip) || "0.0.0.0".equals(ip) || "::1".equals(ip);
    }

    private void showAdBlockerDialog() {
        // This runs after a background probe, so the activity may already be closing; showing a
        // dialog on a finished activity would fail.
        if (isFinishing() || isDestroyed()) return;

        // Continue reruns the whole detection through onAdBlockerDialogDismissed, so the dialog
        // comes back while blocking is still detected; Skip only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ad_blocker_detected_title))
                .setMessage(getString(R.string.ad_blocker_detected_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.button_continue), this::onAdBlockerDialogDismissed)
                .setNegativeButton(getString(R.string.skip), MainActivity::dismissDialog)
                .show();
    }

    private void onAdBlockerDialogDismissed(DialogInterface d, int w) {
        d.dismiss();
        checkAdBlockerAndPrompt();
    }

    /**
     * Static, so it can serve as the negative-button listener without capturing the activity.
     */
    private static void dismissDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    // ================= DEVICE TYPE PROMPT =================
    private void checkAndPromptDeviceType() {
        SharedPreferences dbPref = getSharedPreferences("user_data", MODE_PRIVATE);
        // The shown flag is written only when the user confirms, so closing the app with the
        // dialog open brings it back on the next start.
        if (dbPref.getBoolean("device_prompt_shown", false)) return;

        // Inflated with a null parent because the dialog supplies its own container.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_device_selection, null);
        CardView tvCard = view.findViewById(R.id.option_tv);
        TextView tvTitle = view.findViewById(R.id.text_tv);
        CardView phoneCard = view.findViewById(R.id.option_mobile);
        TextView phoneTitle = view.findViewById(R.id.text_mobile);
        View confirm = view.findViewById(R.id.btn_confirm_device);

        // The current mode is preselected.
        String[] selected = {isTvMode ? "tv" : "phone"};
        // The one-element array lets the click lambdas change the selection that restyle reads.
        Runnable restyle = () -> applyDeviceTypeStyle(selected, tvCard, tvTitle, phoneCard, phoneTitle);
        // Styles the cards once before showing the dialog, so the preselected mode is highlighted
        // from the start.
        restyle.run();

        // The dialog cannot be cancelled, so the confirm button, which always saves a choice, is
        // the only way out.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();
        tvCard.setOnClickListener(v -> selectTvAndRun(selected, restyle, v));
        phoneCard.setOnClickListener(v -> selectPhoneAndRun(selected, restyle, v));
        confirm.setOnClickListener(v -> saveDeviceTypeAndRecreate(dbPref, selected, dialog, v));
        dialog.show();
    }

    private void onAccountStatusChanged(Boolean isSuspended) {
        // A null status counts as not suspended.
        if (isSuspended != null && isSuspended) {
            Toast.makeText(this, "Access Denied: Account Suspended", Toast.LENGTH_LONG).show();
            // finishAffinity closes this activity and the activities below it in the same task.
            finishAffinity();
        }
    }

    private void onSecurityCheckResult(Boolean isCompromised) {
        // A null result stops here just as true does; detection runs only when the check reports
        // false.
        if (isCompromised != null && !isCompromised) {
            checkAdBlockerAndPrompt();
        }
    }

    private void checkAdBlockerAndPrompt() {
        // One executor per run: runAdBlockerDetection shuts it down on every exit path.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // This main-looper handler carries the dialog back to the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> runAdBlockerDetection(executor, handler));
    }

    /**
     * The View argument exists only to match the click-listener signature.
     */
    private static void selectTvAndRun(String[] selected, Runnable onSelected, View v) {
        selected[0] = "tv";
        onSelected.run();
    }

    private static void selectPhoneAndRun(String[] selected, Runnable onSelected, View v) {
        selected[0] = "phone";
        onSelected.run();
    }

    private static void applyDeviceTypeStyle(String[] selected, CardView tvCard, TextView tvTitle, CardView phoneCard, TextView phoneTitle) {
        // Any value other than "tv" styles the phone card as selected.
        if ("tv".equals(selected[0])) {
            tvCard.setBackgroundResource(R.drawable.rounded_white_stroke);
            tvTitle.setTextColor(Color.WHITE);
            // Resource id 0 clears the background of the unselected card.
            phoneCard.setBackgroundResource(0);
            phoneTitle.setTextColor(Color.parseColor("#AAAAAA"));
        } else {
            phoneCard.setBackgroundResource(R.drawable.rounded_white_stroke);
            phoneTitle.setTextColor(Color.WHITE);
            tvCard.setBackgroundResource(0);
            tvTitle.setTextColor(Color.parseColor("#AAAAAA"));
        }
    }

    private void saveDeviceTypeAndRecreate(SharedPreferences dbPref, String[] selected, AlertDialog dialog, View v) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // resolveTvMode in the recreated activity already sees the new value.
        dbPref.edit()
                .putString("device_type_override", selected[0])
                .putBoolean("device_prompt_shown", true)
                .apply();
        dialog.dismiss();
        // recreate runs onCreate again, and because saved state is discarded there, the UI is
        // rebuilt from scratch in the chosen mode.
        recreate();
    }

    // ================= VISUALS =================
    @SuppressLint("NonConstantResourceId")
    private void initializeUserInterface() {
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        // Created here, before requestStartupPermissions uses it in onCreate.
        permissionManager = new PermissionManager(this, requestPermissionLauncher);

        if (isTvMode) {
            if (bottomNav != null) bottomNav.setVisibility(View.GONE);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // replace leaves only the TV home fragment in the container; no other tab fragment is
            // attached in this mode.
            ft.replace(R.id.fragment_container, tvHomeFragment, null);
            ft.commit();
        } else {
            if (bottomNav != null) {
                bottomNav.setVisibility(View.VISIBLE);
                bottomNav.setOnItemSelectedListener(this::onBottomNavItemSelected);
            }

            initializeMobileFragments();
        }
    }

    private void initializeMobileFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Add every tab; all but home start hidden
        ft.add(R.id.fragment_container, moreFragment, FragmentMore.class.getName());
        ft.hide(moreFragment);
        ft.add(R.id.fragment_container, libraryFragment, FragmentMylist.class.getName());
        ft.hide(libraryFragment);
        ft.add(R.id.fragment_container, localFragment, FragmentLocal.class.getName());
        ft.hide(localFragment);
        // Home is added last and left visible, matching the starting value of activeFragment; each
        // tab is tagged with its class name.
        ft.add(R.id.fragment_container, homeFragment, FragmentHome.class.getName());

        ft.commit();
    }

    // ================= LIFECYCLE =================
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the intent that getIntent returns, so the handlers below remove
        // extras from the stored intent.
        setIntent(intent);
        handleIntent(intent, false);
        handleSportsNotificationIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the player, routing to it is over.
        isRoutingToPlayer.set(false);
    }

    private boolean isUserNotAuthenticated() {
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        boolean skipped = prefs.getBoolean("skipped_login", false);
        // The guest flag comes from the launching intent and lasts only for that launch, while
        // skipped_login persists in preferences.
        boolean isGuest = getIntent().getBooleanExtra("isGuest", false);
        // The user is sent to the landing screen only when there is no signed-in user, no saved
        // skipped login and no guest flag.
        if (FirebaseAuth.getInstance().getCurrentUser() == null && !skipped && !isGuest) {
            navigateTo(LandingActivity.class);
            return true;
        }
        return false;
    }

    private void navigateTo(Class<?> cls) {
        startActivity(new Intent(this, cls));
        // Finishing after starting the target leaves no MainActivity below it in the back stack.
        finish();
    }

    private void switchFragment(Fragment targetFragment) {
        // A call for the tab that is already active does nothing. Otherwise the old tab is hidden,
        // not removed, so its view and state survive.
        if (activeFragment != targetFragment) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.hide(activeFragment);
            ft.show(targetFragment);

            ft.commit();
            activeFragment = targetFragment;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FragmentManager fm = getSupportFragmentManager();
        fm.getBackStackEntryCount();
    }

    /**
     * Shows an alert naming the given tool; it cannot be cancelled, and its only button exits the
     * app.
     */
    private void showSnifferDetectedDialog(String toolName) {
        new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle("Security Alert")
                .setMessage("A network modification tool (" + toolName + ") has been detected. For security reasons, you must uninstall this application to use Reezn.")
                .setCancelable(false)
                .setPositiveButton("Exit", this::onSnifferDialogExit)
                .show();
    }

    private void onSnifferDialogExit(DialogInterface d, int w) {
        finishAffinity();
        // finishAffinity closes the task's activities, then System.exit ends the whole process.
        System.exit(0);
    }

    /**
     * Holds the outcome of one lookup; as built by resolveDomain, ip is non-null exactly when
     * resolved is true.
     */
    public static class DnsResult {
        final boolean resolved;
        final String ip;

        public DnsResult(boolean resolved, String ip) {
            this.resolved = resolved;
            this.ip = ip;
        }
    }
}
