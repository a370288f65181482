/*
 * Recognises and reads a single still image in one of three formats chosen by kind. All reading,
 * seeking and output setup go to a SingleSampleExtractor built for that format's mime type. Only
 * sniff does its own work: it peeks at the first bytes through a 4-byte scratch buffer and
 * compares them with a format signature without consuming input.
 */
package unnamed;

import java.io.IOException;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.SingleSampleExtractor;

public final class ImageExtractor implements Extractor {
    public final int kind;
    public final ParsableByteArray scratch;
    public final SingleSampleExtractor delegate;

    public ImageExtractor(final int kind) {
        this.kind = kind;
        // Kind 1 reads HEIF, kind 2 reads WebP and any other kind reads AVIF; each instance gets
        // its own delegate and scratch buffer.
        if (kind != 1) {
            if (kind != 2) {
                this.delegate = new SingleSampleExtractor(-1, -1, "image/avif");
                this.scratch = new ParsableByteArray(4);
            } else {
                this.delegate = new SingleSampleExtractor(-1, -1, "image/webp");
                this.scratch = new ParsableByteArray(4);
            }
        } else {
            this.delegate = new SingleSampleExtractor(-1, -1, "image/heif");
            this.scratch = new ParsableByteArray(4);
        }
    }

    @Override
    public final int read(final ExtractorInput input, final PositionHolder position) throws IOException {
        // Every kind forwards unchanged to the delegate, which was set up for its format in the
        // constructor.
        switch (this.kind) {
            default: {
                return this.delegate.read(input, position);
            }
            case 1: {
                return this.delegate.read(input, position);
            }
            case 0: {
                return this.delegate.read(input, position);
            }
        }
    }

    @Override
    public final void seek(final long n, final long n2) {
        switch (this.kind) {
            default: {
                this.delegate.seek(n, n2);
                return;
            }
            case 1: {
                this.delegate.seek(n, n2);
                return;
            }
            case 0: {
                this.delegate.seek(n, n2);
                return;
            }
        }
    }

    @Override
    public final void init(final ExtractorOutput output) {
        switch (this.kind) {
            default: {
                this.delegate.init(output);
                return;
            }
            case 1: {
                this.delegate.init(output);
                return;
            }
            case 0: {
                this.delegate.init(output);
                return;
            }
        }
    }

    @Override
    public final void release() {
    }

    @Override
    public final boolean sniff(final ExtractorInput input) throws IOException {
        final ParsableByteArray scratch = this.scratch;
        // Kinds 0 and 1 check an ISO box header; every other kind, including 2, checks the
        // RIFF/WEBP pair.
        switch (this.kind) {
            default: {
                // "RIFF" followed by "WEBP"
                scratch.reset(4);
                // peekFully fills the scratch array without consuming input, and reset(4) rewinds
                // the scratch position before each big-endian readUnsignedInt.
                input.peekFully(scratch.getData(), 0, 4);
                if (scratch.readUnsignedInt() == 1380533830L) {
                    // Skips the 4-byte chunk size that sits between the two tags.
                    input.advancePeekPosition(4);
                    scratch.reset(4);
                    input.peekFully(scratch.getData(), 0, 4);
                    return scratch.readUnsignedInt() == 1464156752L;
                }
                return false;
            }
            case 1: {
                // "ftyp" box with brand "heic"
                input.advancePeekPosition(4);
                // The 4-byte box size was skipped above, so this peek reads the box type.
                scratch.reset(4);
                input.peekFully(scratch.getData(), 0, 4);
                if (scratch.readUnsignedInt() == 1718909296) {
                    scratch.reset(4);
                    // The peek position has already moved past the type, so this peek reads the
                    // next four bytes, the brand.
                    input.peekFully(scratch.getData(), 0, 4);
                    if (scratch.readUnsignedInt() == 1751476579) {
                        return true;
                    }
                }
                return false;
            }
            case 0: {
                // "ftyp" box with brand "avif"
                input.advancePeekPosition(4);
                scratch.reset(4);
                input.peekFully(scratch.getData(), 0, 4);
                if (scratch.readUnsignedInt() == 1718909296) {
                    scratch.reset(4);
                    // As in the HEIF case, this reads the brand right after the box type.
                    input.peekFully(scratch.getData(), 0, 4);
                    if (scratch.readUnsignedInt() == 1635150182) {
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
