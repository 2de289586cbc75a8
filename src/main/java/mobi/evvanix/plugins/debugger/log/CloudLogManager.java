/*
 * Converts a WebView ConsoleMessage into a CloudLog. The source is "system" when the message has
 * no source id and "javascript" otherwise, the URL is that id made relative by the
 * CloudFileManager, and the type is the message level mapped to a lowercase name.
 */
package mobi.evvanix.plugins.debugger.log;

import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;

import mobi.evvanix.plugins.debugger.file.CloudFileManager;

public class CloudLogManager {

	public static CloudLog getCloudLog(ConsoleMessage consoleMessage, CloudFileManager fileManager) {
		String source = getCloudLogSource(consoleMessage.sourceId());
		String url = null;

		if (consoleMessage.sourceId() != null) {
			url = fileManager.getRelativeUri(consoleMessage.sourceId());
		}

		// message
		String message = "";

		// A null message becomes an empty string, so the contains checks and the CloudLog
		// constructor never see null.
		if (consoleMessage.message() != null) {
			message = consoleMessage.message();
		}

		String type;
		// Messages containing either DebuggerLog marker text are reported as debug whatever their
		// real level; for example, an ERROR whose text includes SECURITY_ERR becomes "debug".
		if (message.contains(DebuggerLog.SECURITY_ERR)) {
			type = getCloudLogType(MessageLevel.DEBUG);
		} else if (message.contains(DebuggerLog.ATTR_NODEVALUE)) {
			type = getCloudLogType(MessageLevel.DEBUG);
		} else {
			type = getCloudLogType(consoleMessage.messageLevel());
		}
		int line = consoleMessage.lineNumber();

		return new CloudLog(source, type, message, line, url);
	}

	/**
	 * Levels other than ERROR, WARNING and DEBUG, such as LOG or TIP, fall through to "info".
	 */
	private static String getCloudLogType(MessageLevel messageLevel) {
		if (MessageLevel.ERROR == messageLevel) {
			return "error";
		} else if (MessageLevel.WARNING == messageLevel) {
			return "warning";
		} else if (MessageLevel.DEBUG == messageLevel) {
			return "debug";
		} else {
			return "info";
		}
	}

	private static String getCloudLogSource(String consoleMessageSourceId) {
		if (consoleMessageSourceId == null) {
			return "system";
		} else {
			return "javascript";
		}
	}

}
