/*
 * Wraps a key together with mutable state and flags. Equality and hashing use the key alone, so
 * holders for equal keys match whatever their state.
 */
package unnamed;

public final class KeyHolder {
  public final Object key;
  public KeyState state;
  public boolean cancelled;
  public boolean ready;

  public KeyHolder(Object obj) {
    key = obj;
    state = new KeyState(1);
  }

  @Override // java.lang.Object
  public final boolean equals(Object other) {
    if(this == other) {
      return true;
    }
    if(other == null || KeyHolder.class != other.getClass()) {
      return false;
    }
    // A null key makes this method and hashCode throw NullPointerException.
    return key.equals(((KeyHolder)other).key);
  }

  @Override // java.lang.Object
  public final int hashCode() {
    return key.hashCode();
  }
}
