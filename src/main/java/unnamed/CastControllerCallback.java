/*
 * Receives status and message callbacks for one cast device controller and applies them to it. The
 * controller is held through an atomic reference, so once onDisconnected swaps it out for null,
 * every later callback that reads it finds nothing and returns early. Some callbacks update
 * controller fields or report progress directly. Others pass themselves and their arguments to
 * VMPPBridge.invoke under a fixed numeric id.
 */
package unnamed;

import com.google.android.gms.internal.cast.zzed;

import java.util.concurrent.atomic.AtomicReference;

import noxid.fox.sckit.VMPPBridge;

public final class CastControllerCallback extends ControllerListenerStub {

    /**
     * Only onDisconnected writes this, setting it to null, so every reader must check for null
     * before use.
     */
    public final AtomicReference controllerRef;
    public final zzed handler;

    public CastControllerCallback(CastDeviceController controller) {
        this.controllerRef = new AtomicReference(controller);
        this.handler = new zzed(controller.getLooper());
    }

    @Override
    public final void onActiveInputChanged(int i) {
    }

    @Override
    public final void onSessionStatus(SessionStatus status) {
        VMPPBridge.invoke(0x8A6, new Object[] { this, status });
    }
    
    @Override
    public final void onBinaryMessageReceived(String namespace, byte[] bytes) {
        CastDeviceController controller = (CastDeviceController) this.controllerRef.get();
        if (controller == null) {
            return;
        }
        // Binary payloads are only logged with their namespace and byte count, then dropped.
        CastDeviceController.LOG.log("IGNORING: Receive (type=binary, ns=%s) <%d bytes>", namespace, bytes.length);
    }

    @Override
    public final void onApplicationMetadataChanged(ApplicationMetadata metadata, String statusText,
            String sessionId, boolean active) {
        CastDeviceController controller = (CastDeviceController) this.controllerRef.get();
        if (controller == null) {
            return;
        }
        // The metadata argument must be non-null, since its applicationId is read directly.
        controller.applicationMetadata = metadata;
        controller.applicationId = metadata.applicationId;
        controller.sessionId = sessionId;
        controller.statusText = statusText;
        synchronized (CastDeviceController.controllerLock) {
        }
    }

    @Override
    public final void onDisconnected(int reason) {
        // getAndSet makes teardown run once: a second disconnect, or any later callback, sees
        // null.
        CastDeviceController controller = (CastDeviceController) this.controllerRef.getAndSet(null);
        if (controller != null) {
            // Connection fields return to their disconnected values before the log and the
            // suspension below, so anything started by triggerConnectionSuspended sees the reset
            // state.
            controller.inputState = -1;
            controller.transportId = -1;
            controller.applicationMetadata = null;
            controller.statusText = null;
            controller.volume = 0;
            controller.resetState();
            controller.active = false;
            controller.lastMediaStatus = null;
        }
        if (controller != null) {
            CastDeviceController.LOG.log("ICastDeviceControllerListener.onDisconnected: %d", reason);
            // A reason of zero triggers no suspension. Any other reason triggers it with the
            // argument 2.
            if (reason != 0) {
                controller.triggerConnectionSuspended(2);
            }
        }
    }

    @Override
    public final void onMediaStatusUpdated(MediaStatus mediaStatus) {
        VMPPBridge.invoke(0x8AA, new Object[] { this, mediaStatus });
    }

    @Override
    public final void onMuteChanged(int i) {
    }

    @Override
    public final void onRemoteProgress(long progress) {
        CastDeviceController controller = (CastDeviceController) this.controllerRef.get();
        if (controller == null) {
            return;
        }
        // This callback carries no extra integer, so 0 is passed where zzm passes its own
        // argument.
        CastDeviceController.reportProgress(controller, progress, 0);
    }

    @Override
    public final void onStatusReceived() {
        // Only logged; no controller state changes.
        CastDeviceController.LOG.log("Deprecated callback: \"onStatusreceived\"");
    }

    @Override
    public final void onTextMessageReceived(String namespace, String message) {
        VMPPBridge.invoke(0x8A8, new Object[] { this, namespace, message });
    }

    @Override
    public final void zzd(int i) {
        VMPPBridge.invoke(0x8AB, new Object[] { this, i });
    }

    @Override
    public final void zze(int i) {
        CastDeviceController controller = (CastDeviceController) this.controllerRef.get();
        if (controller == null) {
            return;
        }
        synchronized (CastDeviceController.mediaLock) {
        }
    }

    @Override
    public final void zzg(int i) {
        CastDeviceController controller = (CastDeviceController) this.controllerRef.get();
        if (controller == null) {
            return;
        }
        synchronized (CastDeviceController.mediaLock) {
        }
    }

    @Override
    public final void onVolumeSyncFailed(int i) {
        CastDeviceController controller = (CastDeviceController) this.controllerRef.get();
        if (controller == null) {
            return;
        }
        synchronized (CastDeviceController.controllerLock) {
        }
    }

    @Override
    public final void zzm(int i, long l) {
        CastDeviceController controller = (CastDeviceController) this.controllerRef.get();
        if (controller == null) {
            return;
        }
        // Unlike onRemoteProgress, the integer argument is forwarded as the third value, alongside
        // l as the progress.
        CastDeviceController.reportProgress(controller, l, i);
    }
}
