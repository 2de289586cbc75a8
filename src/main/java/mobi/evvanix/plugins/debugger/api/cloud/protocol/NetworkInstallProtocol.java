/*
 * Fetches the latest build record for a project in the background, checks it names an Android
 * debug package, and offers the listener an on-demand APK download. doInBackground stores the web
 * service reply in mObjResponse. onPostExecute, on the UI thread, hands it to execute(JSONObject),
 * which reports an error or calls onFetch with the package name, build time and a
 * NetworkInstallInterface. Calling download() starts a DownloadTask only when external storage is
 * mounted. The task reads the whole APK with the session cookie, caches it, and reports the cached
 * location or an error to the same listener.
 */
package mobi.evvanix.plugins.debugger.api.cloud.protocol;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudErrorCode;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import mobi.evvanix.plugins.debugger.listener.OnNetworkInstallListener;
import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.util.APIUtil;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInstallProtocol extends AsyncTask<String, String, String>{
	private OnNetworkInstallListener 	mListener;
	private Context 					mContext;
	/**
	 * Set by execute(JSONObject) from the 'debug' field just before onFetch, and read by
	 * DownloadTask, so a download only has a URL after a successful fetch.
	 */
	private String 						mApkUrl;
	private CloudWebService				mCloudWebService;
	private JSONObject mObjResponse;

	public static interface NetworkInstallInterface {
		public void download();
	}

	/**
	 * projectId is not kept; which project is queried depends on the parameters later passed to
	 * execute(String...).
	 */
	public NetworkInstallProtocol(
			Context context, String projectId, OnNetworkInstallListener listener) {
		mListener = listener;
		mContext = context;
		mCloudWebService = CloudWebService.getInstance(context);
	}

	/**
	 * A 'fail' status is reported with an APIError built from the whole reply. A missing 'status'
	 * key throws a JSONException that is only printed, so the listener gets no callback.
	 */
	public synchronized void execute(JSONObject objResponse) {
		try {
			String status = objResponse.getString("status");
			if (status.equals("fail")) {
				mListener.onError(new APIError(objResponse));
			}else{
				try {
					JSONObject debug = objResponse.getJSONObject("result").getJSONObject("android");
					String debugPackageName = debug.getString("debug_package_name");

					// A JSON null comes back from getString as the text 'null', so both forms mean
					// no debug build exists.
					if (debugPackageName == null || debugPackageName.equals("null")){
						mListener.onError(new APIError(CloudErrorCode.NO_BUILD,
								mContext.getString(R.string.monacad_network_install_no_build)));
						return;
					}

					// A missing build time defaults to 0. A non-numeric value, or one past
					// Integer.MAX_VALUE such as a 13-digit number, throws NumberFormatException,
					// reported by the outer handler as an invalid build time.
					int time = Integer.parseInt(debug.optString("debug_built_at", "0"));

					mApkUrl = debug.optString("debug");
					mListener.onFetch(new NetworkInstallInterface() {
						@Override
						public void download() {
							if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
								new DownloadTask().execute();
							}else{
								mListener.onError(new APIError(APIError.CODE_INTERNAL, "no external storage"));
							}
						}
					}, debugPackageName, time);
				} catch (JSONException e) {
					// Missing 'result', 'android' or 'debug_package_name' keys end up here and are
					// reported as not built.
					e.printStackTrace();
					mListener.onError(new APIError(APIError.CODE_INTERNAL, "Not builded yet."));
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			mListener.onError(new APIError(APIError.CODE_INTERNAL, "invalid build time."));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		mObjResponse = mCloudWebService.getLastBuild(params);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		System.out.println("   ###  "+ mObjResponse);
		// A null reply means the request produced nothing and is reported as a connection failure.
		if (mObjResponse!=null) {
			execute(mObjResponse);
		} else {
			mListener.onError(new APIError(APIError.CODE_INTERNAL, "failed to connect server."));
		}
	}

	/**
	 * Every failure path sets mError; otherwise mApkPlace holds the cache location, and
	 * onPostExecute chooses the callback from mError alone.
	 */
	class DownloadTask extends MyAsyncTask<Void, Void, Void>{
		private String mApkPlace;
		private APIError mError;
		/*
		 * download apk completely, then cache it.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			URL apkUrl;
			HttpURLConnection urlConn = null;
			try{
				apkUrl = new URL(mApkUrl);
				urlConn = (HttpURLConnection) apkUrl.openConnection();
				// Only the connect timeout is set; reads use the connection's default.
				urlConn.setConnectTimeout(25000);
				// Sends the last login session as the Cookie header.
				urlConn.addRequestProperty("Cookie", LoginHistoryManager.getLastLoginSession(mContext));
			}catch(Exception e){
				e.printStackTrace();
				mError = new APIError(APIError.CODE_INTERNAL, "invalid apk url.");
				return null;
			}

			int statusCode;
			try {
				urlConn.connect();
				statusCode = urlConn.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
				mError = new APIError(APIError.CODE_INTERNAL, "failed to connect server.");
				return null;
			}


			// Any 2xx code counts as success: 200/100 and 206/100 both give 2, while 304 gives 3.
			if (statusCode / 100 == 2) { 
				InputStream apk;
				try {
					apk = urlConn.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
					mError = new APIError(APIError.CODE_INTERNAL, "IOException:failed to download file.");
					return null;
				}

				byte[] apkByte;
				try {
					// The whole APK is held in memory before caching, so OutOfMemoryError is
					// caught separately below.
					apkByte = readAll(apk);
					CacheFileManager cache = CacheFileManager.getInstance(mContext);
					mApkPlace = cache.storeApkTemporary(apkByte);
				} catch (Exception e) {
					e.printStackTrace();
					mError = new APIError(APIError.CODE_INTERNAL, "failed to cache apk.");
					return null;
				}catch(OutOfMemoryError e){
					mError = new APIError(APIError.CODE_INTERNAL, "Out Of Memory Error");
				} finally {
					// Disconnects after the success path and after each error caught in this
					// block.
					urlConn.disconnect();
				}
			} else {
				// For a non-2xx code the error body, if any, is only logged. The listener gets the
				// raw status code with a generic message.
				InputStream is = urlConn.getErrorStream();
				if (is != null) {
					// Get ErrorStream.
					try {
						String strErrMsg = APIUtil.inputStreamToString(is);
						DebuggerLog.d(strErrMsg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				urlConn.disconnect();

				mError = new APIError(statusCode, "bad server response");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void ok) {
			// checking error exists or not.
			if (mError != null) {
				mListener.onError(mError);
				return ;
			}else{
				mListener.onDownloaded(mApkPlace);
			}

		} // End : onPostExecute

		/**
		 * Copies in 1024-byte chunks until read returns -1; a zero-length read writes nothing and
		 * loops. The stream is not closed here.
		 */
		public byte[] readAll(InputStream input) throws IOException {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = input.read(buffer)) >= 0) {
				output.write(buffer, 0, len);
			}
			return output.toByteArray();
		}
	}
}
