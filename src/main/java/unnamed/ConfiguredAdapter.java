/*
 * Plays its transitions one after another: views fade out, then bounds changes animate, then views
 * fade in.
 */
package unnamed;

import androidx.transition.TransitionSet;
import androidx.transition.Fade;
import androidx.transition.ChangeBounds;

public final class ConfiguredAdapter extends TransitionSet {

    public ConfiguredAdapter() {
        setOrdering(1);
        addTransition(new Fade(2));
        addTransition(new ChangeBounds());
        addTransition(new Fade(1));
    }
}
