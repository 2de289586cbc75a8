/*
 * Captures the Cordova web view as a bitmap and stores it in a temporary cache file, then reports
 * the path or an error message to a listener. The capture happens in onPreExecute, either by
 * drawing the system web view onto a canvas or by reading the Crosswalk TextureView, and the
 * result is held in mCache. doInBackground only writes mCache to disk. onPostExecute recycles the
 * bitmap and clears the view's drawing cache.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;

public class TakeScreenshotTask extends MyAsyncTask<Void, Void, String> {

	private Context mContext;
	private FragmentManager mFragmentManager;
	private ProgressDialogFragment mDialog;
	private OnTakeScreenshotListener mListener;
	/**
	 * Fallback text passed to onError when no step sets a more specific one, for example when the
	 * Crosswalk path finds no TextureView and mCache stays null.
	 */
	private String mMessage = "error";
	private Bitmap mCache;
	private CordovaWebView mAppView;

	public TakeScreenshotTask(Context context, FragmentManager fragmentManager,
			CordovaWebView appView, OnTakeScreenshotListener listener) {
		mContext = context;
		mFragmentManager = fragmentManager;
		mListener = listener;
		mAppView = appView;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialogFragment();
		mDialog.setMessage(mContext.getString(R.string.monacad_please_wait));
		mDialog.setCancelable(false);
		mDialog.show(mFragmentManager);

		try {
			if (mAppView.getView() instanceof SystemWebView) {
				mCache = getScreenshot();
			} else {
				mCache = getScreenshotForXwalk();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			mCache = null;
			mMessage = mContext.getString(R.string.monacad_error_out_of_memory_take);
		}
	}

	@Override
	protected String doInBackground(Void... params) {

		if (isCancelled()) {
			return null;
		}
		// A null mCache means capture failed in onPreExecute, so nothing is stored and
		// onPostExecute reports mMessage.
		if (mCache == null) {
			return null;
		}

		try {
			CacheFileManager manager = CacheFileManager.getInstance(mContext);
			return manager.storeBmpTemporary(mCache);

		} catch (IOException e) {
			e.printStackTrace();
			mMessage = mContext.getString(R.string.monacad_error_out_of_memory_save);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		// The bitmap is released before the cancellation check, so a cancelled task also frees it.
		// A cancelled task then returns without touching the dialog, the listener or the drawing
		// cache.
		if (mCache != null) {
			mCache.recycle();
			mCache = null;
		}
		if (isCancelled()) {
			return;
		}

		mDialog.dismiss();

		if (path != null) {
			mListener.onSuccess(path);
		} else {
			mListener.onError(mMessage);
		}

		mAppView.getView().destroyDrawingCache();
		mAppView.getView().setDrawingCacheEnabled(false);

	}

	private Bitmap getScreenshot() {
		// RGB_565 uses two bytes per pixel and drops alpha, so a 1080x1920 view takes 1080 * 1920
		// * 2 = 4,147,200 bytes, half what ARGB_8888 would need.
		return getScreenshot(Bitmap.Config.RGB_565);
	}

	private Bitmap getScreenshot(Bitmap.Config config) {
		int width = mAppView.getView().getWidth();
		int height = mAppView.getView().getHeight();

		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		mAppView.getView().layout(0, 0, width, height);
		mAppView.getView().draw(canvas);

		return bitmap;
	}

	public interface OnTakeScreenshotListener {
		void onSuccess(String path);

		void onError(String message);
	}

	/**
	 * Get screenshot for Crosswalk WebView. You can not get screenshot in usual
	 * way. You have to capture bitmap of TextureView for take Screenshot.
	 */
	private Bitmap getScreenshotForXwalk() {
		TextureView textureview = findXWalkTextureView((ViewGroup) mAppView.getView());
		// findXWalkTextureView returns null when no match exists; then there is no screenshot.
		return textureview == null ? null : textureview.getBitmap();
	}

	/**
	 * Find the TextureView which exists inside the XWalkView.
	 */
	private TextureView findXWalkTextureView(ViewGroup parent) {
		// Depth-first search: children are scanned in order, and each ViewGroup is searched fully
		// before its later siblings, so the first match in that order wins. A TextureView counts
		// only when its parent's class name contains "XWalk".
		for (int i = 0, max = parent.getChildCount(); i < max; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof TextureView) {
				if (child.getParent().getClass().toString().contains("XWalk")) {
					return (TextureView) child;
				}
			} else if (child instanceof ViewGroup) {
				TextureView textureview = findXWalkTextureView((ViewGroup) child);
				if (textureview != null) {
					return textureview;
				}
			}
		}
		return null;
	}
}
