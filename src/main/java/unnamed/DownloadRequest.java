/*
 * Immutable, parcelable description of a download: id, uri, mime type, sorted stream keys,
 * optional data, custom cache key, key set id and DRM settings. The public constructor validates
 * and normalises its input. The Parcel constructor rebuilds an instance from exactly what
 * writeToParcel wrote. equals and hashCode cover all eight fields, comparing arrays by content.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class DownloadRequest implements Parcelable {
    public static final Parcelable.Creator<DownloadRequest> CREATOR = new MultiCreator(13);
    public final String customCacheKey;
    public final byte[] data;
    public final DrmConfig drmConfig;
    public final String id;
    public final byte[] keySetId;
    public final String mimeType;
    public final List streamKeys;
    public final Uri uri;

    /**
     * Reads fields in the same order writeToParcel writes them, so changing either method alone
     * misaligns every later field. Stream keys keep the order they were written in and are not
     * sorted again.
     */
    public DownloadRequest(final Parcel parcel) {
        final String readId = parcel.readString();
        final int sdkInt = MediaUtil.SDK_INT;
        this.id = readId;
        this.uri = Uri.parse(parcel.readString());
        this.mimeType = parcel.readString();
        final int readInt = parcel.readInt();
        final List list = new ArrayList(readInt);
        for (int i = 0; i < readInt; ++i) {
            list.add((StreamKey)parcel.readParcelable(StreamKey.class.getClassLoader()));
        }
        this.streamKeys = Collections.unmodifiableList((List<?>)list);
        this.data = parcel.createByteArray();
        this.customCacheKey = parcel.readString();
        this.keySetId = parcel.createByteArray();
        this.drmConfig = (DrmConfig)parcel.readParcelable(DrmConfig.class.getClassLoader());
    }

    public DownloadRequest(final String id, final Uri uri, final String mimeType, final List streamKeys, final byte[] data,
            final String customCacheKey, final byte[] keySetId, final DrmConfig drmConfig) {
        final int type = MediaUtil.inferContentType(uri, mimeType);
        // For inferred types 0, 1 and 2, checkArgument requires a null custom cache key and any
        // drmConfig is dropped; every other type keeps the drmConfig it was given.
        if (type != 0 && type != 2 && type != 1) {
            this.drmConfig = drmConfig;
        } else {
            Checks.checkArgument(customCacheKey == null, "customCacheKey must be null for type: " + type);
            this.drmConfig = null;
        }
        this.id = id;
        this.uri = uri;
        this.mimeType = mimeType;
        // Sorting a copy leaves the caller's list untouched and gives one canonical order, so
        // requests that differ only in key order are equal. The keys must be mutually comparable,
        // and a null list throws NullPointerException.
        final ArrayList list = new ArrayList(streamKeys);
        Collections.sort(list);
        this.streamKeys = Collections.unmodifiableList(list);
        // Copies keep later writes to the caller's arrays from changing this request; null data
        // stays null, but a null keySetId becomes MediaUtil.EMPTY_BYTE_ARRAY.
        this.data = data != null ? Arrays.copyOf(data, data.length) : null;
        this.customCacheKey = customCacheKey;
        this.keySetId = keySetId != null ? Arrays.copyOf(keySetId, keySetId.length) : MediaUtil.EMPTY_BYTE_ARRAY;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof DownloadRequest)) {
            return false;
        }
        final DownloadRequest other = (DownloadRequest)o;
        return this.id.equals(other.id) && this.uri.equals(other.uri) && Objects.equals(this.mimeType, other.mimeType)
                && this.streamKeys.equals(other.streamKeys) && Arrays.equals(this.data, other.data)
                && Objects.equals(this.customCacheKey, other.customCacheKey) && Arrays.equals(this.keySetId, other.keySetId)
                && Objects.equals(this.drmConfig, other.drmConfig);
    }

    @Override
    public final int hashCode() {
        // Folds each field in with multiplier 31, starting from the id hash times 961 (31
        // squared), so every field affects the result and null fields add 0.
        int result = this.id.hashCode() * 961;
        result = (this.uri.hashCode() + result) * 31;
        result = (result + (this.mimeType != null ? this.mimeType.hashCode() : 0)) * 31;
        result = (this.streamKeys.hashCode() + result) * 31;
        result = (Arrays.hashCode(this.data) + result) * 31;
        result = (result + (this.customCacheKey != null ? this.customCacheKey.hashCode() : 0)) * 31;
        result = (Arrays.hashCode(this.keySetId) + result) * 31;
        return result + (this.drmConfig != null ? this.drmConfig.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Shows only mime type and id, so a null mime type prints as "null".
        return this.mimeType + ":" + this.id;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeString(this.id);
        parcel.writeString(this.uri.toString());
        parcel.writeString(this.mimeType);
        final List streamKeys = this.streamKeys;
        parcel.writeInt(streamKeys.size());
        for (int i = 0; i < streamKeys.size(); ++i) {
            parcel.writeParcelable((Parcelable)streamKeys.get(i), 0);
        }
        parcel.writeByteArray(this.data);
        parcel.writeString(this.customCacheKey);
        parcel.writeByteArray(this.keySetId);
        parcel.writeParcelable(this.drmConfig, 0);
    }
}
