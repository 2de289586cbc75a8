/*
 * Makes the HTTP calls to a paired local server: authenticating, listing projects, reading a
 * project's file tree, reading single files and starting the debug inspector. getInstance returns
 * one shared object but replaces its context, server and WebService on every call. Each method
 * therefore talks to the server passed most recently. Endpoint paths come from string resources
 * appended to the server URI, with ':project_id' filled in where needed. The JSON methods return
 * null on failure instead of throwing, and setLoginData stores the user from a localAuthenticate
 * reply.
 */
package mobi.evvanix.plugins.debugger.api.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.WebService;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.manager.LoginManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.User;
import mobi.evvanix.plugins.debugger.util.Util;
import mobi.evvanix.plugins.debugger.util.ValidationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalWebService {
	private static LocalWebService sInstance;
	private WebService mWebService;
	private Context mContext;
	private LocalServer mServer;

	private LocalWebService() {
	}

	/**
	 * Not synchronized; callers passing different servers share whichever server was set last.
	 */
	public static LocalWebService getInstance(Context context, LocalServer server) {
		if (sInstance == null) {
			sInstance = new LocalWebService();
		}
		sInstance.mContext = context;
		sInstance.mServer = server;
		sInstance.mWebService = new WebService(context);

		return sInstance;
	}

	public JSONObject localAuthenticate() {
		try {
			String url = String.format(mServer.getURI() + mContext.getString(R.string.monacad_local_api_local_auth));
			JSONObject json = LoginManager.getLoginRequestData(mContext, new JSONObject());
			String param = Util.jsonToRequestParameter(json);
			// A null reply from the web service is returned as null.
			String response = mWebService.webPostForLocalLogin(url, mServer, param.getBytes("UTF-8"));
			if (response == null) {
				return null;
			}
			// The reply is first parsed as plain JSON. If that fails, it is decrypted with the
			// auth secret and parsed again. A failure there reaches the outer catch and returns
			// null.
			try {
				return new JSONObject(response);
			} catch (Exception e) {
				byte[] decrypted = mServer.decryptByAuthSecret(response);
				return new JSONObject(new String(decrypted));
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Expects the localAuthenticate reply shape with a 'result' object; without it the
	 * JSONException is printed and nothing is stored.
	 */
	public void setLoginData(JSONObject obj) {
		try {
			JSONObject result = obj.getJSONObject("result");
			User user = new User(result.optString("userId"));
			user.setEmail(result.optString("email"));
			user.setName(getUserName(result));
			// Store login name in preference
			SharedPreferences pref			= mContext.getSharedPreferences("login.name", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor	= pref.edit();
			// The email, not the display name, is what is kept under 'login.name'.
			editor.putString("login.name", user.getEmail());
			editor.commit();
			LoginHistoryManager.saveLastLoginByLocalAuth(mContext, user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers 'userName' over 'username'. optString with a null fallback gives null only for a
	 * missing key, so the second key is tried just when the first is absent. With neither present
	 * the name is "".
	 */
	private String getUserName(JSONObject obj) {
		if (obj.optString("userName", null) != null) {
			return obj.optString("userName");
		} else if (obj.optString("username", null) != null) {
			return obj.optString("username");
		}
		return "";
	}

	/**
	 * @description : API interface getProjectList  for Evvanix local server.
	 */
	public JSONObject getLocalProjectList() {
		// Generate URL
		String url = null;
		try {
			url = String.format(mServer.getURI() + mContext.getString(R.string.monacad_local_api_project_list));
		} catch (Resources.NotFoundException e) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		}

		// A missing body gives null. A body that ValidationUtil does not accept as an API
		// response, or that fails to parse, also ends in null.
		byte[] byteResponse = mWebService.webPostLocal(url, mServer);
		if (byteResponse==null) {
			return null;
		}
		String response;
		try {
			response = new String(byteResponse, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		if (ValidationUtil.isAPIResponse(response)) {
			try {
				JSONObject jsonResult = new JSONObject(response);
				return jsonResult;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public JSONObject getLocalProjectFileTree(String projectId) {
		String url = null;
		try {
			// Replaces every ':project_id' in the resource path with the given id.
			url = String.format(mServer.getURI() + mContext.getString(R.string.monacad_local_api_project_file_tree)).replace(":project_id", projectId);
		} catch (Resources.NotFoundException e) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		}
		byte[] byteResponse = mWebService.webPostLocal(url, mServer);
		if (byteResponse == null) {
			return null;
		}
		String response;
		try {
			response = new String(byteResponse, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		if (ValidationUtil.isAPIResponse(response)) {
			try {
				JSONObject jsonResult = new JSONObject(response);
				return jsonResult;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * @param projectId : project_id getting from getProjectList()
	 * @param path : relative path from result tag of  getProjectFileTree()
	 * @return  file content from server.
	 */
	public byte[] getLocalProjectFileReadByte(String projectId, String path){
		String url = null;
		try {
			url = String.format(mServer.getURI() + mContext.getString(R.string.monacad_local_api_project_file_read)).replace(":project_id", projectId);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		// The file path is sent in a JSON body of the form {"path": ...}, not in the URL.
		JSONObject json = new JSONObject();
		try {
			json.put("path", path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If encoding fails, request stays null and the post is still made with it.
		byte[] request = null;
		try {
			request = json.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Raw bytes are returned as received with no API-response check; null means the web
		// service returned no body.
		byte[] file = mWebService.webPostLocal(url, mServer, request);
		return file;
	}

	public boolean canStartDebugInspector(String pipe, String firstWebPagePath) {
		String url = null;
		try {
			// All three query values are URL-encoded, and the device is identified by
			// Build.SERIAL.
			url = mServer.getInspectorURI() + "?abstractSocketAddress=" + URLEncoder.encode(pipe, "UTF-8") + "&deviceId=" + URLEncoder.encode(Build.SERIAL, "UTF-8") + "&fileUrl=" + URLEncoder.encode(firstWebPagePath, "UTF-8");
		} catch(URISyntaxException | UnsupportedEncodingException e) {
			return false;
		}
		// Only HTTP 200 counts; any other status, other 2xx codes included, gives false.
		if (mWebService.postToLocal(url, mServer, null).getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
			return true;
		}
		return false;
	}

}
