package com.norrotec.rplayer.helpers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrotec.rplayer.R;

/**
 * Progress step. It carries the progress views, dialog and force-update flag so that each run
 * updates the same dialog.
 */
class AppUpdateChecker$1 implements Runnable {
    final AppUpdateChecker checker;
    final ProgressBar progressBar;
    final TextView progressText;
    final boolean isForceUpdate;
    final AlertDialog dialog;

    public AppUpdateChecker$1(AppUpdateChecker checker, ProgressBar bar, TextView view, boolean z, AlertDialog dialog) {
        this.checker = checker;
        this.progressBar = bar;
        this.progressText = view;
        this.isForceUpdate = z;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (!checker.isDownloading) return;
        DownloadManager downloadManager = (DownloadManager) checker.context.getSystemService(Context.DOWNLOAD_SERVICE);
        int status = DownloadManager.STATUS_FAILED;
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(checker.downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                int doneColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                long done = doneColumn >= 0 ? cursor.getLong(doneColumn) : 0;
                long total = totalColumn >= 0 ? cursor.getLong(totalColumn) : 0;
                if (total > 0) {
                    int percent = (int) (done * 100 / total);
                    progressBar.setProgress(percent);
                    progressText.setText(percent + "%");
                }
            }
        }

        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            checker.isDownloading = false;
            progressBar.setProgress(100);
            progressText.setText("100%");
            // A forced update keeps its dialog up, so the app stays blocked until it is replaced.
            if (!isForceUpdate) dialog.dismiss();
            checker.installApk();
        } else if (status == DownloadManager.STATUS_FAILED) {
            checker.isDownloading = false;
            progressText.setText(checker.context.getString(R.string.download_failed));
            View button = dialog.findViewById(R.id.textview3);
            if (button != null) button.setVisibility(View.VISIBLE);
        } else {
            checker.handler.postDelayed(this, 500);
        }
    }
}
