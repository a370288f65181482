/*
 * Runs one of three callbacks by index. 0 advances the movie slider, 1 calls loadBannerAd, and any
 * other value casts the target to BannerInitListener and runs its banner load.
 */
package com.norrotec.rplayer.features.movies;

public final class IndexedRunnable implements Runnable {
   public final int index;
   public final Object target;

   public IndexedRunnable(Object target, int index) {
      this.index = index;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.index) {
      case 0:
         MoviesFragment.advanceSlider((MoviesFragment)this.target);
         break;
      case 1:
         MoviesFragment.loadBannerAd((MoviesFragment)this.target);
         break;
      default:
         BannerInitListener.runBannerLoad((BannerInitListener)this.target);
      }

   }
}
