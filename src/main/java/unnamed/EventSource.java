/*
 * Joins EventChannel and EventStream into one type without adding members.
 */
package unnamed;

public interface EventSource extends EventChannel, EventStream {
}
