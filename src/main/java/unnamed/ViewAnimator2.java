/*
 * Starts a view property animation toward the given absolute scale factors over the given
 * duration; scaleTo only forwards to animateScale.
 */
package unnamed;

import android.view.View;

public final class ViewAnimator2 {

  private ViewAnimator2() {
  }

  public static void animateScale(View view, float scaleX, float scaleY, long durationMs) {
    view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(durationMs).start();
  }

  public static void scaleTo(View view, float scaleX, float scaleY, long durationMs) {
    animateScale(view, scaleX, scaleY, durationMs);
  }
}
