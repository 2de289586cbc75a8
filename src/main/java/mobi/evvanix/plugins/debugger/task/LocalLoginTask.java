/*
 * Logs in to a local server set by setLocalServer. A non-cancelable progress dialog is shown, the
 * background step checks WiFi and the server's id, secret, address and port before authenticating,
 * and the main-thread completion dismisses the dialog and picks one listener callback. On success,
 * the login data is stored on the web service and the server's details are refreshed from the
 * reply before pairing and saving. setLocalServer must run before execute, because onPreExecute
 * binds the web service to mServer.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.local.LocalWebService;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;
import java.net.HttpURLConnection;

public class LocalLoginTask extends AsyncTask<Void, Void, JSONObject> {

    private Context mContext;
    private LocalWebService mLocalWebService;
    private OnLocalLoginListener mListener;
    private FragmentManager mFragmentManager;
    private LocalServer mServer;
    private ProgressDialogFragment mDialog;
    /**
     * Set by a failed pre-check in the background step; when present, it takes precedence over the
     * authentication result.
     */
    private String mErrorMessage;

    public LocalLoginTask(Context context, FragmentManager fragmentManager, OnLocalLoginListener listener) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mLocalWebService = LocalWebService.getInstance(mContext, mServer);

        // Show progress dialog
        mDialog = new ProgressDialogFragment();
        mDialog.setRetainInstance(true);
        mDialog.setMessage(mContext.getString(R.string.monacad_login_now));
        mDialog.setCancelable(false);
        mDialog.show(mFragmentManager);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        // Check WiFi
        if (!NetworkUtil.isConnectedToWifi(mContext)) {
            mErrorMessage = mContext.getString(R.string.monacad_local_login_error_wifi);
            return null;
        }

        // Check local server information
        if (mServer == null
                || TextUtils.isEmpty(mServer.getId())
                || TextUtils.isEmpty(mServer.getAuthSecret())
                || TextUtils.isEmpty(mServer.getIpAddress())
                || mServer.getPort() == 0) {
            // A port of 0 counts as missing. A null server, left when setLocalServer was never
            // given a usable value, gets the same URL error.
            mErrorMessage = mContext.getString(R.string.monacad_local_login_error_url);
            return null;
        }


        return mLocalWebService.localAuthenticate();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        mDialog.dismiss();

        if (mErrorMessage != null) {
            mListener.onError(mErrorMessage);
            return;
        }

        // A null reply after the pre-checks passed is treated as a connection failure and hands
        // the server back to the listener.
        if (result == null) {
            mListener.onConnectionError(mServer);
            return;
        }

        // The contains check finds the substring anywhere in the serialized reply, keys and values
        // alike, so it only confirms that the text appears; the status must also be ok.
        if (result.toString().contains("result") && result.optString("status").equals("ok")) {
            mLocalWebService.setLoginData(result);
            setServerData(result);
            mListener.onLogin();
        } else if ("fail".equals(result.optString("status"))
                && result.optInt("code") == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A fail status with code 401 gets the expired-login text; any other reply gets the
            // generic failure text.
            mListener.onError(mContext.getString(R.string.monacad_local_login_error_expired));
        } else {
            mListener.onError(mContext.getString(R.string.monacad_local_login_error_fail));
        }
    }

    /**
     * Copies port, OS name, server name, id, version and pairing key from the reply's result
     * object, then pairs and saves the server. A missing key throws partway, which keeps the
     * fields set so far and skips the save, yet onLogin is still called afterwards.
     */
    private void setServerData(JSONObject json) {
        try {
            JSONObject server = json.getJSONObject("result");
            mServer.setPort(server.getInt("port"));
            mServer.setOsName(server.getString("os"));
            mServer.setName(server.getString("serverName"));
            mServer.setId(server.getString("serverId"));
            mServer.setVersion(server.getString("version"));
            mServer.setPairingKey(server.getString("pairingKey"));

            // Save to paired servers
            LocalServerManager manager = LocalServerManager.getInstance(mContext);
 
            // Pairing(Duplicate check, and save server)
            manager.pairAndSave(mServer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setLocalServer(LocalServer server) {
        this.mServer = server;
    }

    /**
     * Reads LocalkitId, authSecret, ipaddr and port from the URI query. A missing or non-numeric
     * port throws before a server is built, and the exception is swallowed, so mServer keeps
     * whatever it held.
     */
    public void setLocalServer(Uri uri) {
        try {
            String server_id = uri.getQueryParameter("LocalkitId");
            String authSecret = uri.getQueryParameter("authSecret");
            String ipAddress = uri.getQueryParameter("ipaddr");
            int port = Integer.parseInt(uri.getQueryParameter("port"));

            mServer = new LocalServer(mContext, server_id);
            mServer.setAuthSecret(authSecret);
            mServer.setIpAddress(ipAddress);
            mServer.setPort(port);

        } catch (Exception e) {
        }
    }

    public interface OnLocalLoginListener {
        public void onLogin();
        public void onError(String message);
        public void onConnectionError(LocalServer server);
    }
}
