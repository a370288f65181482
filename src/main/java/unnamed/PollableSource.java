/*
 * Pairs reading a current value with releasing the source once done.
 */
package unnamed;

public interface PollableSource {
    void release();

    Object getValue();
}
