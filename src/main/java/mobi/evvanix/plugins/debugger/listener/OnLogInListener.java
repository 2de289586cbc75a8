/*
 * Callback contract for a login attempt: onLogin receives the LoginResult on success, and onError
 * receives the APIError on failure.
 */
package mobi.evvanix.plugins.debugger.listener;

import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.model.LoginResult;

public interface OnLogInListener {

	/**
	 * login
	 * @param res
	 */
	public void onLogin (LoginResult res);

	/**
	 * Error
	 * @param error
	 */
	public void onError (APIError error);
}
