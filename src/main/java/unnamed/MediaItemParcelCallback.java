/*
 * Turns a delivered result into parcels before sending it to the sink: resultType 0 expects a list
 * of media items and sends a list with one parcel per item, while any other value expects one item
 * and sends one parcel. A null result sends null on both paths, so the sink must accept null.
 */
package unnamed;

import android.os.Parcel;
import android.support.v4.media.MediaBrowserCompat$MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes media item results into parcels before passing them to a {@link ResultSink}.
 */
public final class MediaItemParcelCallback extends PendingResult {
    /**
     * 0 selects list mode; every other value selects single-item mode.
     */
    public final int resultType;

    public final ResultSink callback;

    public MediaItemParcelCallback(Object tag, ResultSink callback, int resultType) {
        super(tag, 0);
        this.resultType = resultType;
        this.callback = callback;
    }

    @Override
    public final void deliverResult(Object object) {
        int resultType = this.resultType;
        ArrayList arrayList = null;
        ResultSink callback = this.callback;
        switch (resultType) {
            case 0: {
                List list = (List) object;
                if (list != null) {
                    // Sized to the input so each item maps to exactly one parcel, in the same
                    // order.
                    arrayList = new ArrayList<>(list.size());
                    for (MediaBrowserCompat$MediaItem mediaItem : (List<MediaBrowserCompat$MediaItem>) list) {
                        // Parcels are obtained here and are not recycled by this class.
                        Parcel parcel = Parcel.obtain();
                        mediaItem.writeToParcel(parcel, 0);
                        arrayList.add(parcel);
                    }
                }
                callback.send(arrayList);
                return;
            }
            default: {
                MediaBrowserCompat$MediaItem mediaItem = (MediaBrowserCompat$MediaItem) object;
                if (mediaItem == null) {
                    callback.send(null);
                } else {
                    Parcel parcel = Parcel.obtain();
                    mediaItem.writeToParcel(parcel, 0);
                    callback.send(parcel);
                }
                return;
            }
        }
    }
}
