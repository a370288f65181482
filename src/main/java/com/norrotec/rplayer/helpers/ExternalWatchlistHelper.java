/*
 * Stores text data as whole files under app-specific storage and reads it back. Load and save both
 * resolve the path through getAppSpecificFile, so one name maps to the same file in each
 * direction. Loading returns the caller's fallback data when the file is absent or unreadable,
 * while saving only logs failures.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ExternalWatchlistHelper {

    private static String TAG = "WatchlistHelper";

    public static String MOVIES_TV_FILENAME = "reezn_library.json";
    public static String LIVE_TV_FILENAME = "reezn_favorites.json";

    private static File getAppSpecificFile(Context context, String fileName) {
        // getExternalFilesDir returns null when shared storage is not available, which triggers
        // the internal-storage fallback below.
        File externalDir = context.getExternalFilesDir(null); // external app-specific storage
        if (externalDir == null) {
            // fallback to internal storage
            externalDir = context.getFilesDir();
        }
        return new File(externalDir, fileName);
    }

    public static String loadWatchlist(Context context, String fileName, String fallbackData) {

        File file = getAppSpecificFile(context, fileName);
        if (!file.exists()) {
            return fallbackData;
        }

        StringBuilder sb = new StringBuilder();

        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader reader = new BufferedReader(isr)) {

            String line;
            // readLine drops line breaks, so a file holding the two lines "{" and "}" comes back
            // as "{}".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();

        } catch (Exception e) {
            // unreadable file: the fallback data is returned
        }
        return fallbackData;
    }

    public static void saveWatchlist(Context context, String fileName, String watchlistData) {
        File file = getAppSpecificFile(context, fileName);

        // Opening the stream truncates any existing file, so each save replaces the whole content.
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter writer = new OutputStreamWriter(fos)) {

            writer.write(watchlistData);

        } catch (Exception e) {
            // write failures are logged
            Log.e(TAG, "Failed to save " + fileName, e);
        }
    }
}
