/*
 * Routes one click to one of three handlers, chosen by the integer action code fixed at
 * construction.
 */
package com.norrotec.rplayer.settings;

import android.app.AlertDialog;
import android.view.View;

import com.norrotec.rplayer.models.CustomPlaylist;

public final class DispatchClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object payload;

    public DispatchClickListener(int action, Object owner, Object payload) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        Object payload = this.payload;
        Object owner = this.owner;
        // Codes 0 and 1 need a PreferencesActivity owner and an AlertDialog payload. Every other
        // code needs a PlaylistsManagerActivity.PlaylistAdapter owner and a CustomPlaylist
        // payload. If the objects don't match the code, the cast throws ClassCastException.
        switch (action) {
            case 0:
                ((PreferencesActivity) owner).onDownloadLimitOptionClick((AlertDialog) payload, view);
                return;
            case 1:
                ((PreferencesActivity) owner).onClearCacheConfirmed((AlertDialog) payload, view);
                return;
            default:
                ((PlaylistsManagerActivity.PlaylistAdapter) owner).deleteItem((CustomPlaylist) payload, view);
                return;
        }
    }
}
