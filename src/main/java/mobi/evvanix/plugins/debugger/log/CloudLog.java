/*
 * Immutable record of one console log entry for upload: source, type, message, line number and an
 * optional URL, each fixed at construction and read through getters.
 */
package mobi.evvanix.plugins.debugger.log;

public class CloudLog {

	private final String mSource;
	private final String mType;
	private final String mMessage;
	private final int    mLine;
	private final String mUrl;

	/**
	 * Source, type and message must not be null, since new String on null throws
	 * NullPointerException; url alone may be null and is then stored as null.
	 */
	public CloudLog(String source, String type, String message, int line,  String url) {
		mSource = new String(source);
		mType = new String(type);
		mMessage = new String(message);
		mLine = line;

		if (url == null) {
			mUrl = null;
		} else {
			mUrl  = new String(url);
		}
	}

	public String getSource() {
		return mSource;
	}

	public String getType() {
		return mType;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getLine() {
		return mLine;
	}

	public String getUrl() {
		return mUrl;
	}
}
