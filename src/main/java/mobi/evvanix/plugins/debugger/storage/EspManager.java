/*
 * Hands out named SharedPreferences stores, each built once as EncryptedSharedPreferences and
 * cached in a static map, so every caller asking for the same name gets the same instance.
 * Per-project local stores are registered in a JSON index kept under one key of the "local" store.
 * The index maps each server id to an object of project id to store name, and the clear methods
 * walk it to wipe each listed store and then drop the entry. Logout clears the listed project
 * stores, the local store itself and the user store; the config and cloud stores are not touched.
 */
package mobi.evvanix.plugins.debugger.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EspManager {
	private final static String KEY_LOCAL_PROJECTS = "local-server-projects";

	private final static String NAME_USER = "user";
	private final static String NAME_LOCAL = "local";
	private final static String NAME_CLOUD = "cloud";
	private final static String NAME_CONFIG = "config";

	/**
	 * Cache of store name to instance, shared by all callers for the life of the process.
	 */
	private static HashMap<String, SharedPreferences> prefs = new HashMap<String, SharedPreferences>();

	/**
	 * Creates the store for a name on its first request only; the context passed with later
	 * requests for the same name is not used.
	 */
	private static SharedPreferences get(String name, Context context) {
		if (prefs.get(name) == null) {
			prefs.put(name, new EncryptedSharedPreferences(context, name));
		}
		return prefs.get(name);
	}

	public static void clearForLogout(Context context) {
		clearLocal(context);
		clear(getForUser(context));
	}

	private static void clear(SharedPreferences pref) {
		// commit writes synchronously, so the wipe is finished before the caller continues.
		pref.edit().clear().commit();
	}

	public static SharedPreferences getForConfig(Context context) {
		return get(NAME_CONFIG, context);
	}

	public static SharedPreferences getForLocal(Context context) {
		return get(NAME_LOCAL, context);
	}

	/**
	 * Reads the index, which falls back to "{}" when absent, and clears every project store it
	 * lists. The shrunken index is written back after each server. A malformed index is only
	 * logged.
	 */
	public static void clearLocalFiles(Context context) {
		SharedPreferences localPrefs = getForLocal(context);
		String str = localPrefs.getString(KEY_LOCAL_PROJECTS, "{}");
		try {
			JSONObject projects = new JSONObject(str);
			Iterator<String> servers = projects.keys();
			while (servers.hasNext()) {
				String serverId = servers.next();
				// Each server entry maps project id to store name, e.g.
				// {"s1":{"p1":"local.s1.p1"}}.
				JSONObject info = projects.getJSONObject(serverId);
				Iterator<String> iter = info.keys();
				while (iter.hasNext()) {
					String projectId = iter.next();
					String prefName = info.getString(projectId);
					get(prefName, context).edit().clear().commit();
				}
				// remove through the iterator so the loop can continue
				servers.remove();
				localPrefs.edit()
						.putString(KEY_LOCAL_PROJECTS, projects.toString())
						.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the method above but for one server; an unknown server id leaves both the stores and
	 * the index unchanged.
	 */
	public static void clearLocalFiles(Context context, String serverId) {
		SharedPreferences localPrefs = getForLocal(context);
		String str = localPrefs.getString(KEY_LOCAL_PROJECTS, "{}");
		try {
			JSONObject projects = new JSONObject(str);
			if (projects.has(serverId)) {
				JSONObject info = projects.getJSONObject(serverId);
				Iterator<String> iter = info.keys();
				while (iter.hasNext()) {
					String projectId = iter.next();
					String prefName = info.getString(projectId);
					get(prefName, context).edit().clear().commit();
				}
				projects.remove(serverId);
				localPrefs.edit()
						.putString(KEY_LOCAL_PROJECTS, projects.toString())
						.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Project stores are cleared first because their names are recorded only in the index that the
	 * next step erases.
	 */
	private static void clearLocal(Context context) {
		clearLocalFiles(context);
		clear(getForLocal(context));
	}

	/**
	 * The store name is derived as "local." + server + "." + project, so server "s1" and project
	 * "p1" give "local.s1.p1". The pair is added to the index before the store is returned, which
	 * lets the clear methods find it later. An existing entry is left as it is, and the store is
	 * still returned if the index update fails.
	 */
	public static SharedPreferences getForLocalFiles(Context context,
			String serverId, String projectId) {
		SharedPreferences localPrefs = getForLocal(context);
		String prefName = "local." + serverId + "." + projectId;

		String str = localPrefs.getString(KEY_LOCAL_PROJECTS, "{}");
		try {
			JSONObject projects = new JSONObject(str);
			JSONObject info = null;
			if (projects.has(serverId)) {
				info = projects.getJSONObject(serverId);
			} else {
				info = new JSONObject();
				projects.put(serverId, info);
			}
			if (!info.has(projectId)) {
				info.put(projectId, prefName);
			}
			// The index is rewritten on every call, even when nothing was added.
			localPrefs.edit().putString(KEY_LOCAL_PROJECTS, projects.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return get(prefName, context);
	}

	public static SharedPreferences getForCloud(Context context) {
		return get(NAME_CLOUD, context);
	}

	public static SharedPreferences getForCloudTime(Context context) {
		return get("cloud.time", context);
	}

	/**
	 * One store per cloud project, named "cloud.hashsum." plus the project id. These names are not
	 * listed in the local index, so logout clearing does not reach them.
	 */
	public static SharedPreferences getForCloudProjectHashsum(Context context,
			String projectId) {
		return get("cloud.hashsum." + projectId, context);
	}

	public static SharedPreferences getForUser(Context context) {
		return get(NAME_USER, context);
	}
}
