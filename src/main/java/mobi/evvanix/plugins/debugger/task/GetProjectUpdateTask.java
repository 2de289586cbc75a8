/*
 * Fetches a project's info in the background with the task's arguments and reports to the listener
 * on the main thread. A null response becomes a 403 error carrying the connection-refused text. A
 * response with a result object becomes onUpdate with its projectId and updatedAt, and one without
 * such an object becomes an error built from the whole response. Every callback is skipped when
 * the listener is null.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.listener.OnProjectUpdateListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProjectUpdateTask extends AsyncTask<String, String, String> {

    private Context mContext;
    private CloudWebService mCloudWebService;
    private OnProjectUpdateListener mServiceListener;
    private JSONObject mObjResponse;
    private ProgressDialog progressDialog;

    public GetProjectUpdateTask(Context aContext, OnProjectUpdateListener listener) {
        mContext = aContext;
        mCloudWebService = CloudWebService.getInstance(aContext);
        mServiceListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created before the request and dismissed in onPostExecute.
        progressDialog = new ProgressDialog(mContext);
    }

    @Override
    protected String doInBackground(String... params) {
        mObjResponse = mCloudWebService.getProjectInfo(params);
        return null;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (mObjResponse == null) {
            if (mServiceListener != null) {
                try {
                    if (mObjResponse != null) {
                        mServiceListener.onError(new APIError(mObjResponse.getJSONObject("result")));
                    } else {
                        mServiceListener.onError(
                                new APIError(403, mContext.getResources().getString(R.string.monacad_no_connection_refused)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                JSONObject results = mObjResponse.getJSONObject("result");
                // optString and optInt fall back to an empty string and 0 when the keys are
                // missing, so onUpdate can receive those defaults.
                String projectId = results.optString("projectId");
                int updatedAt = results.optInt("updatedAt");
                if (mServiceListener != null) {
                    mServiceListener.onUpdate(projectId, updatedAt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (mServiceListener != null) {
                    // Only a missing or non-object result reaches this point, and the error is
                    // built from the full response.
                    mServiceListener.onError(new APIError(mObjResponse));
                }
            }
        }
    }

}
