/*
 * Returns the subs folder in the app's cache directory, creating it and any missing parents when
 * absent.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import java.io.File;

public class SubtitleCache {
    private static String DIR = "subs";

    public static File get(Context context) {
        File directory = new File(context.getCacheDir(), DIR);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
