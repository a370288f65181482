// Stand-in of the IronSource SDK, which is not served: an ad service with no ad network behind it.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;

/** Banner events; each has an empty default, so a listener overrides only those it needs. */
public interface LevelPlayBannerListener {
    default void onAdLoaded(AdInfo adInfo) {}

    default void onAdLoadFailed(IronSourceError error) {}

    default void onAdClicked(AdInfo adInfo) {}

    default void onAdScreenPresented(AdInfo adInfo) {}

    default void onAdScreenDismissed(AdInfo adInfo) {}

    default void onAdLeftApplication(AdInfo adInfo) {}
}
