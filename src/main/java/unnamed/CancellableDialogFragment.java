package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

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
    super.show(fragmentManager, tag);
  }

  /** Returns the dialog it was given; without one, an empty alert dialog that the fragment doesn't show. */
  @Override
  public final Dialog onCreateDialog(Bundle bundle) {
    if (dialog == null) {
      setShowsDialog(false);
      if (alertDialog == null) {
        alertDialog = new AlertDialog.Builder(getActivity()).create();
      }
      return alertDialog;
    }
    return dialog;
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
