/*
 * Runs a set of ExpandItem buttons as one menu. expand and contract start every item's animation
 * together and call the caller's listener once, after the last item finishes; close snaps all
 * items back without animating. Two flags gate these calls: one marks an animation in progress,
 * and the other marks the menu as open. The open flag is set at the start of expand and cleared at
 * the start of contract or by close.
 */
package mobi.evvanix.plugins.debugger.view.debugmenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ExpandItemList
{
    private List<ExpandItem> mItems;
    private boolean mIsAnimating;
    private boolean mIsExpanding;
    
    public ExpandItemList() {
        this.mItems = new ArrayList<ExpandItem>();
        this.mIsAnimating = false;
        this.mIsExpanding = false;
    }
    
    public void init() {
        for (final ExpandItem item : this.mItems) {
            item.init();
        }
        this.mIsAnimating = false;
        this.mIsExpanding = false;
    }
    
    public void add(final ExpandItem item) {
        this.mItems.add(item);
    }
    
    /**
     * Scans the whole list, so with duplicate ids the last match wins; returns null when nothing
     * matches.
     */
    public ExpandItem getExpandItemByViewId(final int view_id) {
        ExpandItem item = null;
        if (this.mItems != null) {
            for (final ExpandItem i : this.mItems) {
                if (i.getViewId() == view_id) {
                    item = i;
                }
            }
        }
        return item;
    }
    
    /**
     * Removes the items but leaves both flags unchanged.
     */
    public void clear() {
        this.mItems.clear();
    }
    
    public boolean isAnimating() {
        return this.mIsAnimating;
    }
    
    public boolean isExpanding() {
        return this.mIsExpanding;
    }
    
    /**
     * Ignored while animating or already open; the open flag is set before any item moves.
     */
    public void expand(final int duration, final TransitionListener listener) {
        if (this.mIsAnimating || this.mIsExpanding) {
            return;
        }
        this.mIsAnimating = true;
        this.mIsExpanding = true;
        // The latch serves as a count of unfinished items; with three items, the listener fires on
        // the third onEnd. With no items nothing counts down, so the listener is never called and
        // the animating flag stays set until init.
        final CountDownLatch countDownLatch = new CountDownLatch(this.mItems.size());
        for (final ExpandItem item : this.mItems) {
            item.expand(duration, new ExpandItem.TransitListener() {
                @Override
                public void onEnd() {
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0) {
                        ExpandItemList.this.mIsAnimating = false;
                        listener.onEnd();
                    }
                }
            });
        }
    }
    
    public void contract(final int duration, final TransitionListener listener) {
        if (this.mIsAnimating || !this.mIsExpanding) {
            return;
        }
        this.mIsAnimating = true;
        // The open flag is cleared at the start, so isExpanding already reads false during the
        // contract animation.
        this.mIsExpanding = false;
        final CountDownLatch countDownLatch = new CountDownLatch(this.mItems.size());
        for (final ExpandItem item : this.mItems) {
            item.contract(duration, new ExpandItem.TransitListener() {
                @Override
                public void onEnd() {
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0) {
                        ExpandItemList.this.mIsAnimating = false;
                        listener.onEnd();
                    }
                }
            });
        }
    }
    
    public void close() {
        // Requires an open, idle menu. Items jump back at once and no listener is called.
        if (this.mIsAnimating || !this.mIsExpanding) {
            return;
        }
        for (final ExpandItem item : this.mItems) {
            item.close();
        }
        this.mIsExpanding = false;
    }
    
    public interface TransitionListener
    {
        void onEnd();
    }
}
