/*
 * Sets up process-wide services when the app process starts. A native library loads during class
 * initialization; onCreate then prepares the playlist manager, Firebase and OneSignal, and creates
 * the download notification channel. Opened OneSignal notifications are routed by their additional
 * data to a view intent for a link, to the player, or to MainActivity. The class also supplies
 * WorkManager's configuration and registers activity lifecycle callbacks that attach a focus
 * listener on each resume.
 */
package com.norrotec.rplayer.activities;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import noxid.fox.sckit.VMPPBridge;

import org.json.JSONObject;

public class MyApplication extends Application implements Configuration.Provider {

    private static final int keepGoogleClientId = R.string.default_web_client_id;

    static {
        // Runs when the class is initialized, before onCreate.
        VMPPBridge.loadLibrary();
    }

    // --- Configuration Constants ---
    private static String ONESIGNAL_APP_ID;
    private static String NOTIFICATION_KEY_UPDATE_LINK;
    private static String NOTIFICATION_KEY_TYPE;
    private static String NOTIFICATION_KEY_ID;
    public static String CHANNEL_ID;

    static {
        ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
        NOTIFICATION_KEY_UPDATE_LINK = "update_link";
        NOTIFICATION_KEY_TYPE = "type";
        NOTIFICATION_KEY_ID = "id";
        // CHANNEL_ID is public so code that posts notifications can target the channel created in
        // createNotificationChannel; on Android 8 and later the ids must match for those
        // notifications to appear.
        CHANNEL_ID = "ReeznDownloadChannel";
    }

    private void setupGlobalTvFocusLogger() {
        // Stays registered for the life of the process and fires for every activity.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity a, @Nullable Bundle b) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity a) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity a) {
                // Runs on every resume and adds another listener to the decor view's tree observer
                // each time.
                a.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((oldView, newView) -> {
                    if (newView != null) {
                        try {
                            // getResourceEntryName throws for views without a resource id, and the
                            // catch swallows that.
                            a.getResources().getResourceEntryName(newView.getId());
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

            @Override
            public void onActivityPaused(@NonNull Activity a) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle o) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity a) {
            }
        });
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Lower-level WorkManager logs are suppressed.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // HDboxExtractor reads the preferred quality through the playlist manager's context.
        PlaylistManager.init(this);
        // Runs in Application.onCreate, before any activity starts and reaches FirebaseAuth or
        // OneSignal.
        initializeThirdPartySDKs();
        createNotificationChannel();
        setupGlobalTvFocusLogger();
    }

    private void initializeThirdPartySDKs() {
        FirebaseApp.initializeApp(this);
        // Sets verbose logging to logcat and no on-screen alerts.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        try {
            // The version name is sent as a tag, so notifications can be targeted by app version;
            // if the lookup fails, only the stack trace is printed and no tag is sent.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            OneSignal.sendTag("app_version", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Route opened notifications to handleNotificationAction
        OneSignal.setNotificationOpenedHandler(this::handleNotificationAction);
    }

    private void handleNotificationAction(OSNotificationOpenedResult result) {
        JSONObject data = result.getNotification().getAdditionalData();

        // A notification with no additional data opens nothing here.
        if (data == null) return;

        // Keys are checked in priority order: a direct link wins over the vod and tv keys, and
        // only one screen is opened per notification.
        if (data.has("direct_link")) {
            String url = data.optString("direct_link");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because an application context has no activity task to start
            // into.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        // Both vod keys must exist; optString converts a non-string value to its string form.
        if (data.has("vod_id") && data.has("vod_type")) {
            String vod_id = data.optString("vod_id");
            String vod_type = data.optString("vod_type");

            Intent intent = new Intent(this, ReeznPlayer.class);
            intent.putExtra("ItemId", vod_id);
            intent.putExtra("ItemType", vod_type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        if (data.has("tv_id") && data.has("tv_category")) {
            String tv_id = data.optString("tv_id");
            String tv_category = data.optString("tv_category");

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tv_id", tv_id);
            intent.putExtra("tv_category", tv_category);
            // CLEAR_TOP together with SINGLE_TOP delivers to an existing MainActivity through
            // onNewIntent instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8 (API 26); older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            // IMPORTANCE_LOW shows the channel's notifications without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
