/*
 * Shows an indeterminate spinner whose title and message come from setTitle and setMessage on
 * BaseDialogFragment.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

public class ProgressDialogFragment extends BaseDialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog progressDialog = getProgressDialog();
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // Null or empty values are skipped, so that part of the dialog stays unset.
    if(!TextUtils.isEmpty(getTitle())) {
      progressDialog.setTitle(getTitle());
    }
    if (!TextUtils.isEmpty(getMessage())) {
      progressDialog.setMessage(getMessage());
    }
    return progressDialog;
  }

}
