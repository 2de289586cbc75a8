/*
 * Login screen: it clears the image cache, prefills the last used email, warns about missing
 * connectivity or Wi-Fi, and on a button press checks both fields and starts a cloud login with a
 * spinner dialog. The web service reports back through onLogin or onError, which remove the
 * spinner by its tag. When launched with a data URI it also runs LocalLoginTask; on a connection
 * failure a dialog lets the user edit the server and retry with the same listener. Both login
 * paths end in finishLogin, which opens MainActivity and closes this screen.
 */
package mobi.evvanix.plugins.debugger.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.CloudErrorMessage;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.dialog.AlertDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.LocalLoginDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;
import mobi.evvanix.plugins.debugger.imageloader.ImageLoader;
import mobi.evvanix.plugins.debugger.listener.OnLogInListener;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.LoginResult;
import mobi.evvanix.plugins.debugger.task.LocalLoginTask;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;

public class LoginActivity extends BaseActivity implements OnLogInListener{

    /**
     * The tag hideLoginDialog uses to find the spinner that doLogin shows.
     */
    private static final String TAG_LOGIN_SPINNER = "login_spinner_dialog";
    /**
     * Assigned only when the login button is clicked; initEditTexts uses its own local variable.
     */
    EditText mailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monacad_activity_login);
        ImageLoader.clearCache(this);
        initEditTexts();
        initButtonsListener();

        findViewById(R.id.monacad_login_signup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getString(R.string.monacad_url_sing_up_site));
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        findViewById(R.id.monacad_login_debuggerinfo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, DebuggerInformationActivity.class);
                startActivity(intent);
            }
        });

        // At most one toast appears: no connection, or, when connected but not on Wi-Fi, a Wi-Fi
        // warning.
        if (!NetworkUtil.isConnected(getApplicationContext())) {
            Toast.makeText(this, R.string.monacad_no_connection_available, Toast.LENGTH_SHORT).show();
        } else {
            if (!NetworkUtil.isConnectedToWifi(this.getApplicationContext())) {
                Toast.makeText(this, R.string.monacad_not_connected_to_wifi, Toast.LENGTH_SHORT).show();
            }
        }

        // local login
        Intent intent = getIntent();
        Uri data = intent.getData();
        // A data URI in the launching intent starts a local login at once, alongside the normal
        // form.
        if (data != null) {
            LocalLoginTask task = new LocalLoginTask(getApplicationContext(), getFragmentManager(), mOnLocalLoginListener);
            task.setLocalServer(data);
            task.execute();
        }
    }

    private void initButtonsListener() {

        Button loginButton = findViewById(R.id.monacad_login_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LoginActivity.this.mailInput = findViewById(R.id.monacad_mail_input);
                EditText passwordInput = findViewById(R.id.monacad_password_input);
                SpannableStringBuilder mailText = (SpannableStringBuilder) LoginActivity.this.mailInput.getText();
                SpannableStringBuilder passwordText = (SpannableStringBuilder) passwordInput.getText();
                // Both fields must be non-empty; no other check is made before doLogin.
                if (mailText.length() == 0 || passwordText.length() == 0) {
                    Toast.makeText(LoginActivity.this, R.string.monacad_login_field_empty, Toast.LENGTH_LONG).show();
                } else {
                    doLogin(mailText.toString(), passwordText.toString());
                }
            }
        });
    }

    private void initEditTexts() {
        EditText mailInput = findViewById(R.id.monacad_mail_input);
        // Prefills the email that LoginHistoryManager keeps for the most recent login.
        String emailIfExist = LoginHistoryManager.getLastLoginUser(this).getEmail();
        mailInput.setText(emailIfExist);
    }

    private void doLogin(String email, String password) {

        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(getString(R.string.monacad_login_now));
        progressDialog.show(getFragmentManager(), TAG_LOGIN_SPINNER);

        if (NetworkUtil.isConnected(getApplicationContext())) {
            // Asynchronous: the spinner stays up until onLogin or onError removes it by its tag.
            CloudWebService.getInstance(getApplicationContext()).login(email, password, this);
        } else {
            // No request is sent, so the spinner is dismissed here directly.
            progressDialog.dismiss();
            Toast.makeText(this, R.string.monacad_no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    private void hideLoginDialog() {
        // Does nothing if the spinner is already gone.
        Fragment f = getFragmentManager().findFragmentByTag(TAG_LOGIN_SPINNER);
        if (f != null) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
    }

    @Override
    public void onLogin(LoginResult result) {
        hideLoginDialog();
        finishLogin();
    }

    @Override
    public void onError(APIError error) {
        // The spinner is removed 500 ms later rather than at once, while the error toast appears
        // immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoginDialog();
            }
        }, 500);

        // Errors with code 503 hide the spinner but show no toast; all others get a message from
        // CloudErrorMessage.
        if (error.getErrorCode() != 503) {
            String msg = CloudErrorMessage.getLoginErrorMessage(error, this);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    private void finishLogin() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // finish removes this screen, so pressing Back in MainActivity does not return to the
        // login form.
        finish();
    }

    /**
     * Reacts to LocalLoginTask results; it passes itself to every retried task, so retries report
     * back the same way.
     */
    private LocalLoginTask.OnLocalLoginListener mOnLocalLoginListener = new LocalLoginTask.OnLocalLoginListener() {

        @Override
        public void onLogin() {
            finishLogin();
        }

        @Override
        public void onConnectionError(final LocalServer server) {
            // The dialog starts with the server that failed; onExecLogin runs a fresh task for the
            // edited server, while onInputError only shows a toast.
            LocalLoginDialogFragment dialog = new LocalLoginDialogFragment();

            dialog.setServer(server);
            dialog.setLocalLoginDialogListener(new LocalLoginDialogFragment.OnLocalLoginDialogListener() {
                @Override
                public void onExecLogin(LocalServer server) {
                    LocalLoginTask task = new LocalLoginTask(getApplicationContext(), getFragmentManager(), mOnLocalLoginListener);
                    task.setLocalServer(server);
                    task.execute();
                }

                @Override
                public void onInputError() {
                    Toast.makeText(LoginActivity.this, getString(R.string.monacad_local_server_invalid_ip_address_port),
                            Toast.LENGTH_LONG).show();
                }

            });
            dialog.show(getFragmentManager());
        }

        @Override
        public void onError(String msg) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setMessage(msg);
            dialog.setPositiveButton(getString(R.string.monacad_ok), null);
            // Added with an empty tag and commitAllowingStateLoss, so the alert is shown even
            // after the activity state was saved, though it may be lost if the activity is
            // recreated.
            getFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
        }
    };

}
