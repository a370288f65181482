package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import noxid.fox.sckit.VMPPBridge;

/** Dialog that has a cancel listener. */
public final class CancellableDialogFragment extends DialogFragment {
  public AlertDialog alertDialog;
  public Dialog dialog;
  public DialogInterface.OnCancelListener cancelListener;

  /**
   * Shows this DialogFragment in the provided FragmentManager with a specific tag.
   *
   * @param fragmentManager the manager that is showing the fragment.
   * @param tag the tag that the fragment is known by.
   */
  @Override
  public final void show(FragmentManager fragmentManager, String tag) {
    // Arguments go to the bridge positionally, with the fragment first.
    VMPPBridge.invoke(326, new Object[]{this, fragmentManager, tag});
  }

  /** Creates the dialog through the protected bridge. */
  @Override
  public final Dialog onCreateDialog(Bundle bundle) {
    // The result is cast, so a non-Dialog return throws ClassCastException.
    return (Dialog) VMPPBridge.invoke(320, new Object[]{this, bundle});
  }

  /**
   * The listener is optional. When it is null, a cancel triggers nothing further.
   */
  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    if (cancelListener != null) {
      cancelListener.onCancel(dialogInterface);
    }
  }
}
