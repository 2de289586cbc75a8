/*
 * Common base for the debugger's activities: on creation it applies the keep-screen-on setting
 * and, on KitKat only, keeps the soft keyboard hidden. While resumed it listens for two local
 * broadcasts about cloud login errors and shows a non-cancelable dialog for each. Confirming leads
 * to logout, which runs LogoutTask, returns to LoginActivity, opens an optional redirect URL and
 * finishes the current screen. It also offers toolbar setup helpers that subclasses call after
 * setting their content view.
 */
package mobi.evvanix.plugins.debugger.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.dialog.AlertDialogFragment;
import mobi.evvanix.plugins.debugger.task.LogoutTask;

public class BaseActivity extends AppCompatActivity {

    /**
     * Null until initToolbar runs; getToolbar returns it as it is.
     */
    private Toolbar mToolbar;

    /**
     * Handles the alert broadcast: the message extra is required and the redirect extra is
     * optional; the only button logs out and passes the redirect on.
     */
    private BroadcastReceiver mLoginAlertReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String msg = extras.getString("message");
            final String redirectUrl = extras.getString("redirect");

            if (TextUtils.isEmpty(msg)) {
                return;
            }

            AlertDialogFragment dialog = new AlertDialogFragment();
            // Not cancelable, so the dialog closes only through its button, which always leads to
            // logout.
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.monacad_alert));
            dialog.setMessage(msg);
            dialog.setPositiveButton(getString(R.string.monacad_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    logout(redirectUrl);
                }
            });
            dialog.show(getFragmentManager(), "alert");
        }
    };

    /**
     * Handles the confirm broadcast, which needs both message and redirect; OK logs out and opens
     * the redirect, while Cancel logs out without it.
     */
    private BroadcastReceiver mLoginConfirmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String msg = extras.getString("message");
            final String redirectUrl = extras.getString("redirect");

            if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(redirectUrl)) {
                return;
            }

            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.monacad_confirm));
            dialog.setMessage(msg);
            dialog.setPositiveButton(getString(R.string.monacad_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    logout(redirectUrl);
                }
            });
            dialog.setNegativeButton(getString(R.string.monacad_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    logout(null);
                }
            });
            dialog.show(getFragmentManager(), "confirm");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebuggerConfig.allowSleep(getWindow(),DebuggerConfig.canAllowSleep(getApplicationContext()));

        // Applied only when the SDK level equals KitKat, not on later versions.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
            getWindow().setSoftInputMode
                    (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means only the resumed activity reacts, so
        // paused activities in the back stack show no dialog.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mLoginAlertReceiver, new IntentFilter("cloud.login.error.alert"));
        lbm.registerReceiver(mLoginConfirmReceiver, new IntentFilter("cloud.login.error.confirm"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mLoginAlertReceiver);
        lbm.unregisterReceiver(mLoginConfirmReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private boolean isLoginActivity() {
        return (this instanceof LoginActivity);
    }

    private void logout(final String redirectUrl) {
        // Outside LoginActivity the logout task runs first; its completion, whatever the Boolean
        // result, opens LoginActivity, then the redirect, then finishes this activity.
        if (!isLoginActivity()) {
            new LogoutTask(getApplicationContext(), getFragmentManager()) {

                @Override
                protected void onPostExecute(Boolean result) {

                    startLoginActivity(BaseActivity.this);

                    if (!TextUtils.isEmpty(redirectUrl)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                        // NEW_TASK is required because the view intent is started from the
                        // application context rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseActivity.this.getApplicationContext().startActivity(intent);
                    }
                    BaseActivity.this.finish();
                }
            }.execute();

        } else {

            // On LoginActivity itself no logout task runs and nothing is finished; only a
            // non-empty redirect is opened.
            if (!TextUtils.isEmpty(redirectUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        }
    }

    protected Toolbar getToolbar() {
        return mToolbar;
    }

    protected void initToolbar(int toolbarId, int titleId) {
        initToolbar(toolbarId, titleId, 0, null);
    }

    /**
     * An icon id of 0 or a null listener leaves that part of the toolbar unchanged; findViewById
     * must find the toolbar, so call this after setContentView.
     */
    protected void initToolbar(int toolbarId, int titleId, int navigationIconResId, View.OnClickListener listener) {
        mToolbar = findViewById(toolbarId);
        mToolbar.setTitle(titleId);
        if (navigationIconResId != 0) {
            mToolbar.setNavigationIcon(navigationIconResId);
        }
        if (listener != null) {
            mToolbar.setNavigationOnClickListener(listener);
        }
    }

    protected void startLoginActivity(Activity activity) {
        // The activity argument only serves as the intent's source context; the start itself goes
        // through this activity.
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP closes the activities above an existing LoginActivity instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The base default is true; subclasses can override it.
     */
    protected boolean doAutoLogin() {
        return true;
    }
}
