/*
 * Wraps a scheduled future as a coroutines DisposableHandle, so disposing the handle cancels the
 * pending task.
 */
package unnamed;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import kotlinx.coroutines.DisposableHandle;

public final class DisposableFutureHandle implements DisposableHandle {
    public final Future future;
    
    public DisposableFutureHandle(ScheduledFuture future) {
        this.future = future;
    }
    
    @Override
    public final void dispose() {
        // Passing false cancels only work that has not started; a task already running is not
        // interrupted.
        future.cancel(false);
    }
    
    @Override
    public final String toString() {
        return "DisposableFutureHandle[" + future + "]";
    }
}
