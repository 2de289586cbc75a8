/*
 * Models a cloud project built from a JSON object: the base fields, owner and chat data, created
 * and modified times, a tag list and an optional two-language notice. Callers filter projects by
 * tags, format the two times for display with the device's date format, flip an in-memory star
 * flag, and keep a per-project sync timestamp in the preferences returned by
 * EspManager.getForCloudTime. Every instance sits in the cloud item group of the main list.
 */
package mobi.evvanix.plugins.debugger.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evvanix.plugins.debugger.storage.EspManager;
import mobi.evvanix.plugins.debugger.util.DateUtil;
import mobi.evvanix.plugins.debugger.adapter.item.MainListGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudProject extends BaseProject {

    private static final String KEY_SYNC_TIMESTAMP = "sync_timestamp";

    private static final long serialVersionUID = 1L;

    private String mPushProjectId;
    private String mCordovaVersion;
    private String mProjectUrl;
    private String mIconPath;
    private String mInspectorJsFile;
    private boolean mIsStarred;
    private String mChatUrl;
    private String mSharedBy;
    private String mSharedByIcon;
    private String mCreatedAt;
    private String mModifiedAt;
    private List<String> mTags = new ArrayList<String>();
    private Map<String, String> mNotifyMessage;

    public CloudProject(JSONObject project) throws JSONException {
        super(project);
        this.mPushProjectId = project.optString("pushProjectId");
        this.mIconPath = project.optString("icon");
        this.mInspectorJsFile = project.optString("inspectorJsFile");
        this.mIsStarred = project.optBoolean("starred", false);
        this.mChatUrl = project.optString("chatUrl", "");
        this.mSharedBy = project.optString("ownerName", "");
        this.mSharedByIcon = project.optString("ownerIcon", "");
        this.mCreatedAt = project.optString("createdAt", "");
        this.mModifiedAt = project.optString("modifiedAt", "");
        this.mCordovaVersion = project.optString("cordovaVersion", "");
        // The notice stays null unless the object has both a non-empty "ja" and a non-empty "en"
        // string; for example {"ja":"x","en":""} leaves it null, so callers must handle null.
        this.mNotifyMessage = null;
        JSONObject messages = project.optJSONObject("notifyMessage");
        if (messages != null) {
            String ja = messages.optString("ja", null);
            String en = messages.optString("en", null);
            if (ja != null && !ja.equals("") && en != null && !en.equals("")) {
                this.mNotifyMessage = new HashMap<String, String>();
                this.mNotifyMessage.put("ja", ja);
                this.mNotifyMessage.put("en", en);
            }
        }
        // Tags are read last; without a "tags" array the exception is swallowed and mTags stays
        // empty.
        setTagFromJson(project);
    }

    /**
     * Id-only form: every other field stays null or false, and the tag list stays empty.
     */
    public CloudProject(String id) {
        super(id);
    }

    /**
     * Changes only the in-memory flag; nothing here writes it to the server or to preferences.
     */
    public void flipStarred() {
        setStarred(!isStarred());
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Any failure, whether the date format is not a SimpleDateFormat or the stored text cannot be
     * parsed, yields the placeholder "-" instead of an exception.
     */
    public String getFormatCreatedAt(Context context) {
        String formatedCreatedAt = "-";
        try {
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
            formatedCreatedAt = sdf.format(DateUtil.parse(mCreatedAt));
        } catch (Exception e) {
            // ignore
        }
        return formatedCreatedAt;
    }

    public String getModifiedAt() {
        return mModifiedAt;
    }

    /**
     * Same fallback to "-" as getFormatCreatedAt, applied to the modified time.
     */
    public String getFormatModifiedAt(Context context) {
        String formatedModifiedAt = "-";
        try {
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
            formatedModifiedAt = sdf.format(DateUtil.parse(mModifiedAt));
        } catch (Exception e) {
            // ignore
        }
        return formatedModifiedAt;
    }

    private void setTagFromJson(JSONObject project) {
        try {
            // getJSONArray throws when the key is absent, which leaves mTags as the empty list.
            JSONArray tags = project.getJSONArray("tags");
            // The list is replaced before the loop, so if reading an element throws, the tags read
            // before it remain.
            mTags = new ArrayList<String>();
            for (int index = 0; index < tags.length(); index++) {
                mTags.add(tags.getString(index));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when ownerName was non-empty; the JSON form defaults it to "" and the id-only form
     * leaves it null, and both give false.
     */
    public boolean isShared() {
        return (getSharedBy() != null && !getSharedBy().equals(""));
    }

    /**
     * Returns the field itself, not a copy, so changes made by the caller alter this project's
     * tags.
     */
    public List<String> getTags() {
        return mTags;
    }

    /**
     * True only when every filter tag is present; an empty filter always matches.
     */
    public boolean hasTags(List<String> tagsFilter) {
        for (String tag : tagsFilter) {
            if (!mTags.contains(tag)) {
                return false;
            }
        }
        return true;
    }

    public String getSharedByIcon() {
        return mSharedByIcon;
    }

    public String getChatUrl() {
        return mChatUrl;
    }

    public String getSharedBy() {
        return mSharedBy;
    }

    public void setStarred(boolean starred) {
        this.mIsStarred = starred;
    }

    public boolean isStarred() {
        return mIsStarred;
    }

    public String getProjectUrl() {
        return mProjectUrl;
    }

    /**
     * Appends a fixed path to the project URL; for example "u" becomes "u/assets/www/index.html".
     */
    public String getEntryHtmlUrl() {
        return mProjectUrl + "/assets/www/index.html";
    }

    public String getIconPath() {
        return mIconPath;
    }

    public String getPushProjectId() {
        return mPushProjectId;
    }

    public String getInspectorJsUri() {
        return mInspectorJsFile;
    }

    public String getCordovaVersion() {
        return mCordovaVersion;
    }

    /**
     * Null when the JSON lacked either language; otherwise the map holds exactly the keys "ja" and
     * "en".
     */
    public Map<String, String> getNotifyMessage() {
        return mNotifyMessage;
    }

    @Override
    public String toString() {
        return getName() + "(" + getId() + "), entryHtmlUrl:" + getEntryHtmlUrl();
    }

    /**
     * Keys take the form "<id>_sync_timestamp", for example "p1_sync_timestamp" for id "p1",
     * giving one entry per project.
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
        // Returns 0 when no timestamp was ever stored for this project.
        SharedPreferences pref = EspManager.getForCloudTime(context);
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
        // commit writes synchronously and reports whether the write reached storage.
        return editor.commit();
    }

    @Override
    public int getListGroupId() {
        // Every cloud project belongs to the same list group.
        return MainListGroup.ID_CLOUD_ITEM;
    }

    @Override
    public long getListItemId() {
        // The item id is the constant 1 for every instance.
        return 1;
    }
}
