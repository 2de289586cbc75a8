/*
 * Saves the user-painted screenshot to the device gallery and reports the outcome as a toast.
 * doInBackground takes the painted bitmap and uses the MediaStore route on Android 10 (API 29) and
 * later, or the cache-file route before that. It then recycles the bitmap. Both routes return a
 * user-facing string: a success text, or a failure message with the exception name appended.
 * onPostExecute dismisses the progress dialog and shows that string.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;
import mobi.evvanix.plugins.debugger.util.Util;
import mobi.evvanix.plugins.debugger.view.PaintableImageView;

public class SaveScreenshotTask extends MyAsyncTask<Void, Void, String> {

	private PaintableImageView mImageView;
	private Context mContext;
	private FragmentManager mFragmentManager;
	private ProgressDialogFragment mDialog;

	public SaveScreenshotTask(Context context,
			FragmentManager fragmentManager, PaintableImageView imageView) {
		mContext = context;
		mFragmentManager = fragmentManager;
		mImageView = imageView;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialogFragment();
		mDialog.setMessage(mContext
				.getString(R.string.monacad_please_wait));
		mDialog.show(mFragmentManager);
	}

	@Override
	protected String doInBackground(Void... params) {
		Bitmap bitmap = mImageView.getPaintedBitmap();
		String path = "";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			path = saveImageToGalleryAndroid10(bitmap);
		} else {
			path = saveImageToGalleryBeforeAndroid10(bitmap);
		}
		// Recycling frees the pixel memory once either save route has finished, so this bitmap
		// object must not be drawn or read again afterwards.
		bitmap.recycle();
		return path;
	}

	protected String saveImageToGalleryAndroid10(Bitmap bitmap) {
		// Only the date taken, in milliseconds, and the MIME type are supplied. On success this
		// route returns the content URI string, not a file path or a "saved to" text.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		ContentResolver resolver = mContext.getContentResolver();
		// insert returns null when the media store cannot take the image.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return mContext.getString(R.string.monacad_failed_to_save);
		}
		try (
				ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
		) {
			FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
			// PNG is lossless, so the quality value 100 has no effect. The stream is closed here,
			// and the file descriptor is closed by the try-with-resources block.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return mContext.getString(R.string.monacad_failed_to_save) + " FileNotFoundException";
		} catch (IOException e) {
			e.printStackTrace();
			return mContext.getString(R.string.monacad_failed_to_save) + " IOException";
		}
		return uri.toString();
	}

	protected String saveImageToGalleryBeforeAndroid10(Bitmap bitmap) {
		try {
			CacheFileManager manager = CacheFileManager.getInstance(mContext);
			// Before Android 10, CacheFileManager writes the file and Util.addImageToGallery then
			// registers it with the gallery. Running out of memory at any point here gets its own
			// message instead of an exception name.
			String path = manager.saveToExternalDir(bitmap);
			Util.addImageToGallery(path, mContext);
			return mContext.getString(R.string.monacad_saved_to) + path;

		} catch (IOException e) {
			e.printStackTrace();
			return mContext.getString(R.string.monacad_failed_to_save) + " IOException";
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return mContext.getString(R.string.monacad_error_out_of_memory_save);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		mDialog.dismiss();
		Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
	}

}
