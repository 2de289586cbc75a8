package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be locked. While it is locked, move events
 * are not intercepted, so the view doesn't scroll even if the user tries to
 * scroll it.
 */
public class LockableScrollView extends ScrollView {

	/**
	 * Set only through requestLock; while true, canScroll returns false whatever the content
	 * height.
	 */
	private boolean mIsLocking = false;
	
	/***
	 * Constructor
	 * @param context
	 */
	public LockableScrollView(Context context) {
		super(context);
	}
	
	/***
	 * Constructor
	 * @param context
	 * @param attr
	 */
	public LockableScrollView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	/***
	 * Constructor
	 * @param context
	 * @param attr
	 * @param defStyle
	 */
	public LockableScrollView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {				
		// Masking with ACTION_MASK strips the pointer index, so multi-touch actions still match
		// the cases below.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			return super.onInterceptTouchEvent(event);
			
		case MotionEvent.ACTION_CANCEL:
			return super.onInterceptTouchEvent(event);

		case MotionEvent.ACTION_OUTSIDE:
			return super.onInterceptTouchEvent(event);
			
		// Only move events are affected by the lock. Returning false leaves them with the child,
		// so a drag never becomes a scroll, while DOWN and UP still reach ScrollView and keep its
		// gesture state consistent.
		case MotionEvent.ACTION_MOVE:
			if (canScroll()) {
				return super.onInterceptTouchEvent(event);
			} else {
				return false;
			}

		case MotionEvent.ACTION_POINTER_UP:
			return super.onInterceptTouchEvent(event);

		case MotionEvent.ACTION_UP:
			return super.onInterceptTouchEvent(event);
			
		default:
			return super.onInterceptTouchEvent(event);
		}
		
	}

	
	/**
	 * Decides whether this view may scroll.
	 * @return 'true' if it is not locked and its content is taller than this view, otherwise 'false'.
	 */
	protected boolean canScroll(){
	     
		//if this view is locked, it must not scroll.
		if(mIsLocking)			return false;
		
		//this decide the height of external view 
		//(this view is the top child view of ScrollView)
	    View child = getChildAt(0);
	    // With no child there is nothing to scroll, so false is returned.
	    if (child != null) {
	        int childHeight = child.getHeight();
	        // Scrolls only when the child plus vertical padding is taller than this view; a 500px
	        // child with 10px padding each side in a 500px view can scroll, a 480px child cannot.
	        return getHeight() < childHeight + getPaddingTop() + getPaddingBottom();
	    }
	    return false;
	}
	
	/**
	 * locking or unlocking the scroll
	 * @param lock 'true' to lock, 'false' to unlock.
	 */
	public void requestLock(boolean lock){
		mIsLocking = lock;
	}
}
