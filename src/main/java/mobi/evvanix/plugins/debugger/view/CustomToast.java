package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A toast drawn as an overlay window, so it stays visible over other apps and over the debugged
 * project. It needs the overlay permission (see checkOverlay). show() keeps it until hide() is
 * called; showAutoHide() hides it after AUTO_HIDE_DELAY.
 */
public class CustomToast {

	private static final long AUTO_HIDE_DELAY = 3500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	private View mView;
	private int mGravity = Gravity.BOTTOM;
	private int mX;
	private int mY;
	private boolean mShowing;

	public CustomToast() {
	}

	/**
	 * make a toast that contains only text. Tapping it hides it.
	 */
	public static CustomToast makeText(Context context, String text) {
		final CustomToast toast = new CustomToast();
		TextView textView = new TextView(context.getApplicationContext());
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setBackgroundColor(Color.argb(204, 0, 0, 0));
		textView.setTextColor(Color.WHITE);
		textView.setText(text);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toast.hide();
			}
		});
		toast.setView(textView);
		return toast;
	}

	/**
	 * @return true when the app may draw overlay windows (always below API 23).
	 */
	public static boolean checkOverlay(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
	}

	public void setView(View view) {
		mView = view;
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		mGravity = gravity;
		mX = xOffset;
		mY = yOffset;
	}

	/**
	 * show the toast until hide() is called.
	 */
	public void show() {
		addToWindow();
	}

	/**
	 * show the toast and hide it after a few seconds.
	 */
	public void showAutoHide() {
		// addToWindow, not show(): subclasses may route show() here.
		addToWindow();
		mHandler.removeCallbacks(mHideRunnable);
		mHandler.postDelayed(mHideRunnable, AUTO_HIDE_DELAY);
	}

	public void hide() {
		mHandler.removeCallbacks(mHideRunnable);
		if (mShowing) {
			mShowing = false;
			getWindowManager().removeView(mView);
		}
	}

	private void addToWindow() {
		// Without the overlay permission the window cannot be added, so nothing is shown.
		if (mView == null || mShowing || !checkOverlay(mView.getContext())) {
			return;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = mGravity;
		params.x = mX;
		params.y = mY;
		params.windowAnimations = android.R.style.Animation_Toast;
		getWindowManager().addView(mView, params);
		mShowing = true;
	}

	private WindowManager getWindowManager() {
		return (WindowManager) mView.getContext().getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
	}
}
