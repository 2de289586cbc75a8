/*
 * Wraps the cloud debugger's HTTP API around one shared instance. The public helpers (login,
 * project update, icons, network install, log and screenshot upload) put their arguments into
 * parameter arrays or JSON and hand them to task classes. The request methods join the base host,
 * a string resource and path segments into a URL, post it through WebService with the last-login
 * session, and parse the reply. The token and session come from LoginHistoryManager, which
 * setLoginData fills after a successful login, so the token-based calls depend on a finished
 * login. The JSON-returning request methods give null when the reply fails
 * ValidationUtil.isAPIResponse or cannot be parsed.
 */
package mobi.evvanix.plugins.debugger.api.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.net.HttpURLConnection;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.WebService;
import mobi.evvanix.plugins.debugger.api.cloud.protocol.NetworkInstallProtocol;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import mobi.evvanix.plugins.debugger.listener.OnLogInListener;
import mobi.evvanix.plugins.debugger.listener.OnNetworkInstallListener;
import mobi.evvanix.plugins.debugger.listener.OnProjectUpdateListener;
import mobi.evvanix.plugins.debugger.log.CloudLog;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.model.LoginResult;
import mobi.evvanix.plugins.debugger.model.User;
import mobi.evvanix.plugins.debugger.task.GetProjectIcons;
import mobi.evvanix.plugins.debugger.task.GetProjectUpdateTask;
import mobi.evvanix.plugins.debugger.task.LoginTask;
import mobi.evvanix.plugins.debugger.task.SendChatLogTask;
import mobi.evvanix.plugins.debugger.task.SendDebugLogTask;
import mobi.evvanix.plugins.debugger.util.DateUtil;
import mobi.evvanix.plugins.debugger.util.UrlUtil;
import mobi.evvanix.plugins.debugger.util.ValidationUtil;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves every caller; its context and WebService belong to whoever called getInstance
 * last.
 */
public class CloudWebService {

	/**
	 * Created lazily on the first getInstance call and then reused for the whole process.
	 */
	public static CloudWebService sInstance = null;
	private Context mContext;
	private WebService mWebService;
	/**
	 * Static monitor that the outer login thread holds until its latch is released, so a second
	 * login blocks until the first login's callback has run.
	 */
	private static Object lock = new Object(); 
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the singleton, and
	 * every login request is posted to that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Selectors for loginImpl: BY_EMAIL builds the request from the given credentials, BY_TOKEN
	 * from the saved last-login token.
	 */
	private static final int BY_EMAIL=1;
	private static final int BY_TOKEN=2;

	private CloudWebService(){}

	/**
	 * Every call replaces the context and builds a fresh WebService, even when the instance
	 * already exists, so later requests and pending callbacks that read mContext use the latest
	 * caller's context.
	 */
	public static CloudWebService getInstance(Context context){
		if (sInstance == null){
			sInstance = new CloudWebService();
		}

		sInstance.mContext = context;
		sInstance.mWebService = new WebService(context);

		return sInstance;

	}

	private String getHost(){
		return mWebService.getBaseUrl();
	}

	public void login(final String email, final String password, final OnLogInListener listener) {
		loginImpl(BY_EMAIL,email,password,listener);
	}

	public void loginByToken(final OnLogInListener listener) {
		loginImpl(BY_TOKEN,null,null,listener);
	}

