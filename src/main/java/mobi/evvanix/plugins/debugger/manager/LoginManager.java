/*
 * Fills the caller's JSON object with app, OS, locale, device and screen fields for a login
 * request, then returns that same object. Keys already in data with these names are overwritten.
 */
package mobi.evvanix.plugins.debugger.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.EvvanixDebuggerPlugin;
import mobi.evvanix.plugins.debugger.util.DeviceInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログインに関する操作、情報などを行う
 */
public class LoginManager {

	public static final String LOGIN_NAME = "login.name";

	//ログイン
	public static JSONObject getLoginRequestData(Context context, JSONObject data) throws JSONException {
		// Defaults in case the package lookup fails: versionName becomes "", versionCode becomes
		// "0", and packageName stays set because getPackageName runs before the lookup.
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		String packageName = "";
		try {
			packageName = context.getPackageName();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
		}
		data.put("version", versionName);
		// The integer version code is sent as a string; for example 12 becomes "12".
		data.put("versionCode", String.valueOf(versionCode));
		data.put("os", "android");
		data.put("osVersion", Build.VERSION.RELEASE);
		// Only the language part of the default locale is sent, for example "ja" rather than
		// "ja_JP".
		data.put("language", Locale.getDefault().getLanguage());
		data.put("clientType", "debugger");
		data.put("clientId",DebuggerConfig.getDeviceId(context));
		data.put("deviceType", Build.MODEL);
		data.put("deviceName", DeviceInformation.getDeviceName());
		data.put("deviceManufacturer", Build.MANUFACTURER);
		data.put("deviceFormFactor", "smartphone");
		data.put("screenType", DeviceInformation.getScreenType(context));
		data.put("screenResolution", DeviceInformation.getScreenResolution(context));
		data.put("androidPackageName", packageName);
		data.put("debuggerVersion", EvvanixDebuggerPlugin.getVersion(context));
		return data;
	}
}
