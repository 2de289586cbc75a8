/*
 * Models a project held on a local server: the base fields plus its directory, the server's id,
 * name and IP, a last-synced string and a Cordova version. The server fields, the last-synced
 * string and the version can be changed through setters, and the version reads as "Unknown" while
 * unset. A per-project sync timestamp is kept in the preferences returned by
 * EspManager.getForCloudTime.
 */
package mobi.evvanix.plugins.debugger.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import mobi.evvanix.plugins.debugger.storage.EspManager;
import mobi.evvanix.plugins.debugger.adapter.item.MainListGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalProject extends BaseProject {
    private static final String CORDOVA_VERSION_UNKNOWN = "Unknown";

    private static final String KEY_SYNC_TIMESTAMP = "sync_timestamp";

    private static final long serialVersionUID = 1L;

    private String mDirectory;
    private String mCordovaVersion;
    private String mServerId;
    private String mServerName;
    private String mServerIp;
    private String mLastSynced;

    public LocalProject(JSONObject project) throws JSONException {
        super(project);
        // optString yields an empty string for each missing key, so these fields are never null in
        // this form, while the id-only form leaves them all null.
        this.mDirectory = project.optString("directory");
        this.mServerId = project.optString("serverId");
        this.mServerName = project.optString("serverName");
        this.mServerIp = project.optString("serverIp");
        this.mLastSynced = project.optString("lastSynced");
        this.mCordovaVersion = project.optString("cordovaVersion");
    }

    public LocalProject(String id) {
        super(id);
    }

    public void setServerId(String serverId) {
        this.mServerId = serverId;
    }

    public void setServerName(String serverName) {
        this.mServerName = serverName;
    }

    public void setServerIp(String serverIp) {
        this.mServerIp = serverIp;
    }

    public String getDirectory() {
        return mDirectory;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getServerIp() {
        return mServerIp;
    }

    public String getServerId() {
        return mServerId;
    }

    /**
     * Same key scheme and same preferences as CloudProject, so a local and a cloud project with
     * equal ids read and write one shared timestamp entry.
     */
    private String getSyncTimestampKey() {
        return getId() + "_sync_timestamp";
    }

    /**
     * Get sync timestamp.
     *
     * @param context
     *            context
     * @return timestamp
     */
    public long getSyncTimestamp(Context context) {
        SharedPreferences pref = EspManager.getForCloudTime(context);
        // Returns 0 when nothing was stored for this id.
        return pref.getLong(getSyncTimestampKey(), 0);
    }

    /**
     * Update sync timestamp.
     *
     * @param context
     *            context
     * @param timestamp
     *            timestamp
     * @return whether the commit succeeded
     */
    public boolean updateSyncTimestamp(Context context, long timestamp) {
        SharedPreferences pref = EspManager.getForCloudTime(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(getSyncTimestampKey(), timestamp);
        return editor.commit();
    }

    public String getLastSynced() {
        return mLastSynced;
    }

    public void setLastSynced(String lastSynced) {
        this.mLastSynced = lastSynced;
    }

    public String getCordovaVersion() {
        // Null or empty maps to "Unknown", so the result is never empty.
        if (TextUtils.isEmpty(mCordovaVersion)) {
            return CORDOVA_VERSION_UNKNOWN;
        }
        return mCordovaVersion;
    }

    public void setCordovaVersion(String cordovaVersion) {
        this.mCordovaVersion = cordovaVersion;
    }

    /**
     * False for null, empty or the literal "Unknown", so storing "Unknown" through the setter
     * still counts as not set.
     */
    public boolean isSetCordovaVersion() {
        return !TextUtils.isEmpty(this.mCordovaVersion)
                && !CORDOVA_VERSION_UNKNOWN.equals(this.mCordovaVersion);
    }

    @Override
    public int getListGroupId() {
        // Every local project falls in the local project list group, with the item id 1.
        return MainListGroup.ID_LOCAL_PROJECT_ITEM;
    }

    @Override
    public long getListItemId() {
        return 1;
    }
}
