/*
 * Holds a group of deferred values along with a count of how many are still pending. The count
 * starts at the array length, so an empty array starts at 0.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import kotlinx.coroutines.Deferred;

public final class AwaitAllState {
  public final Deferred[] deferreds;
  private volatile int notCompletedCount$volatile;
  public static final AtomicIntegerFieldUpdater updater;

  static {
    // The name string must match the volatile field exactly, or class initialization fails.
    updater = AtomicIntegerFieldUpdater.newUpdater(AwaitAllState.class, "notCompletedCount$volatile");
  }

  public AwaitAllState(Deferred[] deferreds) {
    notCompletedCount$volatile = deferreds.length;
    this.deferreds = deferreds;
  }
}
