package com.norrotec.rplayer.features.player;

import android.content.Context;

import com.google.android.gms.internal.cast.zzev;
import com.google.android.gms.internal.cast.zzez;

import java.util.ArrayList;
import java.util.List;

import unnamed.CastAdvancedConfig;
import unnamed.CastConfig;
import unnamed.CastExtraConfig;
import unnamed.CastMediaConfig;
import unnamed.CastNotificationConfig;
import unnamed.CastSessionProvider;

public class CastOptionsProvider {
    public CastConfig getCastOptions(Context context) {
        ArrayList buttonActions = new ArrayList<>();
        CastNotificationConfig notificationOptions = new CastNotificationConfig();

        zzev factory = zzev.zzb();
        ArrayList vct = new ArrayList<>();
        zzev.zzb();
        zzev.zzb();
        Object mediaConfig = factory.zza(CastConfig.DEFAULT_MEDIA_CONFIG);

        CastExtraConfig extraConfig = CastConfig.DEFAULT_EXTRA_CONFIG;
        zzez.zzc(extraConfig, "use Optional.orNull() instead of Optional.or(null)");
        CastAdvancedConfig advancedConfig = CastConfig.DEFAULT_ADVANCED_CONFIG;
        zzez.zzc(advancedConfig, "use Optional.orNull() instead of Optional.or(null)");

        // The double 0.05000000074505806 is what the float literal 0.05f becomes when widened to
        // double.
        return new CastConfig(
            "CC1AD845",
            buttonActions,
            false,
            notificationOptions,
            true,
            (CastMediaConfig) mediaConfig,
            true,
            0.05000000074505806,
            false,
            false,
            false,
            vct,
            true,
            false,
            extraConfig,
            advancedConfig);

    }

    public List<CastSessionProvider> getAdditionalSessionProviders(Context context) {
        // This returns null, not an empty list, so callers must check for null.
        return null;
    }
}
