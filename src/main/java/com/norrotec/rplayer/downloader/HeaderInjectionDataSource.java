/*
 * Wraps the HTTP data source used for downloads so each request carries the user agent, referer
 * and cookie saved in a download's request data. On open it finds the matching download among the
 * manager's current downloads, unpacks its Bundle and sets headers on the delegate. Read, close
 * and the getters pass straight through.
 */
package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import java.util.List;
import java.util.Map;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;

public class HeaderInjectionDataSource implements DataSource {

    private final Context context;
    /**
     * Declared as HttpDataSource but cast to DefaultHttpDataSource or BaseDataSource in each
     * method; DownloadUtil always passes a DefaultHttpDataSource.
     */
    private final HttpDataSource delegate;

    public HeaderInjectionDataSource(Context context, HttpDataSource delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        ((BaseDataSource) delegate).addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        DefaultHttpDataSource httpSource = (DefaultHttpDataSource) delegate;

        // Drop request headers left over from a previous request
        httpSource.clearAllRequestProperties();

        DownloadManager downloadManager = DownloadUtil.getInstance(context).getDownloadManager();
        List<Download> downloads = downloadManager.getCurrentDownloads();

        Bundle bestBundle = null;
        boolean hostMatched = false;
        String targetHost = dataSpec.uri.getHost();

        // The first download whose URI equals the request or whose host matches wins and ends the
        // search. Until then, the first downloading one is kept as a fallback, and a later match
        // replaces it. For a segment on host A, with a downloading entry on host B listed first
        // and an entry on host A after it, A's bundle is used with hostMatched true.
        for (Download download : downloads) {
            String downloadUrl = download.request.uri.getHost();
            // A URI with no host can match only by exact URI.
            boolean isSameDomain = targetHost != null && targetHost.equals(downloadUrl);

            if (download.request.uri.equals(dataSpec.uri) || isSameDomain) {
                bestBundle = bytesToBundle(download.request.data);
                hostMatched = true;
                break;
            }
            if (download.state == Download.STATE_DOWNLOADING && bestBundle == null) {
                bestBundle = bytesToBundle(download.request.data);
            }
        }

        if (bestBundle != null) {
            String referer = bestBundle.getString("referer");
            String userAgent = bestBundle.getString("user_agent");
            String cookie = bestBundle.getString("cookie");

            if (userAgent != null) httpSource.setRequestProperty("User-Agent", userAgent);
            if (referer != null) httpSource.setRequestProperty("Referer", referer);
            // The cookie goes only to a matched host; a fallback bundle supplies just the user
            // agent and referer.
            if (cookie != null && hostMatched) httpSource.setRequestProperty("Cookie", cookie);
        }

        return httpSource.open(dataSpec);
    }

    private Bundle bytesToBundle(byte[] bytes) {
        // Null data, or bytes that fail to parse, give null, so the request goes out with no added
        // headers.
        if (bytes == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(getClass().getClassLoader());
            return bundle;
        } catch (Exception e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSource.HttpDataSourceException {
        return ((DefaultHttpDataSource) delegate).read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return ((DefaultHttpDataSource) delegate).getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return ((DefaultHttpDataSource) delegate).getResponseHeaders();
    }

    @Override
    public void close() throws HttpDataSource.HttpDataSourceException {
        ((DefaultHttpDataSource) delegate).close();
    }
}
