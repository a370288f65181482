/*
 * Turns remote display session callbacks into the outcome of a TaskCompletionSource. Disconnect
 * and error both log through the session's logger and release its display, then complete the task
 * with Status.RESULT_SUCCESS or Status.RESULT_INTERNAL_ERROR. The three remaining callbacks always
 * throw UnsupportedOperationException, so this object serves only to end a session.
 */
package unnamed;

import android.view.Surface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.internal.cast.zzdr;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class SessionResultCallback extends zzdr {
    public final TaskCompletionSource result;
    public final RemoteDisplayClient session;

    public SessionResultCallback(RemoteDisplayClient session, TaskCompletionSource result) {
        this.session = session;
        this.result = result;
    }

    // Disconnected: release the display and complete the task successfully.
    @Override
    public final void zzf() {
        RemoteDisplayClient client = this.session;
        client.logger.debug("onDisconnected");
        // The display is released before the task is completed.
        RemoteDisplayClient.releaseDisplay(client);
        TaskUtil.setResultOrApiException(Status.RESULT_SUCCESS, this.result);
    }

    // Error: release the display and fail the task with an internal error.
    @Override
    public final void zzd(int errorCode) {
        RemoteDisplayClient client = this.session;
        client.logger.debug("onError: %d", errorCode);
        // The error code is only logged; the task always gets the same internal-error status
        // whatever the code is.
        RemoteDisplayClient.releaseDisplay(client);
        TaskUtil.setResultOrApiException(Status.RESULT_INTERNAL_ERROR, this.result);
    }

    @Override
    public final void zzb(int width, int height, Surface surface) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void zzc() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void zze(boolean flag) {
        throw new UnsupportedOperationException();
    }
}
