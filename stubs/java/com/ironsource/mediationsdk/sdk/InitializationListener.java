// Stand-in of the IronSource SDK, which is not served: an ad service with no ad network behind it.
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
