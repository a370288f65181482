/*
 * Shows or hides the player's ad views according to the premium status that PremiumManager
 * reports. For a non-premium user it posts a PlayerActionRunnable onto the ad container. Loading
 * an ironSource banner takes two steps: loadIronSourceBanner starts SDK initialization with a
 * BannerInitListener, and when initialization completes, executeIronSourceBannerLoad runs on the
 * UI thread to create the banner, place it in the container, attach a listener and request an ad.
 * Two flags, loading and loaded, stop overlapping or repeated loads; the banner listener and
 * cleanup reset them.
 */
package com.norrotec.rplayer.features.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.PremiumManager;

public class PlayerAdHelper {
    /**
     * Read by BannerInitListener to reach the UI thread and by the load methods as the SDK
     * context.
     */
    final AppCompatActivity activity;
    private final PlayerUiController ui;
    private final FrameLayout ironSourceContainer;
    private IronSourceBannerLayout isBanner;
    /**
     * True from the start of SDK init until the banner reports loaded or failed, or until creation
     * fails.
     */
    private boolean isIronSourceLoading = false;
    /**
     * Once true, further load requests do nothing until cleanup clears it.
     */
    private boolean isIronSourceLoaded = false;

    public PlayerAdHelper(AppCompatActivity activity, PlayerUiController ui) {
        this.activity = activity;
        this.ui = ui;
        // May be null when the layout has no such view, so every use below checks it.
        this.ironSourceContainer = activity.findViewById(R.id.ironsource_banner_1);
        setupBanners();
    }

    private void setupBanners() {
        // If either ad view is missing, no observer is registered, so ads are neither hidden nor
        // loaded.
        if (ui.adContainer == null || ui.adsterraBanner == null) return;

        // Each emitted status is handed to hideAdsForPremium.
        PremiumManager.getInstance().getPremiumStatus().observe(activity, isPremium -> hideAdsForPremium(isPremium));
    }

    private void hideAdsForPremium(Boolean isPremium) {
        // Null changes nothing and false loads the banner; views hidden here are never shown
        // again by this class.
        if (isPremium != null && isPremium) {
            ui.adContainer.setVisibility(View.GONE);
            ui.adsterraBanner.setVisibility(View.GONE);
            if (ironSourceContainer != null) ironSourceContainer.setVisibility(View.GONE);
        } else if (isPremium != null) {
            // Posting queues the runnable on the container's UI thread to run after the current
            // work, rather than running it inside the observer callback.
            ui.adContainer.post(new PlayerActionRunnable(this, 2));
        }
    }

    void loadAdNetworkLogic() {
        loadIronSourceBanner();
    }

    private void loadIronSourceBanner() {
        // A second call while init is pending, or after a banner has loaded, returns at once.
        if (activity == null || isIronSourceLoading || isIronSourceLoaded) return;

        // Set before init starts, so a repeat call made while init is still pending is rejected.
        isIronSourceLoading = true;
        IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY", new BannerInitListener(this));
    }

    final void executeIronSourceBannerLoad() {
        if (activity == null) return;

        // An earlier banner is destroyed and the container emptied first, so repeated loads do not
        // stack banners.
        if (isBanner != null) {
            IronSource.destroyBanner(isBanner);
            if (ironSourceContainer != null) {
                ironSourceContainer.removeAllViews();
            }
        }

        isBanner = IronSource.createBanner(activity, ISBannerSize.BANNER);

        if (isBanner != null && ironSourceContainer != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Index 0 puts the banner before any other children of the container.
            ironSourceContainer.addView(isBanner, 0, layoutParams);

            isBanner.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                    // Marking the banner loaded blocks later loadIronSourceBanner calls until
                    // cleanup.
                    isIronSourceLoading = false;
                    isIronSourceLoaded = true;
                }

                @Override
                public void onAdLoadFailed(IronSourceError ironSourceError) {
                    String errorMsg = ironSourceError.getErrorMessage();
                    int errorCode = ironSourceError.getErrorCode();
                    // Only the loading flag is cleared, so a later loadIronSourceBanner call can
                    // retry; the whole ad container is hidden meanwhile.
                    isIronSourceLoading = false;
                    if (ui.adContainer != null) ui.adContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {}

                @Override
                public void onAdScreenPresented(AdInfo adInfo) {}

                @Override
                public void onAdScreenDismissed(AdInfo adInfo) {}

                @Override
                public void onAdLeftApplication(AdInfo adInfo) {}
            });
            IronSource.loadBanner(isBanner);
        } else {
            // Without a banner or a container nothing loads, so the flag is cleared to let a later
            // call try again.
            isIronSourceLoading = false;
        }
    }

    /**
     * Resetting both flags lets a later loadIronSourceBanner start a fresh load.
     */
    public void cleanup() {
        isIronSourceLoaded = false;
        isIronSourceLoading = false;
        if (isBanner != null) {
            IronSource.destroyBanner(isBanner);
        }
    }

    /**
     * Bridges the SDK's init callback back to the helper.
     */
    static class BannerInitListener implements InitializationListener {
        public BannerInitListener(PlayerAdHelper helper) {
            this.helper = helper;
        }
        @Override
        public void onInitializationComplete() {
            if (helper.activity != null) {
                // runOnUiThread makes the view work in executeIronSourceBannerLoad happen on the
                // main thread.
                helper.activity.runOnUiThread(() -> runBannerLoad());
            }
        }
        void runBannerLoad() {
            helper.executeIronSourceBannerLoad();
        }
        final PlayerAdHelper helper;
    }
}
