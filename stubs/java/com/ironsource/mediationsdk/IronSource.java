// Stand-in of the IronSource SDK, which is not served: an ad service with no ad network behind it.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

/**
 * Initialises with an app key, then creates, loads and destroys banners. Callbacks arrive later on the main
 * thread, as from a network. A banner loads once the SDK is initialised and while the banner is live; it is
 * filled by no network and shows nothing.
 */
public class IronSource {

    public static final int ERROR_CODE_NOT_INITIALISED = 604;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String appKey;
    private static boolean initialised;
    private static boolean paused;

    private IronSource() {}

    public static synchronized void init(Context context, String key, InitializationListener listener) {
        if (key != null && !key.trim().isEmpty()) {
            appKey = key.trim();
            initialised = true;
        }
        if (listener != null && initialised) {
            MAIN.post(listener::onInitializationComplete);
        }
    }

    public static synchronized boolean isInitialised() {
        return initialised;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized void onResume(Activity activity) {
        paused = false;
    }

    public static synchronized void onPause(Activity activity) {
        paused = true;
    }

    public static synchronized boolean isPaused() {
        return paused;
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        if (activity == null) {
            return null;
        }
        return new IronSourceBannerLayout(activity, size != null ? size : ISBannerSize.BANNER);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        if (banner == null) {
            return;
        }
        MAIN.post(() -> {
            LevelPlayBannerListener listener = banner.getLevelPlayBannerListener();
            if (banner.isDestroyed()) {
                return;
            }
            if (!isInitialised()) {
                if (listener != null) {
                    listener.onAdLoadFailed(new IronSourceError(ERROR_CODE_NOT_INITIALISED,
                            "Banner load failed: init not completed"));
                }
                return;
            }
            banner.showLoaded();
            if (listener != null) {
                listener.onAdLoaded(new AdInfo("banner", "ironsource"));
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        if (banner != null) {
            banner.destroy();
        }
    }
}
