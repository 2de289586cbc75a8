/*
 * Carries the outcome of a login, either an APIError or a user with optional alert, confirm and
 * redirect texts. Session, API token and login token are set after construction. hasAlert,
 * hasConfirm and hasRedirect treat null, "" and the literal "null" as absent. hasLoginToken treats
 * only null and "" as absent.
 */
package mobi.evvanix.plugins.debugger.model;

import java.io.Serializable;

import mobi.evvanix.plugins.debugger.api.APIError;

public class LoginResult implements Serializable{
	private static final long serialVersionUID = -4148453510903795277L;

	private User mUser = null;
	private APIError mError;
	private String mSession;
	private String mAlert;
	private String mConfirm;
	private String mRedirect;
	private String mApiToken;
	private String mLoginToken;

	public LoginResult() {
	}

	public LoginResult(APIError error) {
		mError = error;
	}

	/**
	 * Clears the error, so hasError() returns false for a result built this way.
	 */
	public LoginResult(User user, String alert, String confirm, String redirect) {
		this.mUser = user;
		this.mAlert = alert;
		this.mConfirm = confirm;
		this.mRedirect = redirect;
		this.mError = null;
	}
	
	public void setLoginToken(String token){
		mLoginToken = token;
	}
	
	public String getApiToken(){
		return mApiToken;
	}
	
	public String getLoginToken(){
		return mLoginToken;
	}
	
	public boolean hasLoginToken(){
		return mLoginToken != null && !mLoginToken.equals("");
	}
	
	public APIError getError() {
		return mError;
	}

	/**
	 * Only the error field decides this; a user may still be null when it returns false.
	 */
	public boolean hasError() {
		return mError != null;
	}

	public void setSession(String session) {
		mSession = session;
	}
	
	public String getSession() {
		return mSession;
	}
	
	public void setApiToken(String apiToken) {
		mApiToken = apiToken;
	}
	
	/**
	 * For example, has("null") and has("") are false, and has("ok") is true.
	 */
	private boolean has(String str){
		return (str != null && !str.equals("null") && !str.equals(""));
	}

	public boolean hasAlert() {
		return has(mAlert);
	}
	
	public String getAlert() {
		return mAlert;
	}
	
	public boolean hasConfirm() {
		return has(mConfirm);
	}

	public String getConfirm() {
		return mConfirm;
	}
	public boolean hasRedirect() {
		return has(mRedirect);
	}
	
	public String getRedirect() {
		return mRedirect;
	}
	
	public void setUser(User user) {
		mUser = user;
		
	}
	public User getUser() {
		return mUser;
	}
}
