/*
 * Mutable builder whose current field values are passed to a new LiveConfiguration by build.
 */
package unnamed;

public final class LiveConfigurationBuilder {

    public long timeUs;
    public float speed;
    public long targetTimeUs;

    /**
     * The defaults equal -Long.MAX_VALUE for both times and -Float.MAX_VALUE for speed.
     */
    public LiveConfigurationBuilder() {
        this.timeUs = -9223372036854775807L;
        this.speed = -3.4028235E38f;
        this.targetTimeUs = -9223372036854775807L;
    }

    /**
     * This overload leaves every field at zero rather than the defaults above.
     */
    public LiveConfigurationBuilder(int i) {
    }

    public final LiveConfiguration build() {
        return new LiveConfiguration(this);
    }
}
