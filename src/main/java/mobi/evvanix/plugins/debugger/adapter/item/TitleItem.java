/*
 * A heading row for one list group; its item id is fixed at 0, so within its group it sorts ahead
 * of any entry with a positive item id.
 */
package mobi.evvanix.plugins.debugger.adapter.item;

public class TitleItem implements MainListItemInterface {

    private final int mGroupId;
    private final String mTitle;

    public TitleItem(int groupId, String title) {
        mGroupId = groupId;
        mTitle = new String(title);
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int getListGroupId() {
        return mGroupId;
    }

    @Override
    public long getListItemId() {
        return 0;
    }

}
