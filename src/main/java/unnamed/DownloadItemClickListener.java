/*
 * Handles clicks on a download row by passing the Download, its key and the clicked view to
 * DownloadItemAdapter. The kind fixed at construction chooses which adapter handler runs, so one
 * class serves both the row and its options control.
 */
package unnamed;

import android.view.View;

import androidx.media3.exoplayer.offline.Download;

import com.norrotec.rplayer.downloader.DownloadItemAdapter;

public final class DownloadItemClickListener implements View.OnClickListener {
    public final int kind;
    public final DownloadItemAdapter adapter;
    public final Download item;
    public final String key;
    
    public DownloadItemClickListener(DownloadItemAdapter adapter, Download item, String key, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
        this.key = key;
    }
    
    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        DownloadItemAdapter adapter = this.adapter;
        String key = this.key;
        Download item = this.item;
        // Kind 0 goes to the options handler; any other value, not only 1, goes to the item
        // handler.
        switch (kind) {
            case 0:
                adapter.handleOptionsClick(item, key, view);
                return;
            default:
                adapter.handleItemClick(item, key, view);
                return;
        }
    }
}
