/*
 * Runs a cloud login. The static builders make the login.request JSON for email/password or token
 * login, and the background step authenticates with the task's execute arguments. The main-thread
 * completion dismisses the dialog and calls onReceiveResponse only when the reply's status is ok.
 * A null reply, a missing status or any other status all go to onReceiveError, which can therefore
 * receive null.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.manager.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, String, String> {

    private Context mContext;
    private CloudWebService mCloudWebService;
    private LoginServiceListener mServiceListener;
    private JSONObject mLoginRequest;
    private JSONObject mAuthenticationResultModel;
    public static final String LOGIN_ALERT = "cloud.login.error.alert";
    public static final String LOGIN_CONFIRM = "cloud.login.error.confirm";
    private ProgressDialog progressDialog;

    /**
     * Sets only the context; the web service and listener stay null, so executing needs the
     * two-argument constructor.
     */
    public LoginTask(Context aContext) {
        mContext = aContext;
    }

    public LoginTask(Context aContext, LoginServiceListener listener) {
        mContext = aContext;
        mCloudWebService = CloudWebService.getInstance(aContext);
        mServiceListener = listener;
    }

    /**
     * Stores the built JSON for getLoginRequest; the stored value is null if building failed.
     */
    public void setLoginRequest(String email, String password) {
        mLoginRequest = buildLoginRequestJson(email, password, mContext);
    }

    public void setLoginRequest(String token) {
        mLoginRequest = buildLoginRequestJson(token, mContext);
    }

    public JSONObject getLoginRequest() {
        return mLoginRequest;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(mContext);
    }

    @Override
    protected String doInBackground(String... params) {
        mAuthenticationResultModel = mCloudWebService.authenticate(params, mContext);
        return null;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        try {
            // A null reply short-circuits before getString; otherwise getString throws when status
            // is absent, and the catch below handles that case.
            if (mAuthenticationResultModel == null || !mAuthenticationResultModel.getString("status").equals("ok")) {
                mServiceListener.onReceiveError(mAuthenticationResultModel);
            } else {
                mServiceListener.onReceiveResponse(mAuthenticationResultModel);
            }
        } catch (JSONException e) {
            mServiceListener.onReceiveError(mAuthenticationResultModel);
        }
    }

    /**
     * Builds {"method":"login.request","data":…,"type":"email"}, where data is the email and
     * password object passed through LoginManager.getLoginRequestData. Any JSONException yields
     * null instead of a partial object.
     */
    public static JSONObject buildLoginRequestJson(String email, String password, Context appContext) {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            json.put("method", "login.request");
            data.put("email", email);
            data.put("password", password);

            json.put("data", LoginManager.getLoginRequestData(appContext, data));
            json.put("type", "email");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Same shape as the email builder, with the token as the only data field and type "auto".
     */
    public static JSONObject buildLoginRequestJson(String token, Context appContext) {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            json.put("method", "login.request");
            data.put("token", token);

            json.put("data", LoginManager.getLoginRequestData(appContext, data));
            json.put("type", "auto");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public interface LoginServiceListener {

        public void onReceiveResponse(JSONObject aResponse);

        public void onReceiveError(JSONObject aResponse);

    }
}
