package com.norrotec.rplayer.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norrotec.rplayer.features.player.ReeznPlayer;

/**
 * Opens the player in live mode with no channel chosen; the player then loads the channel list
 * and resumes the last channel watched.
 */
public class LiveTvLauncher {

    private LiveTvLauncher() {}

    /**
     * masterUrl may be null; the player then uses its own channel list address.
     */
    public static void launch(Context context, String masterUrl) {
        if (context == null) return;
        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("MediaType", "LiveHls");
        if (masterUrl != null) {
            intent.putExtra("MasterUrl", masterUrl);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
