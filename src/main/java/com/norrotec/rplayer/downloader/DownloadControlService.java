package com.norrotec.rplayer.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;

/**
 * onBind returns null, so this service can only be started, never bound.
 */
public class DownloadControlService extends Service {
    public static String CHANNEL_ID = "ReeznDownloadChannel";
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    private DownloadManager downloadManager;
    private NotificationManager notificationManager;

    /**
     * The handler is tied to the main looper. onDestroy removes statusChecker so no posted run
     * outlives the service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            // One progress notification per running download under the group summary. The service stops
            // once the manager has nothing left to do.
            DownloadNotificationHelper notificationHelper = new DownloadNotificationHelper(DownloadControlService.this);
            boolean active = false;
            for (Download download : downloadManager.getCurrentDownloads()) {
                int notificationId = DownloadNotificationHelper.generateNotificationId(download.request.id);
                if (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED
                        || download.state == Download.STATE_RESTARTING) {
                    active = true;
                    notificationManager.notify(notificationId, notificationHelper.buildProgressNotification(download));
                } else if (download.state == Download.STATE_STOPPED) {
                    // A paused download's progress goes; a finished, failed or removed one's is replaced or cancelled by DownloadTracker.
                    notificationManager.cancel(notificationId);
                }
            }
            if (active || !downloadManager.isIdle()) {
                if (active) notificationManager.notify(FOREGROUND_NOTIFICATION_ID, notificationHelper.buildSummaryNotification());
                handler.postDelayed(this, 1000);
            } else {
                stopForeground(true);
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadUtil downloadUtil = DownloadUtil.getInstance(this);
        downloadManager = downloadUtil.getDownloadManager();
        notificationManager = getSystemService(NotificationManager.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(FOREGROUND_NOTIFICATION_ID, buildPlaceholderNotification());
        downloadManager.resumeDownloads();
        handler.removeCallbacks(statusChecker);
        handler.post(statusChecker);
        return START_STICKY;
    }

    /**
     * Tapping the notification opens MainActivity with fragmentToOpen set to "local". With request
     * code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused and its extras
     * are replaced.
     */
    private Notification buildPlaceholderNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fragmentToOpen", "local");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id is written as a literal that matches CHANNEL_ID. Changing one without the
        // other posts to a different channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ReeznDownloadChannel");
        builder.setContentTitle(getString(R.string.notification_title_managing_downloads));
        builder.setContentText(getString(R.string.notification_content_view_downloads));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(statusChecker);
        }
    }
}