	/**
	 * Uses two threads. The outer thread takes the lock and waits on the latch, and the inner
	 * thread posts the request to the handler. For two back-to-back logins, the second outer
	 * thread stays blocked on the lock until the first login's callback calls countDown.
	 */
	private void loginImpl(final int type, final String email, final String password, final OnLogInListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Only one login at a time; wait until the current one has finished
				synchronized (lock) {
					// A count of one means a single countDown from either callback in doLogin
					// releases the waiting thread.
					final CountDownLatch latch = new CountDownLatch(1);

					new Thread(new Runnable() {						
						@Override
						public void run() {
							// Building the request JSON and starting LoginTask both happen on the
							// handler's Looper thread, not on these worker threads.
							handler.post(new Runnable() {

								@Override
								public void run() {
									JSONObject requestJson = null;
									if( type == BY_EMAIL ){
										requestJson = LoginTask.buildLoginRequestJson(email, password, mContext);
									}else if( type == BY_TOKEN ){
										// The token path sends only the token saved by the
										// previous setLoginData; the email and password arguments
										// are null here.
										requestJson = LoginTask.buildLoginRequestJson(LoginHistoryManager.getLastLoginToken(mContext), mContext);
									}
									// The request JSON is null when type is neither BY_EMAIL nor
									// BY_TOKEN. doLogin then throws on requestJson.toString() and the
									// latch is never released.
									doLogin(latch, requestJson ,listener);				
								}
							});						
						}
					}).start();

					try {
						// Waiting here is what keeps the lock held for the whole request, which is
						// how logins stay one at a time.
						latch.await();
					} catch (InterruptedException e) {

					}
				}
			}
		}).start();
	}

	/**
	 * Builds the callbacks that report the outcome to the listener and release the latch, then
	 * starts LoginTask with the serialized request.
	 */
	private void doLogin(final CountDownLatch latch, JSONObject requestJson ,final OnLogInListener listener) {
		LoginTask.LoginServiceListener serviceListener = new LoginTask.LoginServiceListener() {		

			@Override
			public void onReceiveResponse(JSONObject object) {
				// onLogin gets null rather than a result; it runs after setLoginData, so a listener
				// that reads LoginHistoryManager sees this login.
				if (object != null){
					setLoginData(object);
				}

				if(listener != null) {
					listener.onLogin(null);
				}

				// The latch is released after the listener runs, so a queued login starts only
				// once this listener has returned.
				latch.countDown();
			}

			@Override
			public void onReceiveError(JSONObject object) {
				try{
					// optInt gives 0 when "code" is missing, so a reply without a code skips both
					// status branches and is reported as no connection.
					if (object != null && object.optInt("code") == APIError.CODE_HTTP_400) {
						listener.onError(new APIError(APIError.CODE_HTTP_400, mContext.getString(R.string.monacad_login_error_invalid)));						
					}else if (object != null && object.optInt("code") == HttpURLConnection.HTTP_UNAVAILABLE) {
						Intent intent;
						// getString throws when "confirm" is absent, which sends control to the
						// catch block, so no broadcast is sent. For example, code 503 with confirm
						// true sends the confirm intent, and confirm false sends the alert intent.
						if (!TextUtils.isEmpty(object.getString("confirm")) && object.getBoolean("confirm")) {
							intent= new Intent("cloud.login.error.confirm");
						} else {
							intent= new Intent("cloud.login.error.alert");
						}
						// "message" and "redirect" must both be present; if either is missing, the
						// catch block reports a no-connection error instead.
						intent.putExtra("message", object.getString("message"));
						intent.putExtra("redirect", object.getString("redirect"));
						// A local broadcast reaches only receivers registered inside this app; the
						// listener then gets a plain 503 error.
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						listener.onError(new APIError(HttpURLConnection.HTTP_UNAVAILABLE, "503 Error"));
					}
					else {
						// Any other code, including a missing one, is reported as no connection.
						listener.onError(new APIError(CloudErrorCode.NO_NETWORK,
								mContext.getString(R.string.monacad_no_connection_available)));
					}
				}catch(Exception e){
					listener.onError(new APIError(CloudErrorCode.NO_NETWORK,
							mContext.getString(R.string.monacad_no_connection_available)));
				} finally {
					// The finally block releases the latch on every path of this callback, even if
					// onError itself throws in the catch block.
					latch.countDown();
				}
			}
		};
		LoginTask logInTask = new LoginTask(mContext, serviceListener);
		logInTask.execute(requestJson.toString());	
	}

	/**
	 * Requires result.url.publisherUrl and result.url.actionSseUrl. If either is missing, the
	 * JSONException is only logged and nothing is saved. The other fields use optString, so an
	 * absent field becomes an empty string. saveLastLogin receives the user, login token, session
	 * and actionSseUrl.
	 */
	private void setLoginData (JSONObject object) {
		try {    
			JSONObject result = object.getJSONObject("result");
			String apiToken = result.getJSONObject("url").getString("publisherUrl");       
			// The token is taken as the text after the first '=': "x?k=abc" splits into "x?k" and
			// "abc", giving "abc", while a value with no '=' is kept whole.
			String[] params = apiToken.split("=");
			if (params.length > 1) apiToken = params[1];
			String alert = result.optString("alert");
			String confirm = result.optString("confirm");
			String redirect = result.optString("redirect");
			String loginToken = result.optString("token");
			String session = result.optString("session");            
			User user = new User(result.optString("userId"));
			user.setEmail(result.optString("email"));
			user.setName(getUserName(result));
			LoginResult login = new LoginResult(user, alert, confirm, redirect);
			login.setApiToken(apiToken);
			login.setLoginToken(loginToken);
			login.setSession(session);

			//   Save last logged in email for auto fill login name field
			SharedPreferences pref = mContext.getSharedPreferences ("login.name", Context.MODE_PRIVATE);        
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("login.name", result.optString("email"));
			edit.commit();
			LoginHistoryManager.saveLastLogin(mContext, login.getUser(), login.getLoginToken(),
					login.getSession(), result.getJSONObject("url").getString("actionSseUrl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers "userName" over "username". optString with a null fallback returns null only when
	 * the key is absent, so a reply with neither key gives "".
	 */
	private String getUserName(JSONObject result) {
		String userName = "";
		if(result.optString("userName",null) != null) {
			userName =result.optString("userName");
		} else if(result.optString("username", null) != null) {
			userName =result.optString("username");
		}
		return userName;
	}

	/**
	 * The array layout is project id, API token, then star as the string "true" or "false", which
	 * is the order getProjectInfo reads.
	 */
	public void updateProjectInfo(CloudProject project, OnProjectUpdateListener listener) {
		String star = "false";        
		if (project.isStarred()) {
			star = "true";
		}
		String[] params = {project.getId(), LoginHistoryManager.getLastLoginApiToken(mContext), star};

		//Execute the task
		GetProjectUpdateTask projectTask = new GetProjectUpdateTask(mContext, listener);        
		projectTask.execute(params);
	}    

	public void getProjectIcons (String projectId, GetProjectIcons.OnSaveProjectIconListener listener) {                 
		// The layout is project id, file name, token, matching getProjectIcon's use of params[0]
		// and params[1] in the path and params[2] as api_token.
		String[] params = {projectId, "iconHdpi_android", LoginHistoryManager.getLastLoginApiToken(mContext)};         
		GetProjectIcons task = new GetProjectIcons(mContext, listener, projectId);
		task.setOnSaveProjectIconListener(projectId, listener);
		task.execute(params);
	}

	public void startNetworkInstall(final String projectId, final OnNetworkInstallListener listener) {
		NetworkInstallProtocol networkInstall = new NetworkInstallProtocol(mContext, projectId, listener);
		// The array holds the project id followed by the last-login API token.
		String[] params = {projectId, LoginHistoryManager.getLastLoginApiToken(mContext)};
		networkInstall.execute(params);
	}

	/**
	 * Posts a batch of console logs as one JSON document tagged with the device and project. A
	 * JSONException is only logged, and the partly built document is still sent. A
	 * NullPointerException, such as from a null logs array, returns without starting any task.
	 */
	public void sendDebugLogs(String projectId, CloudLog[] logs){
		JSONObject data = new JSONObject();
		JSONArray logData = new JSONArray();
		try {
			data.put("debug_type", "log");
			// The timestamp has no year, for example 03-14 09:26:53.
			data.put("timestamp", DateUtil.format(new Date(), "MM-dd HH:mm:ss"));
			data.put("device_name", Build.MODEL);
			data.put("project_id", projectId);
			data.put("device_id", DebuggerConfig.getDeviceId(mContext));

			JSONObject content;
			for (CloudLog log : logs) {
				content = new JSONObject();
				content.put("source", log.getSource());
				content.put("type", log.getType());
				content.put("message", log.getMessage());
				content.put("line", log.getLine());
				// The "url" key is left out of an entry when the log has no URL, and not written
				// as null.
				if (log.getUrl() != null) {
					content.put("url", log.getUrl());
				}
				logData.put(content);
			}
			data.put("content", logData);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
			return;
		}
		SendDebugLogTask.SendLogServiceListener serviceListener = new SendDebugLogTask.SendLogServiceListener() {

			@Override
			public void onReceiveResponse(JSONObject object) {
			}

			@Override
			public void onReceiveError() {
				Toast.makeText(mContext, "Error while sending log.", Toast.LENGTH_SHORT).show();
			}
		};

		// sendDebugLog uses params[1] as the api_token query value and params[2] as the raw post
		// body; params[0] is not read there.
		String[] params = {projectId, LoginHistoryManager.getLastLoginApiToken(mContext), data.toString()};

		//Execute the task
		SendDebugLogTask sendLogTask = new SendDebugLogTask(mContext, serviceListener);      
		sendLogTask.execute(params);
	}    


	/**
	 * Writes the bitmap to a temporary cache file and uploads it as a chat message with an empty
	 * text part.
	 */
	public void sendScreenshot (String projectId, final Bitmap screenshot, String fileName) {
		// Kept in a final local so the anonymous listener can show its toast with the context that
		// was current when the call was made.
		final Context context = mContext;              
		final CacheFileManager cacheFileManager = CacheFileManager.getInstance(context);
		SendChatLogTask.SendChatLogServiceListener serviceListener = new SendChatLogTask.SendChatLogServiceListener() {

			@Override
			public void onReceiveResponse(JSONObject object) {                                            
			}

			@Override
			public void onReceiveError() {
				Toast.makeText(context, "Error while sending Chat log.", Toast.LENGTH_SHORT).show();
			}
		};

		String[] params = null;
		try {
			// The element order here must match sendChatLog: id, token, message, file path, file
			// name. If storing the bitmap fails, the error is reported and no task is started.
			params = new String[]{projectId,LoginHistoryManager.getLastLoginApiToken(mContext), "", cacheFileManager.storeBmpTemporary(screenshot), fileName};
		} catch (IOException e) {
			e.printStackTrace();
			serviceListener.onReceiveError();
			return;
		}

		//Execute the task
		SendChatLogTask task = new SendChatLogTask(context, serviceListener);      
		task.execute(params);  
	}   

	/**
	 * Expects params[0] to be JSON with a "type" string and a "data" object holding every field
	 * read below. A missing field throws a JSONException, which is only logged. The post still
	 * goes out, with just the fields added before the failure, or with null parameters if
	 * params[0] itself fails to parse.
	 */
	public JSONObject authenticate(String[] params, Context context){
		List<NameValuePair> http_params = null;

		String url = String.format(getHost() + context.getString(R.string.monacad_cloud_api_login));
		url = UrlUtil.enhance(url, true);

		try {
			JSONObject data = new JSONObject(params[0]);
			JSONObject content = data.getJSONObject("data");
			http_params = new ArrayList<NameValuePair>();
			String os = content.getString("os");
			String osVersion = content.getString("osVersion");
			http_params.add(new BasicNameValuePair("os", os));
			http_params.add(new BasicNameValuePair("osVersion", osVersion));
			http_params.add(new BasicNameValuePair("deviceFormFactor", content.getString("deviceFormFactor")));
			http_params.add(new BasicNameValuePair("screenResolution", content.getString("screenResolution")));
			http_params.add(new BasicNameValuePair("screenType", content.getString("screenType")));
			http_params.add(new BasicNameValuePair("clientId", content.getString("clientId")));
			http_params.add(new BasicNameValuePair("version", content.getString("version")));
			http_params.add(new BasicNameValuePair("versionCode", content.getString("versionCode")));
			http_params.add(new BasicNameValuePair("deviceName", content.getString("deviceName")));
			http_params.add(new BasicNameValuePair("deviceManufacturer", content.getString("deviceManufacturer")));
			http_params.add(new BasicNameValuePair("deviceType", content.getString("deviceType")));
			http_params.add(new BasicNameValuePair("language", content.getString("language")));
			http_params.add(new BasicNameValuePair("clientType", content.getString("clientType")));
			http_params.add(new BasicNameValuePair("androidPackageName", content.getString("androidPackageName")));
			http_params.add(new BasicNameValuePair("debuggerVersion", content.getString("debuggerVersion")));
			// "email" matches case-insensitively and sends email and password; any other type
			// sends only the token.
			if (data.getString( "type").equalsIgnoreCase("email")) {
				http_params.add(new BasicNameValuePair("email", content.getString("email")));
				http_params.add(new BasicNameValuePair("password", content.getString("password")));    
			} else {
				http_params.add(new BasicNameValuePair("token", content.getString("token")));    
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		String jsonString = mWebService.webPost(url, http_params);
		JSONObject response = null;
		// A reply that fails the API check, or fails to parse, yields null rather than an
		// exception.
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Clears the file cache before every project-list request; params[0] is the API token and
	 * params[1] the list type.
	 */
	public JSONObject getProjectList(String... params) {
		CacheFileManager.getInstance(mContext).clean();
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_projectlist));
		url = UrlUtil.enhance(url, true);
		List<NameValuePair> http_params = new ArrayList<NameValuePair>();

		http_params.add(new BasicNameValuePair("api_token", params[0]));
		http_params.add(new BasicNameValuePair("type", params[1]));

		String jsonString = mWebService.webPost(url, http_params,  LoginHistoryManager.getLastLoginSession(mContext));
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;	
	}

	/**
	 * The path is /api/project/{params[0]}/file/read/{params[1]}, and the decoded bitmap from
	 * webPostImage is returned as is.
	 */
	public Bitmap getProjectIcon(String[] params) {
		String url = String.format(getHost() + "/api/project/" + params[0] + "/file/read/" + params[1]);
		url = UrlUtil.enhance(url, true);
		List<NameValuePair> http_params = new ArrayList<NameValuePair>();

		http_params.add(new BasicNameValuePair("api_token", params[2]));

		return mWebService.webPostImage(url, http_params,  LoginHistoryManager.getLastLoginSession(mContext));
	}

	/**
	 * Posts only the given API token together with the stored session; local login history is not
	 * touched here.
	 */
	public JSONObject logout(String apiToken){
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_logout));
		url = UrlUtil.enhance(url, true);
		List<NameValuePair> http_params = new ArrayList<NameValuePair>();

		http_params.add(new BasicNameValuePair("api_token", apiToken));

		String jsonString = mWebService.webPost(url, http_params,  LoginHistoryManager.getLastLoginSession(mContext)); 
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	/**
	 * params[0] goes into the path and params[1] is trimmed into api_token; hidden and deleted
	 * entries are always excluded.
	 */
	public JSONObject getProjectFileTree(String[] params) {
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_getFileTree) + params[0] + "/file/tree");
		url = UrlUtil.enhance(url, true);
		List<NameValuePair> http_params = new ArrayList<NameValuePair>();

		http_params.add(new BasicNameValuePair("is_show_hidden", "false"));
		http_params.add(new BasicNameValuePair("is_show_deleted", "false"));
		http_params.add(new BasicNameValuePair("api_token", params[1].trim()));

		String jsonString = mWebService.webPost(url, http_params,  LoginHistoryManager.getLastLoginSession(mContext)); 
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	/**
	 * params[0] is the project id, params[1] the file path and params[2] the token. The stream is
	 * returned unread, so closing it is the caller's job, and any failure reaches the caller as an
	 * exception.
	 */
	public InputStream openInputStreamForProjectFileReadByte(String[] params) throws Exception {
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_getFileRead) + params[0]+ "/file/read");
		url = UrlUtil.enhance(url, true);
		List<NameValuePair> http_params = new ArrayList<NameValuePair>();

		http_params.add(new BasicNameValuePair("path", params[1]));
		http_params.add(new BasicNameValuePair("api_token", params[2].trim()));

		return mWebService.openInputStreamForWebPostByteArray(url, http_params,  LoginHistoryManager.getLastLoginSession(mContext));
	}

	/**
	 * The token travels in the query string, and the trimmed params[2] is sent as the whole
	 * request body.
	 */
	public JSONObject sendDebugLog(String[] params) {
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_senddebuglog) + "?api_token=" + params[1].trim());
		url = UrlUtil.enhance(url, true);

		String jsonString = mWebService.webPost(url, params[2].trim(), LoginHistoryManager.getLastLoginSession(mContext)); 
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response; 
	}

	/**
	 * Sends a multipart form with the token, message, file name and the file found at the path in
	 * params[3]. If a string part cannot be encoded, the exception is only logged, and the request
	 * goes out with the parts added so far.
	 */
	public JSONObject sendChatLog(String[] params) {
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_senddechatlog) + params[0] + "/team/sendChatMessage");
		url = UrlUtil.enhance(url, true);

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			entity.addPart("api_token", new StringBody(params[1].trim()));
			entity.addPart("message", new StringBody(params[2].trim()));
			entity.addPart("fileName", new StringBody(params[4].trim()));
			FileBody fileBody = new FileBody(new File(params[3].trim()));
			entity.addPart("file", fileBody);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}   

		String jsonString = mWebService.webPostImage(url, entity, LoginHistoryManager.getLastLoginSession(mContext)); 

		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response; 
	}

	/**
	 * The token travels in the query string and the star flag as a form field, so one call both
	 * sends the flag and returns the project info.
	 */
	public JSONObject getProjectInfo(String[] params){
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_getprojectinfo) + params[0] + "/edit?api_token=" + params[1].trim());
		url = UrlUtil.enhance(url, true);
		List<NameValuePair> http_params = new ArrayList<NameValuePair>();

		http_params.add(new BasicNameValuePair("star", params[2].trim()));    

		String jsonString = mWebService.webPost(url, http_params,  LoginHistoryManager.getLastLoginSession(mContext)); 
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response; 
	}

	/**
	 * Posts an empty body; the project id and token go into the URL only.
	 */
	public JSONObject getLastBuild(String[] params) {
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_getlastbuild) + params[0] + "/build/last?api_token="  + params[1].trim());
		url = UrlUtil.enhance(url, true);

		String jsonString = mWebService.webPost(url,"",  LoginHistoryManager.getLastLoginSession(mContext));
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	public JSONObject generatePairingKey(String[] params) {
		// clientId is the device id from DebuggerConfig, and params[0] is the only array element
		// used.
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_generatepairingkey) + "?clientId="  + DebuggerConfig.getDeviceId(mContext) + "&api_token="  + params[0].trim());
		url = UrlUtil.enhance(url, true);
		String jsonString = mWebService.webPost(url,"", LoginHistoryManager.getLastLoginSession(mContext));
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;       
	}

	/**
	 * Built the same way as generatePairingKey, with device id and token as query values and an
	 * empty body.
	 */
	public JSONObject checkDebuggerLimit(String... params) {
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_checkDebuggerLimit) + "?clientId=" + DebuggerConfig.getDeviceId(mContext)
				+ "&api_token=" + params[0].trim());
		url = UrlUtil.enhance(url, true);
		String jsonString = mWebService.webPost(url,"", LoginHistoryManager.getLastLoginSession(mContext));
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;                
	}

	public JSONObject getInstalledPluginList(String projectId, String... params){
		String url = String.format(getHost() + mContext.getString(R.string.monacad_cloud_api_installedPluginList));
		url = UrlUtil.enhance(url, true);
		List<NameValuePair> http_params = new ArrayList<NameValuePair>();
		// The resource URL carries a ":project_id" placeholder. It is replaced after enhance, so
		// the placeholder text must still be present in the enhanced URL.
		url = url.replace(":project_id", projectId);
		http_params.add(new BasicNameValuePair("api_token", params[0]));

		String jsonString = mWebService.webPost(url, http_params, LoginHistoryManager.getLastLoginSession(mContext));
		JSONObject response = null;
		if(ValidationUtil.isAPIResponse(jsonString)){
			try {
				response = new JSONObject(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Reads from the WebService that the most recent getInstance call created.
	 */
	public String getBaseUrl(){
		return mWebService.getBaseUrl();
	}

	public String getBaseDomain(){
		return mWebService.getBaseDomain();
	}
}
