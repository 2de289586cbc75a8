/*
 * Fetches, in the background, the plugins that a cloud project reports as installed, using the API
 * token of the last login, and wraps each id in a Plugin. It then returns whatever
 * PluginManager.getNonInstalledPluginList gives for that list. Any exception while fetching,
 * reading or comparing yields null instead of a list.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;

import com.example.android.bitmapfun.util.AsyncTask;

import java.util.ArrayList;

import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.manager.PluginManager;
import mobi.evvanix.plugins.debugger.model.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckInstalledPluginTask extends AsyncTask <String, String, ArrayList<Plugin>> {
	private Context mContext;
	private String mProjectId;

	public CheckInstalledPluginTask(Context context, String projectId) {
		mContext = context;
		mProjectId = projectId;
	}

	@Override
	protected ArrayList<Plugin> doInBackground(String... params) {
		String api_token = LoginHistoryManager.getLastLoginApiToken(mContext);
		JSONObject res = CloudWebService.getInstance(mContext).getInstalledPluginList(mProjectId, api_token);

		ArrayList<Plugin> plugins = new ArrayList<Plugin>();
		try {
			// Expects a response shaped {"result":{"items":[{"id":...},...]}}; a missing key
			// throws and lands in the catch. Only the id is kept, paired with an empty second
			// field.
			JSONArray items = res.getJSONObject("result").getJSONArray("items");
			for (int i = 0; i < items.length(); ++i) {
				JSONObject item = items.getJSONObject(i);
				plugins.add(new Plugin(item.getString("id"), ""));
			}

			PluginManager manager = new PluginManager(mContext);

			return manager.getNonInstalledPluginList(plugins);
		} catch (Exception e) {
			return null;
		}
	}
}
