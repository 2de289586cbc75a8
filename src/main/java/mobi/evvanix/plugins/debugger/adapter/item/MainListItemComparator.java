/*
 * Orders list entries by group id ascending, then by item id ascending within a group. Example:
 * group 1 sorts before group 5 because 1 - 5 = -4.
 */
package mobi.evvanix.plugins.debugger.adapter.item;

import java.util.Comparator;

public class MainListItemComparator implements Comparator<MainListItemInterface> {

    @Override
    public int compare(MainListItemInterface left, MainListItemInterface right) {
        if (left.getListGroupId() == right.getListGroupId()) {
            if (left.getListItemId() == right.getListItemId()) return 0;

            // Item ids are long, so they are compared rather than subtracted, since their
            // difference would not fit the int result.
            if (left.getListItemId() < right.getListItemId()) {
                return -1;
            } else {
                return 1;
            }
        }

        return left.getListGroupId() - right.getListGroupId();
    }

}
