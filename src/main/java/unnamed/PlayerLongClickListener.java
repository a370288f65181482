package unnamed;

import android.view.View;

import com.norrotec.rplayer.features.player.ReeznPlayer;

/**
 * A long-click listener that dispatches to one of two player handlers depending on the flag.
 */
public final class PlayerLongClickListener implements View.OnLongClickListener {
    public final int flag;
    public final ReeznPlayer player;

    /**
     * Creates a new listener.
     *
     * @param player the player for the action.
     * @param flag selects which player handler is called.
     */
    public PlayerLongClickListener(ReeznPlayer player, int flag) {
        this.flag = flag;
        this.player = player;
    }

    @Override
    public final boolean onLongClick(View view) {
        int flag = this.flag;
        // Only 0 selects the minus handler. Every other value goes to the plus handler. The
        // handler's result decides whether the long click is consumed.
        switch (flag) {
            case 0: return player.adjustOffsetBackwardLong(view);
            default:
                return player.adjustOffsetForwardLong(view);
        }
    }
}
