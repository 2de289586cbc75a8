/*
 * Warns that the project and debugger versions differ by filling two text views of an inflated
 * layout with both versions. The setters pass each value through Util.modifyVersion and store the
 * result. onCreateDialog reads only the stored values, so both setters are called before the
 * dialog is created.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.util.Util;

public class DifferentVersionDialogFragment extends AlertDialogFragment {

  private String mProjectVersion;
  private String mDebuggerVersion;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = getAlertDialogBuilder();
    builder.setTitle(getString(R.string.monacad_warning));
    // OK runs the inherited mPositiveButtonListener; cancel has no listener and only closes the
    // dialog.
    builder.setPositiveButton(getString(R.string.monacad_ok), mPositiveButtonListener);
    builder.setNegativeButton(getString(R.string.monacad_cancel), null);

    LayoutInflater inflater = getEvvanixLayoutInflater();
    View diffVersionView = inflater.inflate(R.layout.monacad_dialog_diff_version, null);
    TextView projectVersionField = diffVersionView.findViewById(R.id.monacad_diff_version_project);
    TextView debuggerVersionField = diffVersionView.findViewById(R.id.monacad_diff_version_debugger);

    projectVersionField.setText(mProjectVersion);
    debuggerVersionField.setText(mDebuggerVersion);
    builder.setView(diffVersionView);

    return builder.create();
  }

  public void setProjectVersion(final String projectVersion) {
    mProjectVersion = Util.modifyVersion(projectVersion);
  }

  public void setDebuggerVersion(final String debuggerVersion) {
    mDebuggerVersion = Util.modifyVersion(debuggerVersion);
  }
}
