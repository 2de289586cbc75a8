/*
 * Runs the full project list refresh while a non-cancelable progress dialog is shown. No listener
 * is given to the parent, and the completion step is replaced by one that only closes the dialog,
 * so the outcome is not forwarded anywhere.
 */
package mobi.evvanix.plugins.debugger.task;

import android.app.FragmentManager;
import android.content.Context;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;

public class GetAllProjectListDialogTask extends GetAllProjectListTask{

	private ProgressDialogFragment mDialog;
	private Context mContext;
	private FragmentManager mFragmentManager;

	public GetAllProjectListDialogTask(Context context, FragmentManager fragmentManager) {
		super(context, null);
		mContext = context;
		mFragmentManager = fragmentManager;
	}
	@Override
    protected void onPreExecute() {
		mDialog = new ProgressDialogFragment();
		// Not cancelable, so the dialog stays up until the refresh ends.
		mDialog.setCancelable(false);
		mDialog.setMessage(mContext.getString(R.string.monacad_project_updating));
		mDialog.show(mFragmentManager);
	}

	@Override
	protected void onPostExecute(String result) {
		// The parent's onPostExecute is not called, which is why the null listener passed to it is
		// never used.
		mDialog.dismiss();
	}
}
