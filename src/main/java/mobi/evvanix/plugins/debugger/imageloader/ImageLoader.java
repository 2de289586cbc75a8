package mobi.evvanix.plugins.debugger.imageloader;

import android.content.Context;

import java.io.File;

public class ImageLoader {

	/**
	 * Deletes the cached images: the project list's image disk cache (getCacheDir()/images) and the
	 * project icons kept by CacheFileManager (getFilesDir()/cache/project_icons).
	 */
	public static void clearCache(Context context) {
		delete(new File(context.getCacheDir(), "images"));
		delete(new File(context.getFilesDir(), "cache/project_icons"));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}
}
