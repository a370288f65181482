/*
 * Wraps one of two zero-argument notifications as a Runnable: kind 0 reports an error to a
 * DownloadStreamCallback, and any other kind signals banner initialisation to a
 * BannerInitListener.
 */
package com.norrotec.rplayer.drama;

public final class ShowsCallbackTask implements Runnable {

    public final int kind;
    public final Object target;

    public ShowsCallbackTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        // target is cast per kind, so it must match the kind given at construction or run throws
        // ClassCastException.
        switch (kind) {
            case 0:
                ShowsActivity.DownloadStreamCallback.dispatchError((ShowsActivity.DownloadStreamCallback)target);
                return;
            default:
                ShowsActivity.BannerInitListener.dispatchInitComplete((ShowsActivity.BannerInitListener)target);
                return;
        }
    }
}
