/*
 * Runs one of several deferred deliveries chosen by kind, and each kind reads the same target,
 * code and payload fields differently. Kinds 0, 1, 2 and 4 pass the code and payload on to
 * listeners or message handlers. Kind 3 blocks on a future, checks the result and logs
 * cancellation or failure. Any kind not listed is handled as a plain MessageTarget. Each case
 * casts target and payload, so a mismatched pair throws ClassCastException only when the task
 * runs.
 */
package unnamed;

import android.util.Pair;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class DispatchTask implements Runnable
{
	public final int kind;
	public final Object target;
	public final int code;
	public final Object payload;

	public DispatchTask(final Object target, final int code, final Object payload, final int kind) {
		this.kind = kind;
		this.target = target;
		this.code = code;
		this.payload = payload;
	}

	/**
	 * Sets the same fields as the other constructor; only the parameter order differs.
	 */
	public DispatchTask(final Object target, final Object payload, final int code, final int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
		this.code = code;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 4: {
				((ForwardingMessageTarget)this.target).delegate.handleMessage(this.code, this.payload);
				return;
			}
			default: {
				((MessageTarget)this.target).handleMessage(this.code, this.payload);
				return;
			}
			case 3: {
				final SessionHost host = (SessionHost)this.target;
				final Future future = (ResultFuture)this.payload;
				try {
					// get() blocks the running thread until the future completes.
					final SessionResult result = (SessionResult)future.get();
					Checks.checkNotNull(result, "SessionResult must not be null");
				}
				catch (CancellationException ex) {
					LogUtil.warn("Session operation cancelled", ex);
					new SessionResult(1);
				}
				catch (ExecutionException | InterruptedException ex) {
					LogUtil.warn("Session operation failed", ex);
					if (ex instanceof InterruptedException) {
						// Catching the exception cleared the interrupt flag, so it is set again
						// for code further up this thread.
						Thread.currentThread().interrupt();
					}
					new SessionResult(-1);
				}
				return;
			}
			case 0: {
				final CopyOnWriteArraySet<ListenerHolder> copyOnWriteArraySet = (CopyOnWriteArraySet<ListenerHolder>)this.target;
				final ListenerEvent event = (ListenerEvent)this.payload;
				// Iteration runs over a snapshot of the set, and holders already marked ready are
				// skipped. A code of -1 still marks a holder cancelled but records no state.
				for (final ListenerHolder holder : copyOnWriteArraySet) {
					if (holder.ready) {
						continue;
					}
					if (this.code != -1) {
						holder.state.add(this.code);
					}
					holder.cancelled = true;
					event.invoke(holder.key);
				}
				return;
			}
			case 1: {
				final ForwardingListener forwardingListener = (ForwardingListener)this.target;
				final Pair pair = (Pair)this.payload;
				((PlaybackEventCollector)forwardingListener.owner.listener).onPeriodEvent((Integer)pair.first, (PeriodId)pair.second, this.code);
				return;
			}
			case 2: {
				final PeriodEventTarget eventTarget = (PeriodEventTarget)this.target;
				((PeriodEventListener)this.payload).onPeriodEvent(eventTarget.index, eventTarget.periodId, this.code);
				return;
			}
		}
	}
}
