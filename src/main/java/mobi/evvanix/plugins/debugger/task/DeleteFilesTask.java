/*
 * Deletes, in the background, each path in the given lists through a BaseFileManager, then runs
 * the callback on the main thread once all deletions are done. Empty lists lead straight to the
 * callback.
 */
package mobi.evvanix.plugins.debugger.task;

import java.util.List;

import mobi.evvanix.plugins.debugger.file.BaseFileManager;
import mobi.evvanix.plugins.debugger.model.PathItem;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;

public class DeleteFilesTask extends MyAsyncTask<List<PathItem>, Void, Void> {
	private BaseFileManager mManager;
	private Runnable mCallback;

	public DeleteFilesTask(BaseFileManager manager, Runnable callback) {
		mManager = manager;
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(List<PathItem>... params) {
		for(List<PathItem> list : params) {
			for(PathItem item : list) {
				mManager.deleteFile(item.getPath());
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs after every list has been handled; the callback must not be null.
		mCallback.run();
	}
}
