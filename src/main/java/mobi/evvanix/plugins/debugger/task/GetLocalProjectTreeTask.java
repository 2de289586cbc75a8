/*
 * Syncs one local-server project to device storage. The background step fetches the file tree. On
 * the main thread the tree is parsed and compared against local hashes, and local-only files are
 * deleted. Changed files are then downloaded with up to three tries each, and the project is
 * copied through CordovaFileManager before onFinishSync. The listener hears onStartSync with the
 * file count, onProgress with the number left, and onError on failure. setCancel stops downloads
 * between tries and ends with onFinishSync instead of an error.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.local.LocalWebService;
import mobi.evvanix.plugins.debugger.file.CordovaFileManager;
import mobi.evvanix.plugins.debugger.file.LocalFileManager;
import mobi.evvanix.plugins.debugger.listener.OnProjectSyncListener;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.PathItem;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLocalProjectTreeTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private LocalServer mServer;
	private LocalFileManager mFileManager;
	private LocalWebService mLocalWebService;
	private OnProjectSyncListener mListener;
	private String mProjectId;
	/**
	 * Set by setCancel from another thread and read by the download loop, hence volatile.
	 */
	private volatile boolean mIsCanceled = false;

	private JSONObject mTreeResponse;

	/**
	 * The server and its web service are resolved once here from the project's server id.
	 */
	public GetLocalProjectTreeTask(Context context, LocalProject project,
			OnProjectSyncListener listener) {
		mContext = context;
		mServer = LocalServerManager.getInstance(mContext).get(
				project.getServerId());
		mLocalWebService = LocalWebService.getInstance(mContext, mServer);
		mListener = listener;
		mProjectId = project.getId();
	}

	/**
	 * Starts the sync chain, where each step starts the next from its onPostExecute, giving the
	 * order compare, delete, download, copy. It parses mTreeResponse, which is the same object as
	 * the argument when called from onPostExecute. A response without result.items ends in an
	 * internal error.
	 */
	public synchronized void execute(final JSONObject result) {
		// Created here so the compare, delete, download and copy steps all use this one instance.
		mFileManager = new LocalFileManager(mServer.getId(), mProjectId,
				mContext);

		try {
			JSONObject items_json = mTreeResponse.getJSONObject("result")
					.getJSONObject("items");
			// Expects {"result":{"items":{...}}} and reuses GetProjectTreeTask's parser.
			List<PathItem> serverFiles = GetProjectTreeTask
					.parseFileList(items_json);

			new CompareHashsumTask(serverFiles, mFileManager) {
				@Override
				protected void onPostExecute(final CompareHashResult result) {
					// Local-only files are deleted before any download starts.
					new DeleteFilesTask(mFileManager, new Runnable() {

						@Override
						public void run() {
							final List<PathItem> to_download = result.getToDownload();

							// Nothing changed, so the download is skipped and the copy step runs
							// directly.
							if (to_download.size() == 0) {
								onSuccess();
								return;
							}


							// Directories are created rather than downloaded, so only files count
							// toward progress; e.g. [dir /js, /a.js, /js/b.js] gives 2.
							int count = 0;
							for (PathItem item : to_download) {
								if (!item.isDir())
									++count;
							}
							final int total_file_count = count;
							mListener.onStartSync(total_file_count);

							// Downloads run on a worker thread, and their outcome is handled here
							// on the main thread.
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									return getFiles(to_download, total_file_count);
								}

								@Override
								protected void onPostExecute(Boolean result) {
									// A false result without cancel means a fetch or save failed.
									if (result) {
										onSuccess();
									} else if (mIsCanceled) {
										mListener.onFinishSync();
									} else {
										mListener.onError(new APIError(APIError.CODE_INTERNAL, "Error"));
									}
								}
							}.execute();
						}
					}).execute(result.getToDelete());
				}
			}.execute();
		} catch (JSONException e) {
			mListener.onError(new APIError(APIError.CODE_INTERNAL,
					"invalid response from server"));
			e.printStackTrace();
		}
	}

	/**
	 * Copies the synced project through CordovaFileManager off the main thread, then signals
	 * onFinishSync.
	 */
	private void onSuccess() {
		new MyAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				new CordovaFileManager(mContext).copy(mFileManager);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mListener.onFinishSync();
			}
		}.execute();
	}



	@Override
	protected String doInBackground(String... params) {
		// Only the network call runs here; a null response is handled in onPostExecute.
		mTreeResponse = mLocalWebService.getLocalProjectFileTree(mProjectId);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mTreeResponse == null) {
			mListener.onError(new APIError(APIError.CODE_INTERNAL, "Response is empty."));
		} else if (mTreeResponse.toString().contains("result")) {
			execute(mTreeResponse);
		} else {
			if(mTreeResponse.optString("status").equals("fail") &&
					mTreeResponse.optString("code").equals("401")){
				mListener
				.onError(new APIError(APIError.CODE_HTTP_401, "HTTP 401 Error"));
			}else{
				mListener
				.onError(new APIError(APIError.CODE_INTERNAL, "Error"));
			}
		}
	}

	/**
	 * Takes effect at the next fetch attempt; files already saved stay in place.
	 */
	public void setCancel() {
		mIsCanceled = true;
	}

	/**
	 * Works through the list in order, making directories and downloading files. Returns false on
	 * cancel, after three failed fetches of one file, or on a save error, leaving earlier files in
	 * place. A directory listed before its files is created first.
	 */
	private boolean getFiles(List<PathItem> to_download, int total_file_count) {
		int count = 0;
		for(PathItem item : to_download) {
			String path = item.getPath();
			if (item.isDir()) {
				mFileManager.mkdir(path);
				continue;
			}

			String md5sum = item.getMd5sum();
			byte[] body = null;
			// Up to three tries per file, with the cancel flag checked before each one.
			for (int tries = 0; body == null && tries < 3; ++tries) {
				if (mIsCanceled) {
					Log.d(getClass().getName(),
							"LocalProjectTreeTask is canceled.");
					return false;
				}
				body = mLocalWebService
						.getLocalProjectFileReadByte(mProjectId, path);
			}
			if (body == null) {
				return false;
			}

			// the Android-specific config is stored as config.xml
			if(path.equals("/config.android.xml")) {
				path = "/config.xml";
			}

			try {
				// The file is saved together with the server's hash for it.
				mFileManager.saveBinary(path, md5sum, body, 0, body.length);
			} catch (IOException e) {
				return false;
			}

			++count;
			// Reports the files still left; e.g. with 5 files, it reports 3 after the second.
			mListener.onProgress(total_file_count - count);
		}

		return true;
	}
}
