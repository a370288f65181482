/*
 * Gives the Cast framework its sender options: a fixed receiver application id, session resume and
 * reconnection turned on, the receiver left running when a session ends, default media options and
 * no additional session providers.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Default LaunchOptions with no fields set.
        LaunchOptions notificationOptions = new LaunchOptions();

        CastMediaOptions mediaConfig = new CastMediaOptions.Builder().build();

        return new CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setSupportedNamespaces(new ArrayList<>())
            .setStopReceiverApplicationWhenEndingSession(false)
            .setLaunchOptions(notificationOptions)
            .setResumeSavedSession(true)
            .setCastMediaOptions(mediaConfig)
            .setEnableReconnectionService(true)
            .setVolumeDeltaBeforeIceCreamSandwich(0.05000000074505806)
            .build();

    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
