/*
 * Keeps an app-wide map from media URI to the latest Download and relays changes to registered
 * Listeners. The map is filled first from the download index and then by DownloadManager
 * callbacks. Those callbacks update the map at once and then post ActionRunnable or
 * CallbackRunnable to the main looper, so listener calls and subtitle deletion run on the main
 * thread. Pause, resume, retry and remove go straight to the manager, and their effect comes back
 * through onDownloadChanged or onDownloadRemoved rather than by editing the map here.
 */
package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.scheduler.Requirements;

public class DownloadTracker implements DownloadManager.Listener {

    private static String TAG = "DownloadTracker";
    /**
     * Created lazily by the synchronized getInstance and kept for the process; the application
     * context is used, so no Activity is held.
     */
    private static volatile DownloadTracker instance;
    private final Context context;
    private final DownloadManager downloadManager;
    private final DownloadNotificationHelper notificationHelper;
    /**
     * Copy-on-write, so a listener may add or remove listeners while a notification loop is
     * iterating.
     */
    private final CopyOnWriteArrayList<Listener> listeners;
    /**
     * Keyed by request URI, so two downloads with the same URI keep only the one stored last.
     */
    private final HashMap<Uri, Download> downloads;
    private final Handler mainHandler;
    private final SubtitleDownloader subtitleDownloader;

    /**
     * Non-zero, so DownloadManager treats a download carrying it as stopped rather than queued.
     */
    public static final int STOP_REASON_USER_PAUSED = 1;

    public static synchronized DownloadTracker getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadTracker(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadTracker(Context context) {
        this.context = context;
        this.downloadManager = com.norrotec.rplayer.downloader.DownloadUtil.getInstance(context).getDownloadManager();
        this.listeners = new CopyOnWriteArrayList<>();
        this.downloads = new HashMap<>();
        this.notificationHelper = new DownloadNotificationHelper(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.downloadManager.addListener(this);

        this.subtitleDownloader = new SubtitleDownloader(context);

        // Fills the map from the persisted index before resumeDownloads restarts queued work, so
        // getDownloads has entries before any callback arrives.
        loadDownloads();
        downloadManager.resumeDownloads();
    }

    public static void notifyDownloadChanged(DownloadTracker tracker) {
        tracker.notifyListenersOfChange();
    }

    public static void notifyDownloadRemoved(DownloadTracker tracker) {
        tracker.notifyListenersOfRemoval();
    }

    public static void deleteSubtitlesForVideo(DownloadTracker tracker, String videoUri) {
        tracker.deleteSubtitles(videoUri);
    }

    /**
     * Reads back the Bundle stored as the request's custom data, the same bytes
     * HeaderInjectionDataSource reads for its headers. Null or empty data gives null, and an
     * exception from unmarshalling reaches the caller while finally still recycles the parcel.
     */
    public static Bundle getMediaMetadata(Download download) {
        byte[] keySetId = download.request.data;
        if (keySetId == null || keySetId.length == 0) {
            return null;
        }

        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(keySetId, 0, keySetId.length);
            parcel.setDataPosition(0);
            return parcel.readBundle(DownloadTracker.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    private void notifyListenersOfChange() {
        for (Listener listener : listeners) {
            listener.onDownloadsChanged();
        }
    }

    /**
     * Sends the same onDownloadsChanged as a change, since Listener has no separate removal
     * callback.
     */
    private void notifyListenersOfRemoval() {
        for (Listener listener : listeners) {
            listener.onDownloadsChanged();
        }
    }

    private void deleteSubtitles(String videoUri) {
        subtitleDownloader.deleteAllSubtitlesForVideo(videoUri);
    }

    private void loadDownloads() {
        try {
            DownloadIndex downloadIndex = downloadManager.getDownloadIndex();
            try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
                // Each pass asks for the row after the current one; moveToPosition returns false
                // once past the last row, which ends the loop. An IOException leaves the map with
                // whatever rows were read before it.
                while (loadedDownloads.moveToPosition(loadedDownloads.getPosition() + 1)) {
                    Download download = loadedDownloads.getDownload();
                    downloads.put(download.request.uri, download);
                }
            }
        } catch (IOException e) {

        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public List<Download> getDownloads() {
        // Returns a copy, so callers can't change the map; its order is HashMap order, not queue
        // order.
        return new ArrayList<>(downloads.values());
    }

    /**
     * Only a downloading or a stopped download is acted on. A downloading one gets
     * STOP_REASON_USER_PAUSED, a stopped one gets STOP_REASON_NONE and then resumeDownloads, and any
     * other state does nothing.
     */
    public void togglePauseResume(Download download) {
        int state = download.state;
        DownloadRequest request = download.request;

        if (state == Download.STATE_DOWNLOADING) {
            downloadManager.setStopReason(request.id, STOP_REASON_USER_PAUSED);
        } else if (state == Download.STATE_STOPPED) {
            downloadManager.setStopReason(request.id, Download.STOP_REASON_NONE);
            downloadManager.resumeDownloads();
        }
    }

    /**
     * Acts only on a failed download; other downloads are left as they are.
     */
    public void retryDownload(Download download) {
        if (download.state == Download.STATE_FAILED) {
            DownloadRequest request = download.request;
            // Adding the request again moves a failed download back to the queue.
            downloadManager.addDownload(request);
            downloadManager.resumeDownloads();
        }
    }

    public void removeDownload(Download download) {
        // Only asks the manager; the map entry, notification and subtitles are cleared later in
        // onDownloadRemoved.
        downloadManager.removeDownload(download.request.id);
    }

    @Override
    public void onDownloadChanged(DownloadManager dim, Download download, Exception exception) {
        // The map is updated before anything is posted, so a listener reading getDownloads on the
        // main thread sees this state.
        downloads.put(download.request.uri, download);
        if (download.state == Download.STATE_COMPLETED) {
            notificationHelper.showDownloadCompleteNotification(download);
        } else if (download.state == Download.STATE_FAILED) {
            notificationHelper.showDownloadFailedNotification(download);
        }
        // Action 1 ends in notifyListenersOfChange on the main looper, whatever state the download
        // reached.
        mainHandler.post(new ActionRunnable(this, 1));
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        downloads.remove(download.request.uri);
        notificationHelper.cancelNotification(download.request.id);
        // Subtitles are stored under the download's id, so they go with it.
        mainHandler.post(new CallbackRunnable(this, download.request.id, 4));
        // Posted after the subtitle deletion, so on the main thread the files are gone before
        // listeners hear of the removal; action 0 ends in notifyListenersOfRemoval.
        mainHandler.post(new ActionRunnable(this, 0));
    }

    @Override
    public void onInitialized(DownloadManager downloadManager) {

    }

    @Override
    public void onIdle(DownloadManager downloadManager) {

    }

    @Override
    public void onWaitingForRequirementsChanged(DownloadManager downloadManager, boolean waitingForRequirements) {

    }

    @Override
    public void onDownloadsPausedChanged(DownloadManager manager, boolean downloadsPaused) {

    }

    @Override
    public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int notMetRequirements) {

    }

    /**
     * Gets one call per change or removal, on the main thread, with no detail of which download
     * changed.
     */
    public interface Listener {
        void onDownloadsChanged();
    }
}
