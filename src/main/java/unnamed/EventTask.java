/*
 * Runnable that forwards one measurement payload to a remote service, with the payload type chosen
 * by kind: 1 user property, 2 event, anything else conditional user property. When the client has
 * no remote service, the data is dropped with an error log; otherwise the request is null-checked,
 * the payload or null is dispatched, and onServiceUsed is called.
 */
package unnamed;

public final class EventTask implements Runnable
{
    public final int kind;
    public final AppInfo request;
    public final boolean flagged;
    public final SafeParcelBase payload;
    public final MeasurementClient service;
    
    /**
     * This form always builds a kind-1 (user property) task.
     */
    public EventTask(MeasurementClient service, AppInfo request, boolean flagged, UserPropertyData payload) {
        this.kind = 1;
        this.request = request;
        this.flagged = flagged;
        this.payload = payload;
        this.service = service;
    }
    
    public EventTask(final MeasurementClient service, final AppInfo request, final boolean flagged, final SafeParcelBase payload, final int kind) {
        this.kind = kind;
        this.request = request;
        this.flagged = flagged;
        this.payload = payload;
        this.service = service;
    }
    
    @Override
    public final void run() {
        final int kind = this.kind;
        // Typed null sent in place of the payload when flagged is true.
        final SafeParcelBase noPayload = null;
        final SafeParcelBase payload = this.payload;
        final AppInfo request = this.request;
        switch (kind) {
            case 1: {
                final MeasurementClient service = this.service;
                final RemoteService remote = service.remoteService;
                // With no remote service nothing is retried and the payload is lost; the host must
                // be a MeasurementService, and its logger goes through ensureReady before the
                // error channel is used.
                if (remote == null) {
                    final ServiceLogger logger = ((MeasurementService) service.host).logger;
                    MeasurementService.ensureReady(logger);
                    logger.error.log("Discarding data. Failed to set user property");
                }
                else {
                    NullChecks.checkNotNull(request);
                    // The cast runs only when flagged is false, so a flagged task passes null and
                    // never checks the payload's type; an unflagged one needs a UserPropertyData
                    // or throws ClassCastException.
                    service.dispatch(remote, !this.flagged ? (UserPropertyData)payload : noPayload, request);
                    service.onServiceUsed();
                }
                return;
            }
            case 2: {
                final MeasurementClient service = this.service;
                final RemoteService remote = service.remoteService;
                if (remote == null) {
                    final ServiceLogger logger = ((MeasurementService) service.host).logger;
                    MeasurementService.ensureReady(logger);
                    logger.error.log("Discarding data. Failed to send event to service");
                }
                else {
                    NullChecks.checkNotNull(request);
                    // Same rule as kind 1, with EventData as the required payload type.
                    service.dispatch(remote, !this.flagged ? (EventData)payload : noPayload, request);
                    service.onServiceUsed();
                }
                return;
            }
            default: {
                final MeasurementClient service = this.service;
                final RemoteService remote = service.remoteService;
                if (remote == null) {
                    final ServiceLogger logger = ((MeasurementService) service.host).logger;
                    MeasurementService.ensureReady(logger);
                    logger.error.log("Discarding data. Failed to send conditional user property to service");
                }
                else {
                    NullChecks.checkNotNull(request);
                    service.dispatch(remote, !this.flagged ? (ConditionalPropertyData)payload : noPayload, request);
                    service.onServiceUsed();
                }
                return;
            }
        }
    }
}
