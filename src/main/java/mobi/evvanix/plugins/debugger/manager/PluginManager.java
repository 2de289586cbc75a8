/*
 * Lists the Cordova plugins bundled in the app. It reads www/cordova_plugins.js from assets, lets
 * PluginsJsParser turn it into a name-to-version map and sorts the result by name, ignoring case.
 * getNonInstalledPluginList takes a requested list and returns the entries whose names are not in
 * that bundled list.
 */
package mobi.evvanix.plugins.debugger.manager;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import mobi.evvanix.plugins.debugger.cordova.PluginsJsParser;
import mobi.evvanix.plugins.debugger.model.Plugin;

/**
 * プラグイン関連を操作する
 */
public class PluginManager {

	private Context mContext;
	
	public PluginManager(Context context) {
		mContext = context;
	}
	
	public List<Plugin> getPlugins() {
		
		List<Plugin> plugins = new ArrayList<Plugin>();
		PluginsJsParser parser = new PluginsJsParser();
		Map<String, String> result = parser.parse(getPluginsJsText());
		for (Map.Entry<String, String> entry : result.entrySet()) {
			// The second constructor argument is left null; only name and version are filled from
			// the parsed map.
			Plugin plugin = new Plugin(entry.getKey(), null);
			plugin.setVersion(entry.getValue());
			plugins.add(plugin);
		}
		Collections.sort(plugins, new PluginComparator());

		return plugins;
	}
	
	private String getPluginsJsText() {
		InputStream is;
		try {
			is = mContext.getResources().getAssets().open("www/cordova_plugins.js");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		if(is != null) {
			// InputStreamReader uses the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				StringBuilder code = new StringBuilder();
				String buff;
				while((buff = reader.readLine()) != null) {
					// Lines are joined with "\n", so the text ends with a newline and any "\r\n"
					// endings become "\n".
					code.append(buff + "\n");
				}
				return code.toString();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					// Closing the reader also closes the asset stream.
					reader.close();
				} catch(IOException e) {
				}
			}
		} else {
			return null;
		}
	}
	
	public ArrayList<Plugin> getNonInstalledPluginList(List<Plugin> plugins) {
		ArrayList<Plugin> nonInstalledPlugins = new ArrayList<Plugin>();
		
		// The asset is read and parsed again on every call.
		List<Plugin> currentPlugins = getPlugins();

		for (Plugin plugin : plugins) {
			boolean isExist = false;
			for (Plugin compPlugin : currentPlugins) {
				// Names are compared exactly and case-sensitively, unlike the case-insensitive
				// sort. Duplicates in the input are all kept.
				if (plugin.getName().equals(compPlugin.getName())) {
					isExist = true;
					break;
				}
			}
			
			if (!isExist) {
				nonInstalledPlugins.add(plugin);
			}
		}
		return nonInstalledPlugins;
	}
	
	class PluginComparator implements Comparator<Plugin> {
		public int compare(Plugin a, Plugin b) {
			// toLowerCase uses the default locale.
			String aPlugin = a.getName().toLowerCase();
		    String bPlugin = b.getName().toLowerCase();
		    return aPlugin.compareTo(bPlugin);
		}
	}
}
