/*
 * Holds the marker strings that CloudLogManager uses to downgrade certain console messages, and
 * wraps Android Log behind SHOWS_DEBUGLOG.
 */
package mobi.evvanix.plugins.debugger.log;

import android.util.Log;

public class DebuggerLog {

	public final static String SECURITY_ERR = "SECURITY_ERR";

	public final static String ATTR_NODEVALUE = "'Attr.nodeValue' is deprecated. Please use 'value' instead.";


	/**
	 * While this is false, d and e write nothing.
	 */
	private static final boolean SHOWS_DEBUGLOG = false;

	public static void d(String msg){
		if(SHOWS_DEBUGLOG){
			Log.d("DEBUGGER", msg);
		}
	}
	public static void d(String tag, String msg){
		if(SHOWS_DEBUGLOG){
			Log.d(tag, msg);
		}
	}
	public static void e(String msg) {
		if(SHOWS_DEBUGLOG){
			Log.e("DEBUGGER", msg);
		}
	}
}
