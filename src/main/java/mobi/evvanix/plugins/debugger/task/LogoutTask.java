/*
 * Logs the user out by wiping local state and then notifying the cloud service. onPreExecute shows
 * a non-cancelable progress dialog. doInBackground clears the server and project managers, ESP
 * storage, web storage and base files, then starts the server logout on its own thread.
 * onPostExecute dismisses the dialog. The returned Boolean is always false and onPostExecute
 * ignores it.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebStorage;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;
import mobi.evvanix.plugins.debugger.file.BaseFileManager;
import mobi.evvanix.plugins.debugger.manager.CloudProjectManager;
import mobi.evvanix.plugins.debugger.manager.CloudServerManager;
import mobi.evvanix.plugins.debugger.manager.LocalProjectManager;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.storage.EspManager;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

	private CloudWebService mCloudWebService;
	private String mApiToken;
	private Context mContext;
	private FragmentManager mFragmentManager;
	private ProgressDialogFragment mDialog;

	public LogoutTask(Context context, FragmentManager fragmentManager) {
		mContext = context;
		mFragmentManager = fragmentManager;
		mCloudWebService = CloudWebService.getInstance(context);
		// The token is read at construction, so the later logout request uses the value that was
		// stored before clearData runs in doInBackground.
		mApiToken = LoginHistoryManager.getLastLoginApiToken(mContext);

	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialogFragment();
		mDialog.setCancelable(false);
		mDialog.setMessage(mContext.getString(R.string.monacad_logging_out));
		mDialog.show(mFragmentManager);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {

		clearData();

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				mCloudWebService.logout(mApiToken);
			}
		};

		// The server call runs on a plain thread rather than inside this task, so the dialog
		// closes as soon as local data is cleared, whatever the network delay or outcome.
		Thread thread = new Thread(runnable);
		// Do not wait until finishing this thread.
		thread.start();

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();
	}

	private void clearData() {
		CloudServerManager.getInstance(mContext).clear();
		CloudProjectManager.getInstance(mContext).clear();
		LocalServerManager.getInstance(mContext).clear();
		LocalProjectManager.getInstance(mContext).clear();
		EspManager.clearForLogout(mContext);
		WebStorage.getInstance().deleteAllData();
		BaseFileManager baseFileManager = new BaseFileManager(mContext);
		baseFileManager.clean();
	}
}
