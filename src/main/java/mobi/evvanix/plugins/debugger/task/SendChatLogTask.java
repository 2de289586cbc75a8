/*
 * Sends a chat log through the cloud service off the UI thread and reports the outcome to a
 * listener. doInBackground keeps the JSON reply in mResponse instead of returning it.
 * onPostExecute calls onReceiveResponse only when a reply exists and its status is "ok" in any
 * letter case. It calls onReceiveError for a null reply, any other status or a missing status
 * field.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;
import android.os.AsyncTask;

import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class SendChatLogTask extends
		AsyncTask<String, String, String> {

	private SendChatLogServiceListener mServiceListener;
	private CloudWebService mCloudWebService;
	private JSONObject mResponse;

	public SendChatLogTask(Context context,
			SendChatLogServiceListener serviceListener) {
		mCloudWebService = CloudWebService.getInstance(context);
		mServiceListener = serviceListener;
	}

	@Override
	protected String doInBackground(String... params) {
		mResponse = mCloudWebService.sendChatLog(params);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mResponse == null) {
			mServiceListener.onReceiveError();
		} else {

			try {
				if (mResponse.getString("status").equalsIgnoreCase("ok")) {
					mServiceListener.onReceiveResponse(mResponse);
				} else {
					mServiceListener.onReceiveError();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mServiceListener.onReceiveError();
			}
		}
	}

	public interface SendChatLogServiceListener {
		void onReceiveResponse(JSONObject response);

		void onReceiveError();
	}
}
