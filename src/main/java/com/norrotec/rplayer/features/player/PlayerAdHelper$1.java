package com.norrotec.rplayer.features.player;

import com.ironsource.mediationsdk.sdk.InitializationListener;

class PlayerAdHelper$1 implements InitializationListener{
	public PlayerAdHelper$1(PlayerAdHelper adh) {
		this$0 = adh;
	}
	@Override
	public void onInitializationComplete() {
		if (this$0.activity != null) {
			// The callback may run off the main thread, so banner and view work is posted to it.
			this$0.activity.runOnUiThread(() -> runBannerLoad());
		}
	}
	void runBannerLoad() {
		this$0.executeIronSourceBannerLoad();
	}
	final PlayerAdHelper this$0;
}
