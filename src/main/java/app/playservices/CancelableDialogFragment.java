/*
 * A DialogFragment that shows the dialog held in its public field and passes cancellation to an
 * optional listener. Both fields must be set before the fragment builds its dialog; if no dialog
 * is set, a blank AlertDialog is made once and kept.
 */
package app.playservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Objects;

public class CancelableDialogFragment extends DialogFragment {
  public AlertDialog dialog;
  public DialogInterface.OnCancelListener cancelListener;
  public AlertDialog fallbackDialog;

  public CancelableDialogFragment() {}

  @Override public final void onCancel(DialogInterface dialogInterface) {
    DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
    // With no listener set, a cancel is ignored.
    if (onCancelListener != null) {
      onCancelListener.onCancel(dialogInterface);
    }
  }

  @Override public final Dialog onCreateDialog(Bundle bundle) {
    // Without a dialog, hand back an empty one that is not shown.
    if (this.dialog == null) {
      setShowsDialog(false);
      // Cached, so later calls return the same blank dialog instead of building a new one.
      if (this.fallbackDialog == null) {
        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        this.fallbackDialog = new AlertDialog.Builder(activity).create();
      }
      return this.fallbackDialog;
    }
    return this.dialog;
  }

  public CancelableDialogFragment(int unused) {}
}
