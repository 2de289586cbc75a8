/*
 * Sort keys for a main-list entry: its group and its position within it.
 */
package mobi.evvanix.plugins.debugger.adapter.item;

public interface MainListItemInterface {
    public int getListGroupId();
    public long getListItemId();
}
