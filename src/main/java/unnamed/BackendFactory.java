package unnamed;

public interface BackendFactory {
    /**
     * Returns a ChunkSource built for the given Request2.
     */
    ChunkSource create(Request2 request2);
}
