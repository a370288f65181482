package com.norrotec.rplayer.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

/**
 * Asks for the runtime permissions the app needs at start, one at a time through the activity's
 * launcher. A permission already granted, or one the Android version does not have, is not asked.
 */
public class PermissionManager {

    private final Activity activity;
    private final ActivityResultLauncher<String> permissionLauncher;

    public PermissionManager(Activity activity, ActivityResultLauncher<String> permissionLauncher) {
        this.activity = activity;
        this.permissionLauncher = permissionLauncher;
    }

    /**
     * Notifications need a runtime permission from Android 13 (API 33).
     */
    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            request(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Write access to shared storage, which also grants read access. From Android 11 (API 30)
     * the permission no longer gives that access, so it is not asked there.
     */
    public void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void request(String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(permission);
        }
    }
}
