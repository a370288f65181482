/*
 * Dialog click listener that forwards the stored entries, the dialog and the chosen index to one
 * of three PreferencesActivity handlers.
 */
package unnamed;

import android.content.DialogInterface;

import com.norrotec.rplayer.settings.PreferencesActivity;

public final class PreferenceClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final PreferencesActivity activity;
  public final String[] entries;

  public PreferenceClickListener(PreferencesActivity activity, String[] entries, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.entries = entries;
  }

  @Override // DialogInterface$OnClickListener
  public final void onClick(DialogInterface dialog, int which) {
    // A kind of 0 selects device type and 1 selects aspect ratio; any other value falls to
    // subtitle color, so a new kind needs its own case before the default.
    switch(kind) {
      case 0: {
        activity.onDeviceTypeSelected(entries, dialog, which);
        return;
      }
      case 1: {
        activity.onAspectRatioSelected(entries, dialog, which);
        return;
      }
      default: {
        activity.onSubtitleColorSelected(entries, dialog, which);
      }
    }
  }
}
