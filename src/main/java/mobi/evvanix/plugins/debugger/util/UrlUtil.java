package mobi.evvanix.plugins.debugger.util;

public class UrlUtil {

	/**
	 * Every endpoint URL passes through here before use. The release build
	 * (DebuggerConfig.IS_STG false) uses URLs as given, so query strings and placeholders such as
	 * ":project_id" stay as they are.
	 */
	public static String enhance(String url, boolean isApi) {
		return url;
	}
}
