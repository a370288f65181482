/*
 * A WorkManager job that posts one sports-match notification from its input data, unless the
 * "sports_notifications" preference has since been turned off. doWork reads the match id, title,
 * league name, mapped channel ids and a type, then hands them to showNotification. A type of
 * "15_MIN" picks the 15-minute title and any other value picks the live title. It returns success
 * on both paths, so the work is not retried.
 */
package com.norrotec.rplayer.sports;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class MatchNotificationWorker extends Worker {

    private static String CHANNEL_ID = "sports_match_alerts";

    public MatchNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        // The sports notifications setting may have been turned off after the match was scheduled.
        if (!context.getSharedPreferences("user_data", Context.MODE_PRIVATE).getBoolean("sports_notifications", true)) {
            return ListenableWorker.Result.success();
        }
        Data input = getInputData();
        String matchId = input.getString("matchId");
        String matchTitle = input.getString("matchTitle");
        String leagueName = input.getString("leagueName");
        String[] channels = input.getStringArray("mappedChannels");
        String title = "15_MIN".equals(input.getString("type"))
                ? context.getString(R.string.match_15_title)
                : context.getString(R.string.match_live_title);
        // Joins the title and league with a middle dot, so "A vs B" and "Cup" give "A vs B · Cup".
        // A null or empty league leaves only the title.
        String text = leagueName != null && !leagueName.isEmpty() ? matchTitle + " · " + leagueName : matchTitle;
        showNotification(matchId, title, text, channels != null ? channels : new String[0]);
        return ListenableWorker.Result.success();
    }

    private void showNotification(String matchId, String title, String text, String[] channels) {
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels need Android 8 or later. Creating a channel with an id that already exists
            // does not create a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.category_sports), NotificationManager.IMPORTANCE_HIGH));
        }

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, clearing anything
        // already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("sports_match_id", matchId);
        intent.putStringArrayListExtra("sports_mapped_channels", new ArrayList<>(Arrays.asList(channels)));

        // The request code comes from the current time truncated to int, so each alert gets its
        // own PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite an earlier alert's
        // match id and channel extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sports_match_alerts");
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // high priority
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // auto-cancel on tap
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        // The id is also time-based, so each alert is posted as a separate notification instead of
        // replacing the last one.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
