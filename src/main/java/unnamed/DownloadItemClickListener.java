package unnamed;

import android.view.View;

import com.norrotec.rplayer.downloader.DownloadItemAdapter;

public final class DownloadItemClickListener implements View.OnClickListener {
    public final int kind;
    public final DownloadItemAdapter adapter;
    public final DownloadItem item;
    public final String key;
    
    public DownloadItemClickListener(DownloadItemAdapter adapter, DownloadItem item, String key, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
        this.key = key;
    }
    
    /**
     * The adapter, item and key are fixed at construction, so one listener is needed per bound
     * row.
     */
    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        DownloadItemAdapter adapter = this.adapter;
        String key = this.key;
        DownloadItem item = this.item;
        // Kind 0 opens the options sheet. Any other value starts playback, so new kinds must be
        // added before the default.
        switch (kind) {
            case 0:
                DownloadItemAdapter.openOptionsSheet(adapter, item, key, view);
                return;
            default:
                DownloadItemAdapter.playFromItemClick(adapter, item, key, view);
                return;
        }
    }
}
