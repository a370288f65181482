/*
 * Works like ActionRunnable but hands a Serializable payload to the chosen callback; the action
 * code fixes both the target's type and the payload's type, and run casts each to match.
 */
package com.norrotec.rplayer.downloader;

import java.io.IOException;

public final class CallbackRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final java.io.Serializable payload;

    public CallbackRunnable(Object target, java.io.Serializable payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int a = this.action;
        java.io.Serializable p = this.payload;
        Object t = this.target;
        switch (a) {
            case 0:
                ((DirectDownloadPrepareCallback) t).showPrepareErrorToast((IOException) p);
                break;
            case 1:
                ((DirectDownloadPrepareCallback) t).showPreparedToast((String) p);
                break;
            case 2:
                ((QualityDownloadPrepareCallback) t).showPrepareErrorDialog((String) p);
                break;
            case 3:
                ((DownloadHelper) t).showErrorState((String) p);
                break;
            // Codes 4 and up land here; DownloadTracker posts 4 with a download id as the payload,
            // so the subtitles stored under that id are deleted.
            default:
                DownloadTracker.deleteSubtitlesForVideo((DownloadTracker) t, (String) p);
                break;
        }
    }
}
