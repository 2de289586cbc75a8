/*
 * Static read and write access to the last login, stored in the user preferences returned by
 * EspManager.getForUser. saveLastLogin records the user's identity, token, session and cloud SSE
 * URL in one commit, and saveLastLoginTokens records a session and API token under separate keys.
 * Missing values read back as empty strings.
 */
package mobi.evvanix.plugins.debugger.manager;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.evvanix.plugins.debugger.model.User;
import mobi.evvanix.plugins.debugger.storage.EspManager;

/**
 * ログイン履歴を管理、取得、保持する
 */
public class LoginHistoryManager {
	
	private static final String KEY_LAST_LOGIN_ID    = "last_login_id";
	private static final String KEY_LAST_LOGIN_EMAIL = "last_login_email";
	private static final String KEY_LAST_LOGIN_NAME  = "last_login_name";
	private static final String KEY_LAST_LOGIN_TOKEN = "last_login_token";
	
	/**
	 * The trailing underscore makes this a different key from KEY_LAST_LOGIN_SESSION.
	 * getLastLoginSession reads this key, and saveLastLoginTokens writes it.
	 */
	private static final String KEY_LAST_LOGIN_SESSION_ = "last_login_session_"; // 旧Monacaログインセッション
	private static final String KEY_LAST_LOGIN_APITOKEN = "last_login_apitoken"; // クラウドAPI認証TOKEN
	
	/**
	 * Written by saveLastLogin only; no getter in this class reads it.
	 */
	private static final String KEY_LAST_LOGIN_SESSION = "last_login_session"; // 新Monacaログインセッション
	private static final String KEY_CLOUD_SSE_URL = "cloud_sse_url"; // クラウドSSEのURL
	/**
	 * Stored as the token by saveLastLoginByLocalAuth, so hasLastLoginToken returns true after a
	 * local-auth login.
	 */
	public static final String LOCAL_AUTH_LOGIN_TOKEN = "local.auth.login.token";
	
	private static SharedPreferences getPref(Context context) {
		SharedPreferences pref = EspManager.getForUser(context);
		return pref;
	}
	
	public static User getLastLoginUser(Context context) {
		SharedPreferences pref = getPref(context);
		// Never returns null. With nothing saved, id, email and name are all empty strings.
		User lastLoginUser = new User(pref.getString(KEY_LAST_LOGIN_ID, ""));
		lastLoginUser.setEmail(pref.getString(KEY_LAST_LOGIN_EMAIL, ""));
		lastLoginUser.setName(pref.getString(KEY_LAST_LOGIN_NAME, ""));
		return lastLoginUser;
	}
	
	public static String getLastLoginToken(Context context) {
		SharedPreferences pref = getPref(context);
		return pref.getString(KEY_LAST_LOGIN_TOKEN, "");
	}

	public static String getLastLoginSession(Context context) {
		SharedPreferences pref = getPref(context);
		return pref.getString(KEY_LAST_LOGIN_SESSION_, "");
	}
	
	public static String getLastLoginApiToken(Context context) {
		SharedPreferences pref = getPref(context);
		return pref.getString(KEY_LAST_LOGIN_APITOKEN, "");
	}

	public static String getCloudSseUrl(Context context) {
		SharedPreferences pref = getPref(context);
		return pref.getString(KEY_CLOUD_SSE_URL, "");
	}
	
	/**
	 * True for any non-empty token, including the local-auth placeholder.
	 */
	public static boolean hasLastLoginToken(Context context) {
		return !getLastLoginToken(context).equals("");
	}
	
	public static void saveLastLogin(Context context, User lastLoginUser, String token,
			String session,  String cloudSseUrl) {
		SharedPreferences pref = getPref(context);
		SharedPreferences.Editor edit = pref.edit();
		
		edit.putString(KEY_LAST_LOGIN_ID, lastLoginUser.getId());
		edit.putString(KEY_LAST_LOGIN_EMAIL, lastLoginUser.getEmail());
		edit.putString(KEY_LAST_LOGIN_NAME, lastLoginUser.getName());
		edit.putString(KEY_LAST_LOGIN_TOKEN, token);
		edit.putString(KEY_LAST_LOGIN_SESSION, session);
		edit.putString(KEY_CLOUD_SSE_URL, cloudSseUrl);
		
		edit.commit();
	}
	
	public static void saveLastLoginByLocalAuth(Context context, User lastLoginUser) {
		// Two separate commits: the identity with the placeholder token first, then empty session
		// and API tokens.
		saveLastLogin(context, lastLoginUser, LOCAL_AUTH_LOGIN_TOKEN, "", "");
		saveLastLoginTokens(context, "", "");
	}
	
	public static void saveLastLoginTokens(Context context, String session, String apiToken) {
		SharedPreferences pref = getPref(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(KEY_LAST_LOGIN_SESSION_, session);
		edit.putString(KEY_LAST_LOGIN_APITOKEN,apiToken);
		edit.commit();
	}
	
	public static void clearLastLogin(Context context) {
		SharedPreferences pref = getPref(context);
		SharedPreferences.Editor edit = pref.edit();
		// Removes every key in the user preferences file, not only the keys defined here.
		edit.clear();
		edit.commit();
	}
	
}
