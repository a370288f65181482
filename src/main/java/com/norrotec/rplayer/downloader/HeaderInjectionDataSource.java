package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import java.util.List;
import java.util.Map;

import unnamed.af0;
import unnamed.ci;
import unnamed.de0;
import unnamed.h31;
import unnamed.jh3;
import unnamed.k31;
import unnamed.l31;
import unnamed.m80;
import unnamed.u30;
import unnamed.z30;

/**
 * The delegate must be an m80, and a ci for transfer listeners; any other l31 fails with
 * ClassCastException on first use.
 */
public class HeaderInjectionDataSource implements u30 {

    private final Context context;
    private final l31 delegate;

    public HeaderInjectionDataSource(Context context, l31 delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void addTransferListener(jh3 transferListener) {
        ((ci) delegate).addTransferListener(transferListener);
    }

    @Override
    public long open(z30 dataSpec) throws h31 {
        m80 httpSource = (m80) delegate;

        // Drop request headers left over from a previous request
        k31 requestProperties = httpSource.k;
        synchronized (requestProperties) {
            requestProperties.b = null;
            requestProperties.a.clear();
        }

        af0 downloadManager = DownloadUtil.getInstance(context).getDownloadManager();
        List<de0> downloads = downloadManager.m;

        Bundle bestBundle = null;
        boolean hostMatched = false;
        String targetHost = dataSpec.a.getHost();

        // The first download whose URI equals the request, or whose host matches, wins and ends
        // the scan. Until then, the first download with b == 2 supplies a fallback bundle. A
        // request without a host never matches by host.
        for (de0 download : downloads) {
            String downloadUrl = download.a.b.getHost();
            boolean isSameDomain = targetHost != null && targetHost.equals(downloadUrl);

            if (download.a.b.equals(dataSpec.a) || isSameDomain) {
                bestBundle = bytesToBundle(download.a.g);
                hostMatched = true;
                break;
            }
            if (download.b == 2 && bestBundle == null) {
                bestBundle = bytesToBundle(download.a.g);
            }
        }

        // A match whose bytes are null or fail to unparcel leaves bestBundle null, and then no
        // headers are added.
        if (bestBundle != null) {
            String referer = bestBundle.getString("referer");
            String userAgent = bestBundle.getString("user_agent");
            String cookie = bestBundle.getString("cookie");

            if (userAgent != null) httpSource.t("User-Agent", userAgent);
            if (referer != null) httpSource.t("Referer", referer);
            // The cookie is sent only on a URI or host match, never from the fallback bundle. User
            // agent and referer are sent in either case.
            if (cookie != null && hostMatched) httpSource.t("Cookie", cookie);
        }

        return httpSource.open(dataSpec);
    }

    /**
     * Returns null for null input or for any exception while unparceling.
     */
    private Bundle bytesToBundle(byte[] bytes) {
        if (bytes == null) return null;
        try {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(getClass().getClassLoader());
            parcel.recycle();
            return bundle;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws h31 {
        return ((m80) delegate).read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return ((m80) delegate).getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return ((m80) delegate).getResponseHeaders();
    }

    @Override
    public void close() throws h31 {
        ((m80) delegate).close();
    }
}
