/*
 * Process-wide in-memory store of WebView console messages in arrival order, with one optional
 * listener that is told after each add or clear.
 */
package mobi.evvanix.plugins.debugger.log;

import android.webkit.ConsoleMessage;

import java.util.LinkedList;
import java.util.List;

public class ConsoleLogManager {

	public interface OnLogModifiedListener {
		public void onClear();
		public void onAdd();
	}

	private static ConsoleLogManager sInstance;
	private List<ConsoleMessage> mLogs;

	private OnLogModifiedListener mListener;

	private ConsoleLogManager() {
		mLogs = new LinkedList<>();
	}

	public static ConsoleLogManager getInstance() {
		if (sInstance == null) {
			sInstance = new ConsoleLogManager();
		}
		return sInstance;
	}

	public void clear() {
		mLogs.clear();
		if (mListener != null) {
			mListener.onClear();
		}
	}

	/**
	 * Only one listener is held; setting a new one replaces the old.
	 */
	public void setListener(OnLogModifiedListener l) {
		mListener = l;
	}

	public void removeListener() {
		mListener = null;
	}

	public void add(ConsoleMessage msg) {
		mLogs.add(msg);
		if (mListener != null) {
			mListener.onAdd();
		}
	}

	/**
	 * Returns the live list, not a copy, so later add and clear calls change what the caller sees.
	 */
	public List<ConsoleMessage> getList() {
		return mLogs;
	}
}
