/*
 * Holds the fields shared by cloud and local projects, either parsed from a JSON object or set
 * from an id alone, and exposes them read-only to subclasses and list adapters.
 */
package mobi.evvanix.plugins.debugger.model;

import java.io.Serializable;

import mobi.evvanix.plugins.debugger.adapter.item.MainListItemInterface;

import org.json.JSONObject;

public abstract class BaseProject implements Serializable , MainListItemInterface{
    protected Boolean isTranspilable;

    protected String mId;
    protected String mName;
    protected String mDescription;

    public BaseProject(JSONObject project) {
        // A missing isTranspilable key yields true, and the optString calls below yield an empty
        // string, never null, for missing keys.
        this.isTranspilable = project.optBoolean("isTranspilable", true);

        this.mId = project.optString("projectId");
        this.mName = project.optString("name");
        this.mDescription = project.optString("description");
    }

    /**
     * The id-only form leaves isTranspilable null, so getIsTranspilable returns null and unboxing
     * it to boolean throws.
     */
    public BaseProject(String mId) {
        this.mId = mId;
    }

    public Boolean getIsTranspilable() {
        return this.isTranspilable;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }
}
