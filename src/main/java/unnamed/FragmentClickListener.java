/*
 * One click listener class shared by two player fragments. Kind 0 forwards the view to
 * PlayerPreferencesFragment.consumeClick, and any other kind forwards it to
 * PlayerSubtitleFragment.onNoOpClick.
 */
package unnamed;

import android.view.View;

import com.norrotec.rplayer.features.player.PlayerPreferencesFragment;
import com.norrotec.rplayer.features.player.PlayerSubtitleFragment;

public final class FragmentClickListener implements View.OnClickListener {
    public final int kind;
    
    public FragmentClickListener(int kind) {
        this.kind = kind;
    }
    
    @Override
    public final void onClick(View view) {
        // No fragment instance is held, because both targets are static calls.
        switch (kind) {
            case 0:
                PlayerPreferencesFragment.consumeClick(view);
                return;
            default:
                PlayerSubtitleFragment.onNoOpClick(view);
                return;
        }
    }
}
