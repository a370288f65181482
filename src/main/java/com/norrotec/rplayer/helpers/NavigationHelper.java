package com.norrotec.rplayer.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norrotec.rplayer.activities.VodInfoActivity;

/**
 * Opens a title's details screen. VodInfoActivity reads "ItemId" and "ItemType" and hands its
 * intent on to the player when Play is pressed.
 */
public class NavigationHelper {

    private NavigationHelper() {}

    /**
     * type is "movie" or "tv". A null context opens nothing.
     */
    public static void launchMedia(Context context, String id, String type) {
        if (context == null) return;
        Intent intent = new Intent(context, VodInfoActivity.class);
        intent.putExtra("ItemId", id);
        intent.putExtra("ItemType", type);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
