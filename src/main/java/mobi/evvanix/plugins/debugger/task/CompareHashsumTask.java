/*
 * Compares a server file list with the local files of a HashedFileManager by path and MD5, in the
 * background. A server file is kept for download unless a local file at the same path has an equal
 * hash. A local file is marked for deletion only when no server file has its path. The result also
 * maps each file still to download to its server hash.
 */
package mobi.evvanix.plugins.debugger.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evvanix.plugins.debugger.file.HashedFileManager;
import mobi.evvanix.plugins.debugger.model.PathItem;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;

public class CompareHashsumTask extends MyAsyncTask<Void, Void, CompareHashsumTask.CompareHashResult> {

	private final HashedFileManager mManager;
	private final List<PathItem> mServerFiles;

	public CompareHashsumTask(List<PathItem> serverFiles, HashedFileManager manager) {
		mServerFiles = serverFiles;
		mManager = manager;
	}
	@Override
	protected CompareHashResult doInBackground(Void... params) {
		List<PathItem> local_file_list = mManager.getLocalFileList();

		Map<String, String> local_hashsum = new HashMap<String, String>();
		for(PathItem item : local_file_list) {
			local_hashsum.put(item.getPath(), item.getMd5sum());
		}

		// Starts with every server file and removes those already up to date.
		List<PathItem> to_download = new ArrayList<PathItem>(mServerFiles);

		// key is file path and value is PathItem object.
		Map<String, PathItem> to_delete_map = new HashMap<String, PathItem>();
		for(PathItem item : local_file_list) {
			to_delete_map.put(item.getPath(), item);
		}

		// Example: server {a:1, b:2} and local {a:1, b:9, c:3} give download [b] and delete [c].
		// Here b stays because its hash differs, and c goes because the server lacks it.
		for(PathItem item : mServerFiles) {
			if(local_hashsum.containsKey(item.getPath())) {
				if(local_hashsum.get(item.getPath()).equals(item.getMd5sum())) {
					// List.remove(Object) drops the first element equal to item.
					to_download.remove(item);
				}

				// A path present on both sides is never deleted, even when its hash differs; it
				// stays in the download list instead.
				to_delete_map.remove(item.getPath());
			}
		}

		List<PathItem> to_delete = new ArrayList<PathItem>(to_delete_map.values());

		return new CompareHashResult(to_download, to_delete);
	}

	/**
	 * Non-static inner class, so each instance is tied to the task that created it.
	 */
	public class CompareHashResult {
		private final List<PathItem> mToDelete;
		private final List<PathItem> mToDownload;
		private final Map<String, String> mHashMap;

		public CompareHashResult(List<PathItem> to_download, List<PathItem> to_delete) {
			mToDelete = to_delete;
			mToDownload = to_download;

			mHashMap = new HashMap<String, String>();
			for(PathItem item: mToDownload) {
				mHashMap.put(item.getPath(), item.getMd5sum());
			}
		}

		public List<PathItem> getToDelete() {
			return mToDelete;
		}

		/**
		 * Returns the server hash for a path due for download, or an empty string when the path is
		 * not in that list.
		 */
		public String getHashSum(String path) {
			String ret = "";
			if(mHashMap.containsKey(path)) {
				ret = mHashMap.get(path);
			}

			return ret;
		}

		public List<PathItem> getToDownload() {
			return mToDownload;
		}
	}
}
