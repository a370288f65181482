/*
 * Builds, once per process, the download cache and the DownloadManager that writes into it. It
 * routes every download request through HeaderInjectionDataSource and applies the user's
 * parallel-download and network settings. Other classes reach the manager through getInstance, and
 * HeaderInjectionDataSource calls back into this same instance while a download is open.
 */
package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.media3.common.util.Assertions;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.scheduler.Requirements;

public class DownloadUtil {

    private static String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    private static volatile DownloadUtil instance;
    private final Cache downloadCache;
    private final DownloadManager downloadManager;

    private DownloadUtil(Context context) {
        // One database provider serves both the cache index and the manager's download index.
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());

        File downloadContentDirectory = new File(context.getExternalFilesDir(null), DOWNLOAD_CONTENT_DIRECTORY);
        // NoOpCacheEvictor never evicts, so downloaded media stays until its download is removed.
        downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), databaseProvider);

        DefaultHttpDataSource.Factory httpConfiguration = new DefaultHttpDataSource.Factory();
        // Lets redirects switch between http and https.
        httpConfiguration.setAllowCrossProtocolRedirects(true);

        // Every request of a download goes through HeaderInjectionDataSource, which adds the
        // referer, user agent and cookie stored with that download.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(
                context,
                () -> createDataSourceFactory(context, httpConfiguration)
        );

        // Threads on which the manager runs its download tasks.
        ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);

        downloadManager = new DownloadManager(
                context,
                databaseProvider,
                (SimpleCache) downloadCache,
                dataSourceFactory,
                downloadExecutor
        );

        // Settings are read only here, when the singleton is first built; this class does not
        // apply later edits to these preferences.
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        int downloadLimit = prefs.getInt("download_limit", 2);
        // A stored limit of zero or less makes checkArgument throw IllegalArgumentException, so
        // construction fails.
        Assertions.checkArgument(downloadLimit > 0);
        // Apply the parallel download limit and pass it on to the manager's handler
        if (downloadManager.getMaxParallelDownloads() != downloadLimit) {
            downloadManager.setMaxParallelDownloads(downloadLimit);
        }
        // Wi-Fi only, the settings' default, waits for an unmetered network; otherwise any network does.
        downloadManager.setRequirements(new Requirements(prefs.getBoolean("download_wifi_only", true)
                ? Requirements.NETWORK_UNMETERED : Requirements.NETWORK));
    }

    public static synchronized DownloadUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadUtil(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns one new DataSource, not a factory; DefaultDataSource.Factory calls it for each data
     * source it creates, so every one gets its own HTTP delegate.
     */
    public static DataSource createDataSourceFactory(Context context, DefaultHttpDataSource.Factory httpConfiguration) {
        return buildHeaderInjectionSource(context, httpConfiguration);
    }

    private static DataSource buildHeaderInjectionSource(Context context, DefaultHttpDataSource.Factory httpConfiguration) {
        DefaultHttpDataSource httpSource = httpConfiguration.createDataSource();

        return new HeaderInjectionDataSource(context, httpSource);
    }

    public Cache getDownloadCache() {
        return downloadCache;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
