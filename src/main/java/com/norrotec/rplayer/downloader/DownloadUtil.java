package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.a81;
import unnamed.af0;
import unnamed.gf0;
import unnamed.in;
import unnamed.j80;
import unnamed.jz2;
import unnamed.m80;
import unnamed.p12;
import unnamed.r33;
import unnamed.u30;

/**
 * Singleton that owns the download cache, the database provider and the manager built on both.
 */
public class DownloadUtil {

    private static String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    private static volatile DownloadUtil instance;
    private final in downloadCache;
    private final af0 downloadManager;

    private DownloadUtil(Context context) {
        // The cache and the manager share this one provider, so both use the same database file.
        r33 databaseProvider = new r33(context.getApplicationContext(), "exoplayer_internal.db", null, 1);

        // When getExternalFilesDir returns null, this File resolves "downloads" against the
        // working directory.
        File downloadContentDirectory = new File(context.getExternalFilesDir(null), DOWNLOAD_CONTENT_DIRECTORY);
        downloadCache = new jz2(downloadContentDirectory, new p12(), databaseProvider);

        j80 httpConfiguration = new j80();
        httpConfiguration.e = true;

        gf0 dataSourceFactory = new gf0(
                context,
                httpConfiguration
        );

        // Three worker threads, set apart from the parallel limit applied below.
        ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);

        downloadManager = new af0(
                context,
                databaseProvider,
                (jz2) downloadCache,
                dataSourceFactory,
                downloadExecutor
        );

        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Defaults to 2 when nothing is stored; the value must be positive before it reaches the
        // manager.
        int downloadLimit = prefs.getInt("download_limit", 2);
        a81.c(downloadLimit > 0);
        // Apply the parallel download limit and pass it on to the manager's handler
        if (downloadManager.j != downloadLimit) {
            downloadManager.j = downloadLimit;
            downloadManager.f = downloadManager.f + 1;
            downloadManager.c.obtainMessage(5, downloadLimit, 0).sendToTarget();
        }
    }

    public static synchronized DownloadUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadUtil(context.getApplicationContext());
        }
        return instance;
    }

    public static u30 createDataSourceFactory(Context context, j80 httpConfiguration) {
        return buildHeaderInjectionSource(context, httpConfiguration);
    }

    /**
     * Builds m80 from the five configuration fields and wraps it, so headers are set again on each
     * open.
     */
    private static u30 buildHeaderInjectionSource(Context context, j80 httpConfiguration) {
        m80 httpSource = new m80(
                httpConfiguration.b,
                httpConfiguration.c,
                httpConfiguration.d,
                httpConfiguration.e,
                httpConfiguration.a
        );

        return new HeaderInjectionDataSource(context, httpSource);
    }

    public in getDownloadCache() {
        return downloadCache;
    }

    public af0 getDownloadManager() {
        return downloadManager;
    }
}
