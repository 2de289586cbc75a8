/*
 * Integer group ids for the main list, plus a map from a local server's state to the group its
 * items belong in. Used as group ids with MainListItemComparator, lower ids sort first: paired
 * entries come before available ones, then cloud, then local projects.
 */
package mobi.evvanix.plugins.debugger.adapter.item;

import java.util.HashMap;

import mobi.evvanix.plugins.debugger.model.LocalServerState;

public class MainListGroup {
    public static final int ID_LOCAL_TITLE_PAIRED = 0;
    public static final int ID_LOCAL_ITEM_PAIRED = 1;
    public static final int ID_LOCAL_TITLE_AVAILABLE = 4;
    public static final int ID_LOCAL_ITEM_AVAILABLE = 5;
    public static final int ID_CLOUD_TITLE = 6;
    public static final int ID_CLOUD_STATE = 7;
    public static final int ID_CLOUD_ITEM = 8;
    public static final int ID_LOCAL_PROJECT_TITLE = 9;
    public static final int ID_LOCAL_PROJECT_ITEM = 10;

    /**
     * Double-brace subclass of HashMap; the serialVersionUID is there because HashMap is
     * Serializable.
     */
    public static final HashMap<LocalServerState, Integer> ID_LOCAL_ITEM = new HashMap<LocalServerState, Integer>() {
        private static final long serialVersionUID = 1L;
        {
            put(LocalServerState.AVAILABLE, ID_LOCAL_ITEM_AVAILABLE);
            put(LocalServerState.PAIRED, ID_LOCAL_ITEM_PAIRED);
        }
    };
}
