package mobi.evvanix.plugins.debugger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public class NetworkUtil {

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedToWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The proxy the system selects for the host, or Proxy.NO_PROXY when there is none.
	 */
	public static Proxy getProxy(String host) {
		try {
			List<Proxy> proxies = ProxySelector.getDefault().select(new URI("http", host, null, null));
			if (proxies != null && !proxies.isEmpty() && proxies.get(0) != null) {
				return proxies.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Proxy.NO_PROXY;
	}
}
