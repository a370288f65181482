/*
 * Carries an untyped target and an int. When run, it either forwards an extraction failure or
 * makes a playlist fragment scroll to an episode position.
 */
package com.norrotec.rplayer.features.player;

// Runs one of two deferred callbacks with an int argument, picked by selector.
public final class IntArgRunnable implements Runnable {
    public final int selector;
    /**
     * Cast at run time to the type the selector implies. A mismatch throws ClassCastException.
     */
    public final Object target;
    public final int value;

    public IntArgRunnable(Object target, int value, int selector) {
        this.selector = selector;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                PlayerServerHelper.ExtractionResultCallback.forwardFailure((PlayerServerHelper.ExtractionResultCallback) target, value);
                break;
            default:
                PlayerPlaylistFragment.scrollToEpisodePosition((PlayerPlaylistFragment) target, value);
                break;
        }
    }
}
