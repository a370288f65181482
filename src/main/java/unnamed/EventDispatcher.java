/*
 * Pairs an optional EventListener with the Handler it belongs to, and passes each event, together
 * with this dispatcher, to VMPPBridge.invoke.
 */
package unnamed;

import android.os.Handler;

import java.util.Objects;

import noxid.fox.sckit.VMPPBridge;

public final class EventDispatcher {

    public final Handler handler;
    public final EventListener listener;

    public EventDispatcher(Handler handler, EventListener eventListener) {
        // The handler is required only when a listener is given; with a null listener the handler
        // field is null even if a handler was passed.
        this.handler = eventListener != null ? Objects.requireNonNull(handler) : null;
        this.listener = eventListener;
    }

    public final void dispatch(Event event) {
        VMPPBridge.invoke(4219, new Object[]{this, event});
    }
}
