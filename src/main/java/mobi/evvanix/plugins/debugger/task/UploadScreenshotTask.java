/*
 * Uploads the painted screenshot to a cloud project in the background behind a progress dialog,
 * then tells the listener the result. doInBackground returns null for success and an error message
 * otherwise. onPostExecute turns that into onUploaded or onError.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.FragmentManager;
import android.content.Context;

import java.util.Date;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;
import mobi.evvanix.plugins.debugger.util.DateUtil;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;
import mobi.evvanix.plugins.debugger.view.PaintableImageView;

public class UploadScreenshotTask extends MyAsyncTask<Void, Void, String> {

	private Context mContext;
	private FragmentManager mFragmentManager;
	private OnUploadListener mListener;
	private PaintableImageView mImageView;
	private String mProjectId;
	private ProgressDialogFragment mDialog;

	public UploadScreenshotTask(Context context,
			FragmentManager fragmentManager, OnUploadListener onUploadListener,
			PaintableImageView imageView, String projectId) {
		mContext = context;
		mFragmentManager = fragmentManager;
		mListener = onUploadListener;
		mImageView = imageView;
		mProjectId = projectId;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialogFragment();
		mDialog.setMessage(mContext.getString(R.string.monacad_please_wait));
		mDialog.show(mFragmentManager);
	}

	@Override
	protected String doInBackground(Void... params) {

		try {
			// Names the file from the current time as dash-separated year, month, day, hour,
			// minute and second, plus ".png", so two uploads within the same second get the same
			// name.
			String fileName = DateUtil.format(new Date(
					System.currentTimeMillis()), "yyyy-MM-dd-HH-mm-ss");
			CloudWebService service = CloudWebService
					.getInstance(mContext);
			// Only an OutOfMemoryError thrown while building or sending the bitmap becomes an
			// error result. Whatever sendScreenshot returns is not checked here.
			service.sendScreenshot(mProjectId,
					mImageView.getPaintedBitmap(), fileName + ".png");
		} catch (OutOfMemoryError e) {
			return mContext.getString(R.string.monacad_error_out_of_memory_upload);
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		mDialog.dismiss();
		if (result != null) {
			mListener.onError(result);
		} else if (mListener != null) {
			mListener.onUploaded();
		}
	}

	public interface OnUploadListener {
		void onError(String message);

		void onUploaded();
	}
}
