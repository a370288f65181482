/*
 * Carries a tracker or dialog callback plus an action code to the main thread, where run
 * dispatches on the code; DownloadTracker posts 0 after a removal and 1 after a change.
 */
package com.norrotec.rplayer.downloader;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final Object target;

    public ActionRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        int a = this.action;
        Object t = this.target;
        // The cast in each branch must match the type the poster passed as target, or run throws
        // ClassCastException.
        switch (a) {
            case 0:
                DownloadTracker.notifyDownloadRemoved((DownloadTracker) t);
                break;
            case 1:
                DownloadTracker.notifyDownloadChanged((DownloadTracker) t);
                break;
            // Every action other than 0 and 1 dismisses the dialog, so target must then be a
            // QualityDownloadPrepareCallback.
            default:
                ((QualityDownloadPrepareCallback) t).onPreparedDismissDialog();
                break;
        }
    }
}
