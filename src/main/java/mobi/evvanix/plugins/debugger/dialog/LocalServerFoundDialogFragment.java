/*
 * Announces a discovered local server by showing its name with its address and port, and starts a
 * PairingTask for it when the user taps the positive button. setLocalServer must be called before
 * the dialog is created, since onCreateDialog reads the server directly. setIsRetry switches the
 * texts to the failed pairing wording.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.task.PairingTask;

public class LocalServerFoundDialogFragment extends BaseDialogFragment {

  private LocalServer mLocalServer;
  private boolean mIsRetry;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String title = getString(R.string.str_monacad_local_server_found);
    String message = mLocalServer.getName() + "\n(" + mLocalServer.getIpAddress() + ":" + mLocalServer.getPort() + ")";
    String pairText = getString(R.string.monacad_pair);
    // Retry changes only the title and button text; the message and the pairing action stay the
    // same.
    if (mIsRetry) {
      title = getString(R.string.str_monacad_local_server_failed_pairing);
      pairText = getString(R.string.monacad_try_again);
    }

    AlertDialog.Builder builder = getAlertDialogBuilder();
    builder.setTitle(title);
    builder.setMessage(message);

    builder.setPositiveButton(pairText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        new PairingTask(getApplicationContext(), getFragmentManager(), mLocalServer).execute();
      }
    });
    builder.setNegativeButton(getString(R.string.monacad_dismiss), null);
    return builder.create();
  }

  public void setLocalServer(LocalServer localServer) {
    mLocalServer = localServer;
  }

  public void setIsRetry(boolean isRetry) {
    mIsRetry = isRetry;
  }
}
