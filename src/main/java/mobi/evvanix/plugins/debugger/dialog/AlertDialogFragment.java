package mobi.evvanix.plugins.debugger.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * A plain alert: the title and message of BaseDialogFragment plus optional positive and negative
 * buttons. A button is shown only when its text was set; a null listener just closes the dialog.
 */
public class AlertDialogFragment extends BaseDialogFragment {

  protected DialogInterface.OnClickListener mPositiveButtonListener;
  private DialogInterface.OnClickListener mNegativeButtonListener;
  private String mPositiveButtonText;
  private String mNegativeButtonText;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = getAlertDialogBuilder();
    if (!TextUtils.isEmpty(getTitle())) {
      builder.setTitle(getTitle());
    }
    if (!TextUtils.isEmpty(getMessage())) {
      builder.setMessage(getMessage());
    }
    if (mPositiveButtonText != null) {
      builder.setPositiveButton(mPositiveButtonText, mPositiveButtonListener);
    }
    if (mNegativeButtonText != null) {
      builder.setNegativeButton(mNegativeButtonText, mNegativeButtonListener);
    }
    return builder.create();
  }

  public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
    mPositiveButtonText = text;
    mPositiveButtonListener = listener;
  }

  public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
    mNegativeButtonText = text;
    mNegativeButtonListener = listener;
  }

  /**
   * For subclasses that build their own buttons and read mPositiveButtonListener.
   */
  public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
    mPositiveButtonListener = listener;
  }
}
