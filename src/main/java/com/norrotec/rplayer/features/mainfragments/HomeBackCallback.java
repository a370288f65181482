/*
 * Passes back presses on to the next handler by disabling this callback, re-dispatching the press,
 * then re-enabling it.
 */
package com.norrotec.rplayer.features.mainfragments;

import androidx.activity.OnBackPressedCallback;

class HomeBackCallback extends OnBackPressedCallback {
    private final FragmentHome owner;

    public HomeBackCallback(FragmentHome owner, boolean enabled) {
        super(enabled);
        this.owner = owner;
    }

    @Override
    public void handleOnBackPressed() {
        setEnabled(false);
        owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
    }
}
