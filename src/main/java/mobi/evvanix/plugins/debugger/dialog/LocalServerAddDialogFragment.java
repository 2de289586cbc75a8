/*
 * Collects an address and port for a local server. On the pair button it checks the input and
 * either registers a new manually added server with LocalServerManager or acts on the known one
 * with that address and port. Problems are reported as short toasts on the application context.
 * The dialog closes after the button is tapped, whatever the outcome.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.task.PairingTask;
import mobi.evvanix.plugins.debugger.util.ValidationUtil;

public class LocalServerAddDialogFragment extends BaseDialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getEvvanixLayoutInflater();
    final View view = inflater.inflate(R.layout.monacad_dialog_local_server_add, null);
    EditText portView = view.findViewById(R.id.monacad_local_server_add_port);
    // Prefilled with 8001, the same value the login dialog uses as its default port.
    portView.setText("8001");

    final AlertDialog.Builder builder = getAlertDialogBuilder();
    builder.setView(view);
    builder.setPositiveButton(getString(R.string.monacad_pair), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        pairing(view);
      }
    });
    builder.setNegativeButton(getString(R.string.monacad_cancel), null);
    return builder.create();
  }

  private void pairing(View view) {
    String ipAddress = ((EditText) view.findViewById(R.id.monacad_local_server_add_ip_address)).getText().toString();
    String port = ((EditText) view.findViewById(R.id.monacad_local_server_add_port)).getText().toString();
    // Empty fields get the info toast before any parsing is tried.
    if (TextUtils.isEmpty(ipAddress) || TextUtils.isEmpty(port)) {
      Toast.makeText(getApplicationContext(), getString(R.string.monacad_local_server_add_info), Toast.LENGTH_SHORT).show();
    } else {
      int portNumber = parsePort(port);
      if (!ValidationUtil.isIpAddress(ipAddress) || !ValidationUtil.isPort(portNumber)) {
        Toast.makeText(getApplicationContext(), getString(R.string.monacad_local_server_invalid_ip_address) + "\n(" + ipAddress + ":" + portNumber + ")", Toast.LENGTH_SHORT).show();
      } else {
        LocalServerManager manager = LocalServerManager.getInstance(getApplicationContext());
        // An unknown address and port is registered with the manager and named with its manually
        // added number; no pairing is started for it here.
        LocalServer server = manager.get(ipAddress, portNumber);
        if (server == null) {
          server = new LocalServer(getApplicationContext(), ipAddress, portNumber);
          server.setName(getString(R.string.monacad_local_server_manually_added, manager.getManuallyAddNumber()));
          manager.onFindLocalServer(server);
        } else if (server.isStateAvailable()) {
          new PairingTask(getApplicationContext(), getFragmentManager(), server).execute();
        } else if (server.isStatePaired()) {
          Toast.makeText(getApplicationContext(), getString(R.string.monacad_loacl_server_already_paired), Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  private int parsePort(String portStr) {
    // -1 is returned for anything Integer.parseInt rejects, including values too large for an int.
    int portNumber = -1;
    try {
      portNumber = Integer.parseInt(portStr);
    } catch (Exception e) {
    }
    return portNumber;
  }
}
