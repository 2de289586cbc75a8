/*
 * Loads a cloud project's cached icon in the background and shows it in a pair of image views.
 * CacheFileManager looks up the bitmap by project id. When one is found, the icon is shown and the
 * star appears only for starred projects. When none is found, both views are set INVISIBLE, which
 * hides them but keeps their layout space.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import mobi.evvanix.plugins.debugger.model.CloudProject;

public class ShowProjectIconTask extends AsyncTask<Void, Void, Bitmap> {

	private Context mContext;
	private ImageView mIconView;
	private ImageView mStarView;
	private CloudProject mProject;

	public ShowProjectIconTask(Context context, ImageView iconView,
			ImageView starView, CloudProject project) {

		mContext = context;
		mIconView = iconView;
		mStarView = starView;
		mProject = project;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		CacheFileManager cacheFileManager = CacheFileManager
				.getInstance(mContext);
		return cacheFileManager.getIconBinary(mProject.getId());
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp != null) {
			mIconView.setImageBitmap(bmp);
			mIconView.setVisibility(View.VISIBLE);
			mStarView.setVisibility((mProject.isStarred() ? View.VISIBLE : View.INVISIBLE));
		} else {
			mIconView.setVisibility(View.INVISIBLE);
			mStarView.setVisibility(View.INVISIBLE);
		}
	}

}
