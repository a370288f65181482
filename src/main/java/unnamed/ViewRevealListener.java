/*
 * Transition listener that, when the transition ends, detaches itself, hides the target view with
 * GONE and makes every view in the list VISIBLE.
 */
package unnamed;

import android.view.View;

import androidx.transition.Transition;

import java.util.ArrayList;

public final class ViewRevealListener implements Transition.TransitionListener
{

    public final View target;
    public final ArrayList views;

    public ViewRevealListener(final View target, final ArrayList views) {
        this.target = target;
        this.views = views;
    }

    /**
     * A cancelled transition changes nothing, so the target stays and the views keep their
     * visibility.
     */
    @Override
    public final void onTransitionCancel(final Transition transition) {}

    @Override
    public final void onTransitionEnd(final Transition transition) {
        transition.removeListener(this);
        this.target.setVisibility(View.GONE);
        for (int size = this.views.size(), i = 0; i < size; ++i) {
            ((View) this.views.get(i)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTransitionPause(final Transition transition) {
    }

    @Override
    public final void onTransitionResume(final Transition transition) {
    }

    @Override
    public final void onTransitionStart(final Transition transition) {
        // Removing before adding keeps the listener attached without adding a second copy when it
        // was already registered once.
        transition.removeListener(this);
        transition.addListener(this);
    }
}
