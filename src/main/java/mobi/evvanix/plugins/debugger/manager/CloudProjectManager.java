/*
 * Process-wide cache of the user's cloud projects, filled from CloudWebService. getProjectList
 * fetches the active project list with the last login token, parses result.items into CloudProject
 * objects, and rebuilds the cache through clear and add. The cache keeps insertion order in a list
 * and indexes the same objects by id and by push project id. Every mutator updates all three
 * together, and iteration follows list order.
 */
package mobi.evvanix.plugins.debugger.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.model.CloudProject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudProjectManager implements Iterable<CloudProject> {

	public interface OnGetCloudProjectListListener {
		public void onSuccess();
		public void onError(APIError error);
	}

	private static CloudProjectManager sInstance;

	private Context mContext;

	private CloudWebService mCloudWebService;

	private List<CloudProject> mProjects;

	private HashMap<String, CloudProject> mKeyMap;
	private HashMap<String, CloudProject> mPushKeyMap;

	private CloudProjectManager(Context context) {
		mContext = context;
		mCloudWebService = CloudWebService.getInstance(context);
		mProjects = new LinkedList<CloudProject>();
		mKeyMap = new HashMap<String, CloudProject>();
		mPushKeyMap = new HashMap<String, CloudProject>();
	}

	public static CloudProjectManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CloudProjectManager(context);
		}
		return sInstance;
	}

	/**
	 * A project whose id is already cached takes the old one's place in the list and keeps its
	 * position; a new id is appended. Both maps then point at the new object.
	 */
	public void add(CloudProject p) {
		CloudProject current = mKeyMap.get(p.getId());

		if (current == null) {
			mProjects.add(p);
		} else {
			int index = mProjects.indexOf(current);
			mProjects.set(index, p);
		}
		mKeyMap.put(p.getId(), p);
		mPushKeyMap.put(p.getPushProjectId(), p);
	}

	/**
	 * Lookup is by id, so any object carrying a cached project's id removes that entry; an unknown
	 * id does nothing.
	 */
	public void remove(CloudProject p) {
		CloudProject current = mKeyMap.get(p.getId());

		if (current != null) {
			mProjects.remove(current);
			mKeyMap.remove(p.getId());
			mPushKeyMap.remove(p.getPushProjectId());
		}
	}

	public CloudProject get(String projectId) {
		return mKeyMap.get(projectId);
	}

	public int size() {
		return mProjects.size();
	}

	public void clear() {
		mProjects.clear();
		mKeyMap.clear();
		mPushKeyMap.clear();
	}

	@Override
	public Iterator<CloudProject> iterator() {
		return mProjects.iterator();
	}

	/**
	 * Runs the web request on the calling thread, and each path ends in one listener call. With no
	 * saved token it reports success and leaves the cache as it is.
	 */
	public void getProjectList(final Context context, final OnGetCloudProjectListListener listener) {
		String errorMsg = context.getString(R.string.monacad_error_get_cloud_projects);
		final APIError error = new APIError(APIError.CODE_INTERNAL, errorMsg);

		String apiToken = LoginHistoryManager.getLastLoginApiToken(context);
		if (TextUtils.isEmpty(apiToken)) {
			// when not logged in
			listener.onSuccess();
			return;
		}

		JSONObject res = mCloudWebService.getProjectList(apiToken, "active");

		if (res == null) {
			// when API call returns null
			listener.onError(error);
			return;
		}

		// The check runs on the whole JSON text. A response such as {"status":"fail","code":"401"}
		// lacks "result" and yields the 401 error, while code "500" yields the generic error built
		// above.
		if (!res.toString().contains("result")) {
			// when API call failed
			String status = res.optString("status");

			if (status.equals("fail") && res.optString("code").equals("401")) {
				listener.onError(new APIError(APIError.CODE_HTTP_401, "HTTP 401 Error"));
				return;
			}

			listener.onError(error);
			return;
		}

		try {
			// A success response must carry result.items as an array of project objects; anything
			// else throws JSONException and is reported with the generic error.
			JSONObject result = res.getJSONObject("result");
			JSONArray array = result.getJSONArray("items");
			List<CloudProject> projects = new LinkedList<CloudProject>();

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				CloudProject p = new CloudProject(obj);
				projects.add(p);
			}
			// The cache is replaced only once every item has parsed, so a JSON error keeps the
			// previous list.
			clear();
			for (CloudProject p : projects) {
				add(p);
			}
		} catch (JSONException e) {
			// when json parse failed
			listener.onError(error);
			return;
		}

		listener.onSuccess();
	}
	
}
