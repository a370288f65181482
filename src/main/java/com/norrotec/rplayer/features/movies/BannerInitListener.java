/*
 * Bridges ad SDK initialization to the fragment. When initialization completes, it posts an
 * IndexedRunnable with index 2 to the UI thread, and that runnable calls back into
 * executeIronSourceBannerLoad.
 */
package com.norrotec.rplayer.features.movies;

import com.ironsource.mediationsdk.sdk.InitializationListener;

class BannerInitListener implements InitializationListener {
   final MoviesFragment fragment;

   public BannerInitListener(MoviesFragment fragment) {
      this.fragment = fragment;
   }

   public static void runBannerLoad(BannerInitListener listener) {
      listener.loadBannerOnUiThread();
   }

   private void loadBannerOnUiThread() {
      this.fragment.executeIronSourceBannerLoad();
   }

   @Override
   public void onInitializationComplete() {
      // A detached fragment has no activity, so the banner load is skipped.
      if (this.fragment.getActivity() != null) {
         this.fragment.getActivity().runOnUiThread(new IndexedRunnable(this, 2));
      }

   }
}
