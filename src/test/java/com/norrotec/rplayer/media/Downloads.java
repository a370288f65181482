package com.norrotec.rplayer.media;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;

import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.downloader.DownloadUtil;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test helpers for downloads: finding one, waiting longer than TestUtil does, and a fresh manager per test. */
final class Downloads {
    private Downloads() {}

    /**
     * What MainActivity does at start (the tracker, which resumes the manager), on a validated
     * network, which the manager requires before it downloads.
     */
    static DownloadTracker start() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return DownloadTracker.getInstance(app);
    }

    static Download find(String idOrTitle) {
        for (Download d : DownloadTracker.getInstance(RuntimeEnvironment.getApplication()).getDownloads()) {
            android.os.Bundle md = DownloadTracker.getMediaMetadata(d);
            if (d.request.id.equals(idOrTitle) || (md != null && idOrTitle.equals(md.getString("title")))) return d;
        }
        return null;
    }

    static int state(String idOrTitle) {
        Download d = find(idOrTitle);
        return d == null ? -1 : d.state;
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static void await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Drops the manager and tracker an earlier test's application left behind, without touching them. */
    static void forget() throws Exception {
        for (Class<?> type : new Class<?>[] {DownloadUtil.class, DownloadTracker.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Releases the process-wide manager and cache, so the next test starts on its own files. */
    static void reset() throws Exception {
        Field util = DownloadUtil.class.getDeclaredField("instance");
        util.setAccessible(true);
        DownloadUtil current = (DownloadUtil) util.get(null);
        if (current != null) {
            current.getDownloadManager().release();
            ((SimpleCache) current.getDownloadCache()).release();
            util.set(null, null);
        }
        Field tracker = DownloadTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }
}
