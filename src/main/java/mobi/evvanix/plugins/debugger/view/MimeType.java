package mobi.evvanix.plugins.debugger.view;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of the project files served to the WebView, chosen by file extension.
 */
public class MimeType {

	private static final String DEFAULT = "application/octet-stream";
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		// These are flat extension/type pairs, so the array length must stay even or pairs[i + 1]
		// runs past the end. Keys are lower case because lookups are lowercased.
		String[] pairs = {
				"html", "text/html", "htm", "text/html", "js", "application/javascript",
				"css", "text/css", "json", "application/json", "xml", "text/xml", "txt", "text/plain",
				"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
				"svg", "image/svg+xml", "ico", "image/x-icon", "webp", "image/webp", "bmp", "image/bmp",
				"woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf",
				"mp3", "audio/mpeg", "wav", "audio/wav", "ogg", "audio/ogg", "mp4", "video/mp4"
		};
		for (int i = 0; i < pairs.length; i += 2) {
			TYPES.put(pairs[i], pairs[i + 1]);
		}
	}

	/**
	 * @param path a file path or URL; a query string or fragment is ignored.
	 * @return the MIME type of its extension, or application/octet-stream when unknown.
	 */
	public static String get(String path) {
		if (path == null) {
			return DEFAULT;
		}
		// For example, "a/b/app.JS?v=2#top" becomes "a/b/app.JS", then "app.JS", then the
		// extension "js", which gives application/javascript.
		String name = path.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// A name without a dot, such as "README" or an empty name after a trailing "/", gets the
		// default.
		if (dot < 0) {
			return DEFAULT;
		}
		// Locale.US keeps lowercasing the same under every device locale, for example Turkish,
		// where "I" would otherwise lower to a dotless i.
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		String type = TYPES.get(ext);
		if (type == null) {
			// The table takes precedence. The platform map is asked only for extensions the table
			// lacks.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type != null ? type : DEFAULT;
	}
}
