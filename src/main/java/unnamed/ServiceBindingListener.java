/*
 * Reacts to a service binding result. On success it asks the controller for the remote service
 * with its scopes; otherwise it passes the result to the failure listener returned by
 * ConnectionController.zzc, if there is one.
 */
package unnamed;

public final class ServiceBindingListener implements ServiceBindingCallbacks {
  public final ConnectionController client;

  public ServiceBindingListener(ConnectionController connectionController) {
    this.client = connectionController;
  }

  @Override // ServiceBindingCallbacks
  public final void onReportServiceBinding(ConnectionResult connectionResult) {
    if(connectionResult.isSuccess()) {
      this.client.getRemoteService(null, this.client.getScopes());
    }else if(ConnectionController.zzc(this.client) != null) {
      ConnectionController.zzc(this.client).onConnectionFailed(connectionResult);
    }
  }
}
