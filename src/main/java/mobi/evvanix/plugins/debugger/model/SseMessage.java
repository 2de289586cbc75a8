package mobi.evvanix.plugins.debugger.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One command of an SSE stream: {"action", "projectId", "path", "body" (Base64 file content,
 * optional), "contentHash"}. A missing key reads as null. Local messages also carry the id of the
 * PC server they came from; cloud messages have a null server id.
 */
public class SseMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mServerId;
	private final String mActionName;
	private final String mProjectId;
	private final String mPath;
	private final String mBody;
	private final String mContentHash;

	public SseMessage(JSONObject json) {
		this(null, json);
	}

	public SseMessage(String serverId, JSONObject json) {
		mServerId = serverId;
		mActionName = get(json, "action");
		mProjectId = get(json, "projectId");
		mPath = get(json, "path");
		mBody = get(json, "body");
		mContentHash = get(json, "contentHash");
	}

	private static String get(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	public String getServerId() {
		return mServerId;
	}

	public String getActionName() {
		return mActionName;
	}

	public String getProjectId() {
		return mProjectId;
	}

	public String getPath() {
		return mPath;
	}

	public String getBody() {
		return mBody;
	}

	public String getContentHash() {
		return mContentHash;
	}
}
