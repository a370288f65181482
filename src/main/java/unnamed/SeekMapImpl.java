/*
 * Seek information for a stream in one of three modes chosen at construction: a seek table read
 * from a SampleStream, a fixed pair of seek points that reports the stream as unseekable, or a
 * combination of several seekers. getDurationUs, isSeekable and getSeekPoints each switch on mode
 * and cast source to the type that mode expects.
 */
package unnamed;

public class SeekMapImpl
        implements SeekInfo {

    // 0: seek table of a SampleStream, 1: fixed seek points, other: lowest position among several seekers
    public int mode;
    public final long durationUs;

    public final Object source;

    /**
     * Delegates with start position 0, so source becomes a pair holding SeekPosition.START twice.
     */
    public SeekMapImpl(final long durationUs) {
        this(durationUs, 0L);
        this.mode = 1;
    }

    public SeekMapImpl(final long durationUs, final long startPosition) {
        this.mode = 1;
        this.durationUs = durationUs;
        SeekPosition start;
        if (startPosition == 0L) {
            start = SeekPosition.START;
        } else {
            // A nonzero start becomes time 0 at that position, and both sides of the pair are the
            // same point.
            start = new SeekPosition(0L, startPosition);
        }
        this.source = new SeekPointPair(start, start);
    }

    /**
     * The source must match mode: a SampleStream for 0, a SeekPointPair for 1, a CombinedSeeker
     * otherwise; in mode 0, durationUs is added to every table offset as a base position.
     */
    public SeekMapImpl(final Object source, final int mode, final long durationUs) {
        this.mode = mode;
        this.source = source;
        this.durationUs = durationUs;
    }

    @Override
    public final long getDurationUs() {
        switch (this.mode) {
            default: {
                return durationUs;
            }
            case 0: {
                return ((SampleStream)this.source).getDurationUs();
            }
        }
    }

    @Override
    public final boolean isSeekable() {
        switch (this.mode) {
            default: {
                return true;
            }
            case 1: {
                return false;
            }
        }
    }

    @Override
    public final SeekPointPair getSeekPoints(final long timeUs) {
        final int mode = this.mode;
        final Object source = this.source;
        switch (mode) {
            default: {
                final CombinedSeeker combined = (CombinedSeeker)source;
                // Picks the seeker whose first point has the lowest position; ties keep the
                // earlier seeker because of the strict comparison, and at least one seeker is
                // required.
                SeekPointPair best = combined.seekers[0].getSeekPoints(timeUs);
                for (int i = 1; i < combined.seekers.length; ++i) {
                    final SeekPointPair candidate = combined.seekers[i].getSeekPoints(timeUs);
                    if (candidate.first.position < best.first.position) {
                        best = candidate;
                    }
                }
                return best;
            }
            case 1: {
                return (SeekPointPair)source;
            }
            case 0: {
                final SampleStream stream = (SampleStream)source;
                Checks.checkNotNull(stream.seekTable);
                final SeekTableData table = stream.seekTable;
                final long[] sampleNumbers = (long[])table.sampleNumbers;
                final long[] offsets = (long[])table.offsets;
                // The time is converted to a sample number, clamped to the range 0 to the last
                // sample, and looked up with binarySearchFloor; an index of -1 maps to sample 0 at
                // offset 0.
                final int index = SearchUtil.binarySearchFloor(sampleNumbers, SearchUtil.constrain(stream.sampleRate * timeUs / 1000000L, 0L, stream.totalSamples - 1L), false);
                long seekSample;
                if (index == -1) {
                    seekSample = 0L;
                } else {
                    seekSample = sampleNumbers[index];
                }
                long seekOffset;
                if (index == -1) {
                    seekOffset = 0L;
                } else {
                    seekOffset = offsets[index];
                }
                final long seekTimeUs = seekSample * 1000000L / stream.sampleRate;
                final long durationUs = this.durationUs;
                final SeekPosition seekPoint = new SeekPosition(seekTimeUs, seekOffset + durationUs);
                SeekPointPair result;
                // Example: rate 44100, time 1000000 µs, table samples 0, 40000, 80000 with offsets
                // 0, 5000, 10000, base 100 and index 1 give a first point of 907029 µs at 5100 and
                // a second of 1814058 µs at 10100; an exact hit or the last entry returns one
                // point twice.
                if (seekTimeUs != timeUs && index != sampleNumbers.length - 1) {
                    final int nextIndex = index + 1;
                    final long nextSample = sampleNumbers[nextIndex];
                    final long nextOffset = offsets[nextIndex];
                    final SeekPosition nextPoint = new SeekPosition(nextSample * 1000000L / stream.sampleRate, durationUs + nextOffset);
                    result = new SeekPointPair(seekPoint, nextPoint);
                } else {
                    result = new SeekPointPair(seekPoint, seekPoint);
                }
                return result;
            }
        }
    }
}
