/*
 * Runnable that delivers a stored boolean to one of two handlers, chosen by kind when it runs.
 */
package unnamed;

import com.norrotec.rplayer.features.player.PlayerVodInfoHelper;
import com.norrotec.rplayer.features.player.ReeznPlayer;

public final class DeferredAction2 implements Runnable {
  public final int kind;
  public final Object target;
  public final boolean enabled;

  /**
   * A kind of 0 requires target to be a PlayerVodInfoHelper, and any other kind requires a
   * ReeznPlayer; a mismatch makes run throw ClassCastException.
   */
  public DeferredAction2(Object obj, int kind, boolean type) {
    this.kind = kind;
    target = obj;
    enabled = type;
  }

  @Override
  public final void run() {
    switch(this.kind) {
      case 0: {
        PlayerVodInfoHelper.onBookmarkStatusChanged((PlayerVodInfoHelper)target, enabled);
        return;
      }
      default: {
        ReeznPlayer.onFavoriteStatusLoaded((ReeznPlayer)target, enabled);
      }
    }
  }
}
