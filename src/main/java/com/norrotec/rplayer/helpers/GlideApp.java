package com.norrotec.rplayer.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;


import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.util.Util;

/**
 * Static entry points for com.bumptech.glide.Glide. Every with() overload casts its result to
 * GlideRequests, so a request manager of another type throws ClassCastException.
 */
public final class GlideApp {
  private GlideApp() { }
  @Deprecated
  @SuppressWarnings({"deprecation", "unused"})
  @SuppressLint("VisibleForTests")
  public static void init(com.bumptech.glide.Glide glide) {
    // The check and the replacement below form one step for every caller that locks the same
    // class.
    synchronized (com.bumptech.glide.Glide.class) {
      // an existing instance is torn down before it is replaced
      com.bumptech.glide.Glide.init(glide);
    }
  }

  @SuppressLint("VisibleForTests")
  public static void init(Context context, GlideBuilder builder) {
    // The module is fetched before the lock is taken, so it is not held during that lookup.
    // an existing instance is torn down before a new one is built
    com.bumptech.glide.Glide.init(context, builder);
  }
  @SuppressWarnings("unused")
  @SuppressLint("VisibleForTests")
  public static void enableHardwareBitmaps() {
    HardwareConfigState config = HardwareConfigState.getInstance();
    // Must be called on the main thread. The flag is an AtomicBoolean, so other threads see the
    // change.
    Util.assertMainThread();
    config.unblockHardwareBitmaps();

  }
  @SuppressLint("VisibleForTests")
  public static void tearDown() {
    com.bumptech.glide.Glide.tearDown();
  }
  public static com.bumptech.glide.Glide get(Context context) {
    return com.bumptech.glide.Glide.get(context);
  }
  public static File getPhotoCacheDir(Context context) {
    // Uses the default directory name "image_manager_disk_cache". The overload below takes any
    // other name.
    return com.bumptech.glide.Glide.getPhotoCacheDir(context, "image_manager_disk_cache");
  }
  public static File getPhotoCacheDir(Context context, String cacheName) {
    return com.bumptech.glide.Glide.getPhotoCacheDir(context, cacheName);
  }

  public static GlideRequests with(Context context) {
    //noinspection deprecation
    return (GlideRequests) com.bumptech.glide.Glide.with(context);
  }

  @Deprecated
  public static GlideRequests with(Activity activity) {
    //noinspection deprecation
    return (GlideRequests) com.bumptech.glide.Glide.with(activity.getApplicationContext());
  }

  public static GlideRequests with(FragmentActivity activity) {
    //noinspection deprecation
    return (GlideRequests) com.bumptech.glide.Glide.with(activity);
  }

  public static GlideRequests with(androidx.fragment.app.Fragment fragment) {
    //noinspection deprecation
    return (GlideRequests) com.bumptech.glide.Glide.with(fragment);
  }

  public static GlideRequests with(View view) {
    //noinspection deprecation
    return (GlideRequests) com.bumptech.glide.Glide.with(view);
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("VisibleForTests")
  public static void isInitialized() {
    // only takes the Glide lock; no state is reported back
    synchronized (com.bumptech.glide.Glide.class) { }
  }

  @Deprecated
  public static GlideRequests with(Fragment fragment) {
    //noinspection deprecation
    return (GlideRequests) com.bumptech.glide.Glide.with(fragment);
  }
}
