/*
 * Gives the plugin's dialog fragments their shared pieces: a layout inflater and application
 * context taken from the host activity, alert and progress dialog factories, a show that needs no
 * tag, and a title and message pair that subclasses read while building their dialogs. Every
 * helper goes through getActivity(), so it is meant to be called while the fragment is attached,
 * such as from onCreate or onCreateDialog.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;

import mobi.evvanix.debugger.R;

public class BaseDialogFragment extends DialogFragment {

  private String mTitle;
  private String mMessage;

  protected Context getApplicationContext() {
    return getActivity().getApplicationContext();
  }

  protected LayoutInflater getEvvanixLayoutInflater() {
    return (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void show(FragmentManager manager) {
    // An empty tag is passed, so every fragment shown this way shares the same tag and cannot be
    // told apart by tag.
    super.show(manager, "");
  }

  @Override
  public void dismiss() {
    // Dismissal goes through onDismiss only when a dialog exists and the fragment shows it as a
    // dialog; otherwise the call does nothing.
    if (getDialog() != null && getShowsDialog()) {
      super.onDismiss(null);
    }
  }

  protected AlertDialog.Builder getAlertDialogBuilder() {
    // From Lollipop (API 21) the builder uses EvvanixDialogTheme; older platforms get the
    // activity's default dialog theme, and the progress dialog below follows the same rule.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return new AlertDialog.Builder(getActivity(), R.style.EvvanixDialogTheme);
    }
    return new AlertDialog.Builder(getActivity());
  }

  protected ProgressDialog getProgressDialog() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return new ProgressDialog(getActivity(), R.style.EvvanixDialogTheme);
    }
    return new ProgressDialog(getActivity());
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String title) {
    this.mTitle = title;
  }

  public String getMessage() {
    return mMessage;
  }

  public void setMessage(String message) {
    this.mMessage = message;
  }
}
