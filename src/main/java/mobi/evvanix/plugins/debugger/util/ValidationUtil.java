package mobi.evvanix.plugins.debugger.util;

import org.json.JSONObject;

public class ValidationUtil {

	/**
	 * Dotted IPv4 address, four numbers from 0 to 255.
	 */
	public static boolean isIpAddress(String address) {
		if (address == null || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		for (String part : address.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPort(int port) {
		return port >= 1 && port <= 65535;
	}

	/**
	 * True only when the text is a JSON object.
	 */
	public static boolean isAPIResponse(String response) {
		if (response == null || !response.trim().startsWith("{")) {
			return false;
		}
		try {
			new JSONObject(response);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
