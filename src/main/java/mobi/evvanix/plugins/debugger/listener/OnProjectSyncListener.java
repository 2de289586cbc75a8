package mobi.evvanix.plugins.debugger.listener;

import mobi.evvanix.plugins.debugger.api.APIError;

/**
 * Callbacks for a project sync. needSyncCnt is the number of files to sync, and onProgress carries
 * a running count of finished files.
 */
public interface OnProjectSyncListener {
	/**
	 * Start sync
	 * @param needSyncCnt
	 */
	public void onStartSync (int needSyncCnt);

	/**
	 * Finish sync
	 */
	public void onFinishSync ();

	/**
	 * Progress
	 * @param finishedCnt
	 */
	public void onProgress (int finishedCnt);

	/**
	 * Error
	 * @param error
	 */
	public void onError (APIError error);
}
