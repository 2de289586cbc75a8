package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.LinkedList;

/**
 * This class is a view for paintable view on Capture Screen.
 */
public class PaintableImageView extends ImageView {
	// the paths that a user drew on a screen.
	private LinkedList<PaintPath> mPathList = new LinkedList<PaintableImageView.PaintPath>();

	// a path that a user is drawing now.
	private PaintPath mCurrentPath;

	// the drawing settings that is used by line paths.
	private Paint mPaint;

	// last point coordinates that were captured during drawing to a screen
	private float mPosX = 0;
	/**
	 * Smoothed pen position; each move only covers part of the distance to the finger, see
	 * ACTION_MOVE.
	 */
	private float mPosY = 0;

	private boolean mIsPaintActive = false;

	public void setIsPaintActive(boolean isPaintActive) {
		this.mIsPaintActive = isPaintActive;
	}

	/**
	 * Width in pixels of every stroke drawn with the paint from setColor.
	 */
	private static final float STROKE_WIDTH = 5.0f;

	/**
	 * the path that a user drew on a screen combined paint information
	 */
	private class PaintPath extends Path {
		/**
		 * Each path keeps the Paint it was started with, so a later setColor changes only new
		 * strokes.
		 */
		private Paint paint;
	}

	/**
	 * Sets the drawing paint for this view.
	 * 
	 * @param color
	 *            defines drawing color with integer value.
	 */
	public void setColor(int color) {
		// A new Paint object is made instead of changing the old one, so paths already drawn keep
		// their colour.
		mPaint = new Paint();
		mPaint.setColor(color);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		mPaint.setAntiAlias(true); // Defines if antialias is activated
									// (yes/no) -> Eliminating curve issue
		mPaint.setStyle(Paint.Style.STROKE); // Defines if internal form should be
										// filled (Fill/Stroke)
		mPaint.setStrokeCap(Paint.Cap.ROUND); // Defines type of line ends (Butt,
										// Round, Square)
		mPaint.setStrokeJoin(Paint.Join.ROUND); // Defines type of angle when 2 lines
											// intersects
	}

	/**
	 * Creates capture image view
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 *            Base style for this view
	 */
	public PaintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Creates capture image view
	 * 
	 * @param context
	 * @param attrs
	 *            attribute for extract parameters from xml
	 */
	public PaintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates capture image view
	 * 
	 * @param context
	 */
	public PaintableImageView(Context context) {
		super(context);
	}

	/**
	 * Deletes last painted path.
	 */
	public void undo() {
		// Removing the last finished path on an empty list is a no-op; the stroke in progress is
		// also dropped.
		mPathList.pollLast();
		mCurrentPath = null;
		invalidate();
	}

	/**
	 * Callback method for touch event
	 * 
	 * @param event
	 *            The touch event variable
	 * @return 'true' if action is performed 'false' if action isn't performed
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while inactive lets the touch pass to views underneath.
		if (!mIsPaintActive) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mCurrentPath = new PaintPath();
			// Until setColor has been called mPaint is null, and a path started then has no paint
			// to draw with.
			mCurrentPath.paint = mPaint;
			mPosX = event.getX();
			mPosY = event.getY();
			mCurrentPath.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move covers 1/1.4 of the gap to the finger: at x=0 with the finger at 14, mPosX
			// becomes 10, smoothing the line.
			final double MOVING_DELAY = 1.4;
			// Calculate the position of the drawing point while delaying it
			mPosX += (event.getX() - mPosX) / MOVING_DELAY;
			mPosY += (event.getY() - mPosY) / MOVING_DELAY;
			// A move with no preceding DOWN, such as one right after undo, starts a new path here
			// with the current paint.
			if (mCurrentPath == null) {
				mCurrentPath = new PaintPath();
				mCurrentPath.paint = mPaint;
				mCurrentPath.moveTo(mPosX, mPosY);
			}
			mCurrentPath.lineTo(mPosX, mPosY);
			invalidate(); // Redraw
			break;
		case MotionEvent.ACTION_UP: {
			// After an undo during the stroke with no move since, there is no path to end.
			if (mCurrentPath == null) {
				break;
			}
			// The final segment goes to the exact touch point so the stroke ends under the finger
			// despite smoothing.
			mCurrentPath.lineTo(event.getX(), event.getY());
			mPathList.add(mCurrentPath);
			invalidate();
			mCurrentPath = null;
		}
		}

		return true;
	}

	/**
	 * Get current viewed bitmap that is modified by paint
	 * 
	 * @return current viewed bitmap that is modified by paint
	 */
	public Bitmap getPaintedBitmap() {
		// Works only when the drawable is a BitmapDrawable; the copy is mutable so the paths can
		// be drawn onto it, and RGB_565 drops any alpha.
		Bitmap newBitmap = ((BitmapDrawable) this.getDrawable()).getBitmap()
				.copy(Bitmap.Config.RGB_565, true);
		Canvas canvas = new Canvas(newBitmap);
		for (PaintPath path : mPathList) {
			canvas.drawPath(path, path.paint);
		}

		if (mCurrentPath != null) {
			// The unfinished stroke is included so the result matches what is on screen.
			canvas.drawPath(mCurrentPath, mPaint);
		}

		return newBitmap;
	}

	/**
	 * Draw function for this view
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so the paths appear on top of it.
		super.onDraw(canvas);
		for (PaintPath path : mPathList) {
			canvas.drawPath(path, path.paint);
		}
		if (mCurrentPath != null) {
			canvas.drawPath(mCurrentPath, mPaint);
		}
	}
}
