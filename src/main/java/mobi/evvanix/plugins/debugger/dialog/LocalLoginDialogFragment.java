/*
 * Asks for a local server's IP address and port and hands a validated server to the listener. The
 * fields are prefilled from a server given with setServer, or only the port is filled, with 8001.
 * setServer and setLocalLoginDialogListener are meant to be called before the dialog is shown, and
 * the listener must be set before the user taps login. Bad input calls onInputError and keeps the
 * dialog open.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.util.ValidationUtil;

public class LocalLoginDialogFragment extends BaseDialogFragment {

  public interface OnLocalLoginDialogListener {
    void onInputError();

    void onExecLogin(LocalServer server);
  }

  private static final int DEFAULT_PORT = 8001;

  private EditText mIpAddressView;
  private EditText mPortView;
  private LocalServer mServer;
  private OnLocalLoginDialogListener mListener;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // With cancel off, back and outside touches do nothing, and only the login and quit buttons
    // close the dialog; quit has no listener and simply dismisses.
    setCancelable(false);

    LayoutInflater inflater = getEvvanixLayoutInflater();
    View loginView = inflater.inflate(R.layout.monacad_dialog_local_login, null);
    mIpAddressView = loginView.findViewById(R.id.monacad_local_login_ip_address);
    mPortView = loginView.findViewById(R.id.monacad_local_login_port);

    if (mServer != null) {
      mIpAddressView.setText(mServer.getIpAddress());
      mPortView.setText(String.valueOf(mServer.getPort()));
    } else {
      mPortView.setText(String.valueOf(DEFAULT_PORT));
    }

    AlertDialog.Builder builder = getAlertDialogBuilder();
    builder.setView(loginView);
    // A null listener here, with the real one attached in onShow, stops AlertDialog from closing
    // the dialog on every click, so it stays open after invalid input.
    builder.setPositiveButton(getString(R.string.monacad_local_login_btn_login), null);
    builder.setNegativeButton(getString(R.string.monacad_local_login_btn_quit_auth), null);

    final AlertDialog alertDialog = builder.create();
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // The button only exists once the dialog is shown, which is why its click handler is
        // attached in the show listener.
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            String ipAddress = mIpAddressView.getText().toString();
            int port;
            try {
              // An empty or non-numeric port, or one beyond int range, makes parseInt throw and is
              // reported as an input error.
              port = Integer.parseInt(mPortView.getText().toString());
            } catch (Exception e) {
              mListener.onInputError();
              return;
            }
            if (ValidationUtil.isIpAddress(ipAddress)
                    && ValidationUtil.isPort(port)) {
              // A server given with setServer is updated in place; without one, a manual server is
              // made from the entered address and port.
              if (mServer == null) {
                mServer = new LocalServer(getApplicationContext(), ipAddress, port);
              }
              mServer.setIpAddress(ipAddress);
              mServer.setPort(port);
              mListener.onExecLogin(mServer);
              // Only a valid login closes the dialog, and only after the listener has received the
              // server.
              alertDialog.dismiss();
            } else {
              mListener.onInputError();
            }
          }
        });
      }
    });
    return alertDialog;
  }

  public void setServer(LocalServer server) {
    mServer = server;
  }

  public void setLocalLoginDialogListener(OnLocalLoginDialogListener listener) {
    mListener = listener;
  }
}
