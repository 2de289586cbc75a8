/*
 * Fetches one local server's project list in the background and reports the outcome to the
 * caller's listener on the main thread. A 401 unpairs the server and is still reported as success.
 * Any other error is stored and passed to onError.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;
import android.os.AsyncTask;

import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.manager.LocalProjectManager;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;

public class GetLocalProjectListTask extends AsyncTask<String, String, String> {

	private Context mContext;
	private LocalServer mServer;
	private LocalProjectManager.OnGetLocalProjectListListener mListener;
	private APIError mApiError;

	public GetLocalProjectListTask(Context context, LocalServer server,
			LocalProjectManager.OnGetLocalProjectListListener listener) {
		mContext = context;
		mServer = server;
		mListener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		// onPostExecute reads mApiError as set by this callback, so the outcome reflects only a
		// callback that has run before getProjectList returns.
		LocalProjectManager.getInstance(mContext).getProjectList(mContext,
				mServer, new LocalProjectManager.OnGetLocalProjectListListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(APIError error) {
						// Unpairing takes the place of an error report here.
						if (error.getErrorCode() == APIError.CODE_HTTP_401) {
							LocalServerManager.getInstance(mContext).unpair(
									mServer);
						} else {
							mApiError = error;
						}
					}
				});
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// Null means no error other than a 401 was recorded.
		if (mApiError == null) {
			mListener.onSuccess();
		} else {
			mListener.onError(mApiError);
		}
	}
}
