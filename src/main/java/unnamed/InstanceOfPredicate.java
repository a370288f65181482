/*
 * Accepts inputs that are FilteredItem instances; a non-null input that is not an Item throws
 * ClassCastException.
 */
package unnamed;

import java.util.function.Predicate;

public final class InstanceOfPredicate implements Predicate {
  public final Class type = FilteredItem.class;

  @Override // java.util.function.Predicate
  public final boolean test(Object o) {
    return this.type.isInstance(((Item)o));
  }
}
