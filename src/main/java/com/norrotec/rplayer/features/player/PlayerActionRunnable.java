package com.norrotec.rplayer.features.player;

// Runs one of several deferred player callbacks, picked by selector.
public final class PlayerActionRunnable implements Runnable {
    public final int selector;
    public final Object target;

    /**
     * The target type is checked only when run casts it, so a mismatch with the selector shows up
     * later as a ClassCastException.
     */
    public PlayerActionRunnable(Object target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        // Selectors outside 0 to 5, including negatives, all reach the preferences handler in the
        // default branch.
        switch (selector) {
            case 0:
                PlayerAdHelper$1.onScriptInitialized((PlayerAdHelper$1) target);
                break;
            case 1:
                PlayerServerHelper$2.lambda$new$3((PlayerServerHelper$2) target);
                break;
            case 2:
                PlayerAdHelper.lambda$loadAdNetwork$0((PlayerAdHelper) target);
                break;
            case 3:
                PlayerEpisodesFragment.lambda$new$2((PlayerEpisodesFragment) target);
                break;
            case 4:
                PlayerGestureHelper.lambda$showSeekIndicator$3((PlayerUiController) target);
                break;
            case 5:
                PlayerPlaylistFragment.lambda$new$7((PlayerPlaylistFragment) target);
                break;
            default:
                PlayerPreferencesFragment.lambda$showPanel$0((PlayerPreferencesFragment) target);
                break;
        }
    }
}
