package mobi.evvanix.plugins.debugger.listener;

import mobi.evvanix.plugins.debugger.api.APIError;

/**
 * Reports a project update with the project id and its update time, or reports an error.
 */
public interface OnProjectUpdateListener {
	/**
	 * Update
	 */
	public void onUpdate (String projectId, int updatedAt);

	/**
	 * Error
	 * @param error
	 */
	public void onError(APIError error);
}
