/*
 * Pairs a match test on a value with a getter that returns an object.
 */
package unnamed;

public interface Selector {

  boolean matches(Object value);

  Object get();
}
