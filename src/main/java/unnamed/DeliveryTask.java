/*
 * Runnable that carries captured arguments and, for kind 0, delivers a load event to the host's
 * event sink.
 */
package unnamed;

import android.util.Pair;

public final class DeliveryTask implements Runnable {

    public final int kind;

    public final Object owner;

    public final Object pair;

    public final Object event;

    public final Object listener;

    public final int flags;

    /**
     * The owner is declared as EventBridge, but run casts it to SourceEventBridge for kind 0, so
     * kind-0 tasks need that subtype or run throws ClassCastException.
     */
    public DeliveryTask(final EventBridge owner, final Object pair, final Object event, final Object listener, final int flags, final int kind) {

        this.kind = kind;

        this.owner = owner;
        this.pair = pair;
        this.event = event;
        this.listener = listener;
        this.flags = flags;
    }

    @Override
    public final void run() {

        final int kind = this.kind;
        final Object owner = this.owner;

        switch (kind) {

            case 0:

                final SourceEventBridge bridge = (SourceEventBridge) owner;

                final Pair pair = (Pair) this.pair;
                final LoadInfo loadInfo = (LoadInfo) this.event;
                final MediaData mediaData = (MediaData) this.listener;
                final int flags = this.flags;

                final EventSink sink = bridge.host.eventSink;

                // pair.first is unboxed, so a null first element throws NullPointerException; the
                // sink must also be an EventCollector.
                final int intValue = (Integer) pair.first;
                final PeriodId periodId = (PeriodId) pair.second;

                final EventCollector collector = (EventCollector) sink;

                collector.onLoadEvent(intValue, periodId, loadInfo, mediaData, flags);

                return;

            default:

                StringBuilderHelper.reject(owner);

                // If reject returns, throwing null raises a NullPointerException, so no kind other
                // than 0 completes normally.
                throw null;
        }
    }
}
