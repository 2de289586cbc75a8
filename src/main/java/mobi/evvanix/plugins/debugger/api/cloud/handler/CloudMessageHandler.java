/*
 * Applies one server-pushed file event to the local copy of a project. A file manager scoped to
 * the message's project id is built up front. execute() rejects paths with a '..' segment, then
 * writes, deletes or makes a directory. A write takes its bytes from the Base64 body, or, when the
 * body is null, from a stream the cloud service opens with the last login token. Any exception is
 * logged and turns the result into false.
 */
package mobi.evvanix.plugins.debugger.api.cloud.handler;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.file.CloudFileManager;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.SseMessage;

public class CloudMessageHandler {
	private Context mContext;
	private SseMessage mSseMessage;
	private CloudFileManager mFileManager;
	
	public CloudMessageHandler(Context context, SseMessage msg) {
		mContext = context;
		mSseMessage = msg;
		mFileManager = new CloudFileManager(msg.getProjectId(), mContext);
	}
	
	/**
	 * Returns false for a rejected path or an exception, and the mkdirs() result when a directory
	 * is created. Otherwise it returns true, even for an unknown action, which does nothing.
	 */
	public boolean execute() {
		boolean result = true;
		String action    = mSseMessage.getActionName();
		String projectId = mSseMessage.getProjectId();
		String fileData  = mSseMessage.getBody(); // Base64 format.
		String path = mSseMessage.getPath();
		String hash  = mSseMessage.getContentHash();
		
		if (!isWithinProject(path)) {
			Log.e(this.getClass().getName(), "Invalid path: " + path);
			return false;
		}
		
		try {
			if (action.equals("fileSave")) {
				if (fileData != null) {
					byte[] buf = Base64.decode(fileData, Base64.DEFAULT); // Base64 format
					// An empty decoded body writes nothing, so any existing file is left as it
					// was.
					if (buf != null && buf.length > 0) {
						mFileManager.saveBinary(path, hash, buf, 0, buf.length);
					}
				} else {
					// Get file data from server.
					String[] params = new String[] {
							projectId,
							path,
							LoginHistoryManager.getLastLoginApiToken(mContext)
					};
					InputStream in = CloudWebService.getInstance(mContext).openInputStreamForProjectFileReadByte(params);
					// A null stream is skipped and the result stays true.
					if (in != null) {
						mFileManager.saveStream(path, hash, in);
					}
				}
			} else if (action.equals("fileDelete")) {
				mFileManager.deleteFile(path);
			} else if (action.equals("makeDir")) {
				// An existing directory is left alone and counts as success.
				File file = new File(mFileManager.getAbsolutePath(path));
				// Create directory.
				if (!file.exists()) {
					result = file.mkdirs();
				}
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(),  e.toString());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Splits on both '/' and '\\': 'a/../b' yields a, .., b and is refused, while 'a/..b' passes.
	 * A null path is accepted.
	 */
	private static boolean isWithinProject(String path) {
		if (path == null) {
			return true;
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
}
