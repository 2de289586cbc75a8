/*
 * Pairs the device with a local server in two steps. It first asks the cloud service for a pairing
 * key and request token, using the last login API token. It then sends that request token and the
 * client id hash to the server's pairing URI. Only when both replies report status OK and a key is
 * set does it store the key on the server object and register the server through
 * LocalServerManager. Any failure, including a thrown exception, ends in false, and onPostExecute
 * then reopens the found-server dialog in retry mode.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.dialog.LocalServerFoundDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PairingTask extends AsyncTask<String, String, Boolean> {

	private Context mContext;
	private FragmentManager mFragmentManager;
	private ProgressDialogFragment mDialog;
	private LocalServer mServer;
	private DefaultHttpClient mHttpClient;
	private CloudWebService mCloudWebService;
	private String mPairingKey;
	private String mRequestToken;
	private JSONObject mResponse;

	public PairingTask(Context context, FragmentManager fragmentManager,
			LocalServer server) {
		mContext = context;
		mFragmentManager = fragmentManager;
		mServer = server;
		mHttpClient = new DefaultHttpClient();
		mCloudWebService = CloudWebService.getInstance(mContext);
	}

	@Override
	protected void onPreExecute() {

		String serverInfo = mServer.getName() + " (" + mServer.getIpAddress()
				+ ":" + mServer.getPort() + ")";
		mDialog = new ProgressDialogFragment();
		mDialog.setCancelable(false);
		mDialog.setMessage(mContext
				.getString(R.string.str_monacad_local_server_pairing_to)
				+ "\n" + serverInfo);
		mDialog.show(mFragmentManager);

	}

	@Override
	protected Boolean doInBackground(String... params) {
		String token = LoginHistoryManager
				.getLastLoginApiToken(mContext);
		try {
			// getCredentials must run first because it fills mPairingKey and mRequestToken, which
			// pairWithLocalkit and the steps below read.
			if (!getCredentials(token)) {
				return false;
			}
			if (!pairWithLocalkit()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (mPairingKey == null) {
			return false;
		}




		mServer.setPairingKey(mPairingKey);
		LocalServerManager manager = LocalServerManager
				.getInstance(mContext);
		manager.pair(mServer);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();

		if (!result) {
			LocalServerFoundDialogFragment dialog = new LocalServerFoundDialogFragment();
			dialog.setLocalServer(mServer);
			dialog.setIsRetry(true);
			dialog.show(mFragmentManager);

		}
	}

	/**
	 * The token array goes to generatePairingKey as is. A missing status, result or key field
	 * raises JSONException and yields false. Status is compared ignoring case, so "ok" also
	 * passes.
	 */
	private Boolean getCredentials(String... token) {
		mResponse = mCloudWebService.generatePairingKey(token);
		if (mResponse == null) {
			return false;
		}
		try {
			String status = mResponse.getString("status");
			if (!status.equalsIgnoreCase("OK")) {
				return false;
			}

			JSONObject result = mResponse.getJSONObject("result");
			mPairingKey = result.getString("pairingKey");
			mRequestToken = result.getString("requestToken");
		} catch (JSONException e) {
			return false;
		}

		return true;
	}

	private Boolean pairWithLocalkit() throws NoSuchAlgorithmException,
			URISyntaxException, IllegalStateException, IOException,
			JSONException {
		// Forms "?requestToken=<token>&clientIdHash=<hash>" and appends it straight to the pairing
		// URI, so that URI must carry no query of its own and both values must already be
		// URL-safe.
		String pathWithQuery = "?requestToken=" + mRequestToken
				+ "&clientIdHash="
				+ DebuggerConfig.getClientIdHash(mContext);

		HttpGet httpGet = new HttpGet(mServer.getPairingURI() + pathWithQuery);
		HttpResponse response = mHttpClient.execute(httpGet);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));
		String line = "";
		String json = "";
		// Only the last line read is kept, so the reply's JSON must sit on its final line. An
		// empty body makes the JSONObject constructor throw, and doInBackground then returns
		// false.
		while ((line = reader.readLine()) != null) {
			json = line;
		}

		JSONObject jsonObject = new JSONObject(json);

		String status = jsonObject.getString("status");
		if (!status.equalsIgnoreCase("OK")) {
			return false;
		}

		return true;
	}

}
