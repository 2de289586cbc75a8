/*
 * Static access to the debugger's persisted settings and device identity, all kept in the
 * SharedPreferences returned by EspManager.getForConfig. Each boolean flag has a can/set pair over
 * one key, and every setter writes with commit, so it blocks until written and returns whether the
 * write succeeded. The device id is resolved in order: from an optional native plugin class found
 * by reflection, then from the stored value, then from a newly created and saved one.
 * getClientIdHash hashes that id, and getDeviceData collects locale, build and package fields into
 * a JSON object.
 */
package mobi.evvanix.plugins.debugger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.storage.EspManager;
import mobi.evvanix.plugins.debugger.util.DeviceInformation;
import mobi.evvanix.plugins.debugger.util.DigestUtil;
import mobi.evvanix.plugins.debugger.util.Util;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class DebuggerConfig {

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_REGISTER_ID = "register_id";
    private static final String KEY_RESTART_AFTER_RESUME = "restart_after_resume";
    private static final String KEY_RESTART_AFTER_NETWORK_RECOVERY = "restart_after_network_recovery";
    private static final String KEY_HIDE_DEBUGGER_MENU = "hide_debugger_menu";
    private static final String KEY_SHOW_MEMORY = "show_memory";
    private static final String KEY_SHOW_SPLASH_RELOAD = "show_splash_reload";
    private static final String KEY_ALLOW_SLEEP = "allow_sleep";
    private static final String KEY_DEBUG_LOCAL = "debug_local";
    /**
     * Cache for isUseLocalProjects; null means the resource has not been read yet in this process,
     * after which it holds the parsed value.
     */
    static Boolean flagIsUseLocalProject = null;


    public static final String EVVANIX_PLUGIN_CLASS = "mobi.evvanix.plugin.EvvanixPlugin";

    public static final boolean IS_STG = false;

    private static final String EVVANIX_PLUGIN_METHOD = "getDeviceId";

    /**
     * Chooses between two fixed id strings by the web view type that isNormalWebView reports.
     */
    public static String getCrittercismAppId() {
        if (isNormalWebView()) {
            return "YOUR_CRITTERCISM_APP_ID_SYSTEM";
        } else {
            return "YOUR_CRITTERCISM_APP_ID_CROSSWALK";
        }
    }

    private static SharedPreferences getPref(Context context) {
        return EspManager.getForConfig(context);
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPref(context).getBoolean(key, defaultValue);
    }

    private static boolean setBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and returns false if the write failed; every setter in this
        // class passes that result on.
        return getPref(context).edit().putBoolean(key, value).commit();
    }

    private static String getString(Context context, String key, String defaultValue) {
        return getPref(context).getString(key, defaultValue);
    }

    private static boolean setString(Context context, String key, String value) {
        return getPref(context).edit().putString(key, value).commit();
    }

    /**
     * create and save device id
     */
    public static String getDeviceId(Context context) {
        // The plugin's answer is asked for on every call and never stored, so when present it
        // takes precedence over any saved id.
        String deviceId = getDeviceIdByEvvanixPlugin(context);
        if (deviceId != null) {
            DebuggerLog.d("deviceId from native plugin = "+deviceId);
            return deviceId;
        }

        deviceId = getString(context, KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // The first call on a device without a plugin id creates the id and persists it, so
            // later calls return the same stored value.
            deviceId = createDeviceId(context);
            setDeviceId(context, deviceId);
        }
        return deviceId;
    }

    private static String getDeviceIdByEvvanixPlugin(Context context) {
        try {
            // A missing plugin class is ignored silently, other reflection failures are printed,
            // and every failure falls through to the null return so getDeviceId uses the stored
            // id.
            Class<?> clazz = Class.forName(EVVANIX_PLUGIN_CLASS);
            Method method = clazz.getDeclaredMethod(EVVANIX_PLUGIN_METHOD, Context.class);
            // The plugin method is invoked as a static method, hence the null receiver, with the
            // context as its only argument.
            Object result = method.invoke(null, context);
            if (result != null) {
                return (String) result;
            }
        } catch (ClassNotFoundException e) {
            // ignore
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean setDeviceId(Context context, String deviceId) {
        return setString(context, KEY_DEVICE_ID, deviceId);
    }

    private static String createDeviceId(Context context) {
        // ANDROID_ID can be null; then a random UUID is used, which differs on each creation but
        // stays stable once getDeviceId has saved it.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return UUID.randomUUID().toString();
        } else {
            // Otherwise the ANDROID_ID is not kept as is but as its SHA-1 hashed string from
            // DigestUtil.
            return DigestUtil.toHashedString(androidId, "SHA-1");
        }
    }

    public static String getRegisterId(Context context) {
        return getString(context, KEY_REGISTER_ID, null);
    }

    public static boolean setRegisterId(Context context, String registerId) {
        return setString(context, KEY_REGISTER_ID, registerId);
    }

    public static boolean removeRegisterId(Context context) {
        // Removing the key makes getRegisterId return its null default again.
        return getPref(context).edit().remove(KEY_REGISTER_ID).commit();
    }

    public static boolean canAllowSleep(Context context) {
        return getBoolean(context, KEY_ALLOW_SLEEP, false);
    }

    public static boolean setAllowSleep(Context context, boolean b) {
        return setBoolean(context, KEY_ALLOW_SLEEP, b);
    }

    public static boolean canDebugLocal(Context context) {
        return getBoolean(context, KEY_DEBUG_LOCAL, false);
    }

    public static boolean setDebugLocal(Context context, boolean b) {
        return setBoolean(context, KEY_DEBUG_LOCAL, b);
    }

    public static boolean canShowMemory(Context context) {
        return getBoolean(context, KEY_SHOW_MEMORY, false);
    }

    public static boolean setShowMemory(Context context, boolean b) {
        return setBoolean(context, KEY_SHOW_MEMORY, b);
    }

    public static boolean canShowSplashReload(Context context) {
        // The only flag here that defaults to true when it has never been set.
        return getBoolean(context, KEY_SHOW_SPLASH_RELOAD, true);
    }

    public static boolean setShowSplashReload(Context context, boolean b) {
        return setBoolean(context, KEY_SHOW_SPLASH_RELOAD, b);
    }

    public static boolean canRestartAfterResume(Context context) {
        return getBoolean(context, KEY_RESTART_AFTER_RESUME, false);
    }

    public static boolean setRestartAfterResume(Context context, boolean b) {
        return setBoolean(context, KEY_RESTART_AFTER_RESUME, b);
    }

    public static boolean canRestartAfterNetworkRecovery(Context context) {
        return getBoolean(context, KEY_RESTART_AFTER_NETWORK_RECOVERY, false);
    }

    public static boolean setRestartAfterNetworkRecovery(Context context, boolean b) {
        return setBoolean(context, KEY_RESTART_AFTER_NETWORK_RECOVERY, b);
    }

    public static boolean canHideDebuggerMenu(Context context) {
        return getBoolean(context, KEY_HIDE_DEBUGGER_MENU, false);
    }

    public static boolean setHideDebuggerMenu(Context context, boolean b) {
        return setBoolean(context, KEY_HIDE_DEBUGGER_MENU, b);
    }

    /**
     * allowSleep true clears FLAG_KEEP_SCREEN_ON so the screen may turn off; false adds the flag
     * so the screen stays on while this window is visible.
     */
    public static void allowSleep(Window window, boolean allowSleep) {
        if (allowSleep) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static String getClientIdHash(Context context) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Resolves the device id through getDeviceId, which may create and save one, then
            // hashes its UTF-8 bytes with SHA-256; Util.bytesToHex turns the 32-byte digest into
            // text.
            digest.update(getDeviceId(context).getBytes("UTF-8"));
            return Util.bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when SHA-256 or UTF-8 is unavailable; callers then get null instead of a
        // hash.
        return null;
    }

    public static boolean isNormalWebView() {
        // True when CordovaWebView is WebView itself or a subtype of it; this result picks the
        // system or crosswalk label and the id string used in this class.
        return WebView.class.isAssignableFrom(CordovaWebView.class);
    }

    public static JSONObject getDeviceData(Context context) throws JSONException {
        JSONObject deviceData = new JSONObject();
        //device data
        deviceData.put("clientType","debugger");

        deviceData.put("language", Locale.getDefault().getLanguage());
        // The version comes from EvvanixDebuggerPlugin; the other fields come from the default
        // locale, Build constants and the context.
        deviceData.put("version", EvvanixDebuggerPlugin.getVersion(context));
        deviceData.put("os", "android");
        deviceData.put("osVersion", Build.VERSION.RELEASE);
        deviceData.put("deviceType", Build.MODEL);
        deviceData.put("deviceName", DeviceInformation.getDeviceName());
        deviceData.put("deviceManufacturer", Build.MANUFACTURER);
        deviceData.put("androidPackageName", context.getPackageName());
        deviceData.put("androidWebView", isNormalWebView()?"system":"crosswalk");

        return deviceData;
    }

    public static boolean isUseLocalProjects(Context context) {
        if(flagIsUseLocalProject == null) {
            // Read from a string resource only on the first call; the answer is then cached in
            // flagIsUseLocalProject for the rest of the process.
            final String string = context.getResources().getString(R.string.evvanix_debugger_plugin_use_local_projects);
            // Only the text false, in any letter case, disables local projects: FALSE gives false,
            // while true or no gives true.
            if (string.toLowerCase().equals("false")) {
                flagIsUseLocalProject = false;
            } else {
                flagIsUseLocalProject = true;
            }
        }
        return flagIsUseLocalProject;
    }
}
