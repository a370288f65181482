package com.norrotec.rplayer.drama;

import com.ironsource.mediationsdk.sdk.InitializationListener;

class ShowsActivity$3 implements InitializationListener {
    final ShowsActivity this$0;

    public ShowsActivity$3(ShowsActivity outerClass) {
        this.this$0 = outerClass;
    }

    public static void dispatchInitComplete(ShowsActivity$3 listener) {
        listener.handleInitComplete();
    }

    @Override
    public void onInitializationComplete() {
        // Banner creation is moved onto the UI thread because it adds views to the layout.
        this$0.runOnUiThread(new ShowsCallbackTask(this, 1));
    }

    private void handleInitComplete() {
        this$0.executeIronSourceBannerLoad();
    }
}
