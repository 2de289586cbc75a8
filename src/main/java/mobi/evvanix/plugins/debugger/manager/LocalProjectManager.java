/*
 * Process-wide cache of projects served by local servers, each tagged with the server it came
 * from. getProjectList asks one server's LocalWebService for its list, drops that server's cached
 * projects, then adds each parsed item with the server's id, name and address, so projects of
 * other servers stay in place. The list keeps insertion order and the id map points to the same
 * objects; add replaces an entry that has the same id in its old position.
 */
package mobi.evvanix.plugins.debugger.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.local.LocalWebService;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalProjectManager implements Iterable<LocalProject> {

	private static LocalProjectManager mInstance;
	private Context mContext;

	private List<LocalProject> mLocalProjects;
	private HashMap<String, LocalProject> mKeyMap;
	private HashMap<String, LocalProject> mPushKeyMap;

	public interface OnGetLocalProjectListListener {
		public void onSuccess();
		public void onError(APIError error);
	}

	public LocalProjectManager(){
		mLocalProjects = new LinkedList<LocalProject>();
		mKeyMap = new HashMap<String, LocalProject>();
		mPushKeyMap = new HashMap<String, LocalProject>();
	}

	/**
	 * The context is set only when the instance is first made; later calls ignore their argument.
	 */
	public static LocalProjectManager getInstance(Context context){
		if(mInstance == null){
			mInstance = new LocalProjectManager();
			mInstance.mContext = context;
		}
		return mInstance;
	}

	public void addProjects(List<LocalProject> projects) {
		for (LocalProject p : projects) {
			add(p);
		}
	}

	/**
	 * Iterates over a copy because remove changes mLocalProjects, which would make the list's own
	 * iterator throw ConcurrentModificationException.
	 */
	public void removeProjects(LocalServer server) {
		List<LocalProject> projectsToRemove = new ArrayList<LocalProject>();
		projectsToRemove.addAll(mLocalProjects);

		for (LocalProject p : projectsToRemove){
			if (server.getId().equals(p.getServerId())) {
				remove(p);
			}
		}
	}

	public void add(LocalProject p){
		LocalProject current = mKeyMap.get(p.getId());

		if(current == null){
			mLocalProjects.add(p);
		}else{
			int index = mLocalProjects.indexOf(current);
			mLocalProjects.set(index, p);
		}
		mKeyMap.put(p.getId(), p);
	}

	public void remove(LocalProject p) {
		LocalProject current = mKeyMap.get(p.getId());

		if (current != null) {
			mLocalProjects.remove(current);
			mKeyMap.remove(p.getId());
		}
	}

	public LocalProject get(String projectId) {
		return mKeyMap.get(projectId);
	}

	public int size() {
		return mLocalProjects.size();
	}

	public void clear() {
		mLocalProjects.clear();
		mKeyMap.clear();
		mPushKeyMap.clear();
	}

	@Override
	public Iterator<LocalProject> iterator() {
		return mLocalProjects.iterator();
	}

	/**
	 * Runs the request on the calling thread, and each path ends in one listener call. When
	 * "result" is missing from the response text, status "fail" with code "401" gives the 401
	 * error; anything else gives the generic error naming the server.
	 */
	public void getProjectList(final Context context, final LocalServer server, final OnGetLocalProjectListListener listener) {
		String errorMsg = context.getString(R.string.monacad_error_get_local_projects, server.getName());
		final APIError error = new APIError(APIError.CODE_INTERNAL, errorMsg);

		JSONObject res = LocalWebService.getInstance(context, server).getLocalProjectList();

		if (res == null) {
			// when API call returns null
			listener.onError(error);
			return;
		}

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
			// This server's old projects are dropped before parsing, so a JSON error leaves only
			// the items added before it; here result is itself the array of projects.
			removeProjects(server);

			JSONArray items = res.getJSONArray("result");

			for (int i = 0; i < items.length(); i++) {
				JSONObject obj = items.getJSONObject(i);
				LocalProject p = new LocalProject(obj);
				p.setServerId(server.getId());
				p.setServerName(server.getName());
				// Stored as the server's IP address and port joined by a colon.
				p.setServerIp(server.getIpAddress() + ":" + server.getPort());
				add(p);
			}
		} catch (JSONException e) {
			listener.onError(error);
			return;
		}

		listener.onSuccess();
	}
}
