package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * The horizontal twin of LockableScrollView. While it is locked, move events
 * are not intercepted, so the view doesn't scroll even if the user tries to
 * scroll it.
 */
public class LockableHorizontalScrollView extends HorizontalScrollView {

	private boolean mIsLocking = false;

	public LockableHorizontalScrollView(Context context) {
		super(context);
	}

	public LockableHorizontalScrollView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public LockableHorizontalScrollView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only move events are affected by the lock, as in LockableScrollView.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && !canScroll()) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Decides whether this view may scroll.
	 * @return 'true' if it is not locked and its content is wider than this view, otherwise 'false'.
	 */
	protected boolean canScroll(){
		if(mIsLocking)			return false;

		View child = getChildAt(0);
		if (child != null) {
			// For example, with width 300 and padding 10 + 10, a 280-wide child gives 300 < 300,
			// which is false, so there is no scroll. A 281-wide child scrolls.
			return getWidth() < child.getWidth() + getPaddingLeft() + getPaddingRight();
		}
		// Without a child there is nothing to scroll.
		return false;
	}

	/**
	 * locking or unlocking the scroll
	 * @param lock 'true' to lock, 'false' to unlock.
	 */
	public void requestLock(boolean lock){
		// The lock is checked only in onInterceptTouchEvent. A drag this view has already
		// intercepted goes on scrolling.
		mIsLocking = lock;
	}
}
