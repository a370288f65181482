/*
 * Runs each submitted task at once on the calling thread; one shared static instance is provided.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
  public static final DirectExecutor DIRECT_EXECUTOR = new DirectExecutor();

  @Override
  public final void execute(Runnable command) {
    command.run();
  }
}
