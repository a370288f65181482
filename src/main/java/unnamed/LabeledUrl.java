package unnamed;

import androidx.media3.extractor.metadata.id3.Id3Frame;

import java.util.Objects;

/**
 * A keyed value holding a label and a URL.
 */
public final class LabeledUrl extends Id3Frame {
    public final String label;
    public final String url;

    /**
     * Creates a URL with the specified key, label and value.
     *
     * @param key the key of the value.
     * @param label label of the URL.
     * @param url the URL.
     */
    public LabeledUrl(String key, String label, String url) {
        super(key);
        this.label = label;
        this.url = url;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing classes means instances of different classes never compare equal. label and
        // url may be null, and two nulls match.
        if (other != null && getClass() == other.getClass()) {
            LabeledUrl keyedValue = (LabeledUrl) other;
            return !id.equals(keyedValue.id) || !Objects.equals(this.label, keyedValue.label) || !Objects.equals(this.url, keyedValue.url)
                        ? false
                        : true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the same three fields that equals compares, so equal values hash alike. A null
        // label or url adds 0.
        int result = (527 + id.hashCode()) * 31;
        String str = this.label;
        int label = (result + (str != null ? str.hashCode() : 0)) * 31;
        String string = this.url;
        return label + (string != null ? string.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Leaves out label, so two values differing only by label print the same.
        return id + ": url=" + url;
    }
}
