/*
 * Runs one project sync behind a progress dialog. The project is either a cloud project or a local
 * project, passed as a Serializable under KEY_PROJECT_ENTRY in the arguments. onCreate starts a
 * background tree task, which reports back through the OnProjectSyncListener callbacks:
 * onStartSync stores the file total, onProgress moves the bar on the UI thread, and onFinishSync
 * or onError ends the run. Whichever of mProject and mLocalProject is set records the mode, and
 * cancel and error handling branch on it. Outcomes go to an optional OnSyncFinishListener set with
 * setSyncFinishListener, and on cancel also to the host activity if it implements that interface.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.LoginActivity;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.listener.OnLogInListener;
import mobi.evvanix.plugins.debugger.listener.OnProjectSyncListener;
import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.LoginResult;
import mobi.evvanix.plugins.debugger.task.GetLocalProjectTreeTask;
import mobi.evvanix.plugins.debugger.task.GetProjectTreeTask;
import mobi.evvanix.plugins.debugger.task.LogoutTask;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;

public class ProjectSyncDialogFragment extends BaseDialogFragment implements OnProjectSyncListener{

	public static final String KEY_PROJECT_ENTRY = "project_entry";
	private CloudProject mProject;
	private LocalProject mLocalProject;
	private ProgressDialog mDialog;
	private GetProjectTreeTask mProjectTreeTask;
	private GetLocalProjectTreeTask mLocalProjectTreeTask;
	private int mTotalFileNumber;
	private OnSyncFinishListener mSyncFinishListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps onCreate from running again on a configuration change, so
		// startSync, and with it the task, is not restarted when the activity is recreated.
		setRetainInstance(true);
		startSync();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = getProgressDialog();
		mDialog.setTitle(getString(R.string.monacad_sync));
		mDialog.setMessage(getString(R.string.monacad_sync_check_files));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Stays indeterminate until the first onProgress call supplies a maximum.
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(true);
		
		//hide the progress number text until the file count is known.
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				setProgressNumberVisibilityForcibly(View.INVISIBLE);
			}
		});
		return mDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The cloud task is both interrupted through AsyncTask.cancel and flagged with setCancel,
		// while the local task only gets the flag.
		if(mProject != null && mProjectTreeTask != null){
			if(!mProjectTreeTask.isCancelled()){
				mProjectTreeTask.cancel(true);
			}
			mProjectTreeTask.setCancel();
		}else if(mLocalProject != null){
			mLocalProjectTreeTask.setCancel();
		}
		
		try{
			if(mSyncFinishListener != null){
				mSyncFinishListener.onSyncCanceled();
			}
		
			// The host activity is notified in addition to any listener set directly, so an
			// activity registered both ways gets onSyncCanceled twice.
			if(getActivity() instanceof OnSyncFinishListener){
				((OnSyncFinishListener)getActivity()).onSyncCanceled();
			}
		}catch(ClassCastException e){
			e.printStackTrace();
		}
		super.onCancel(dialog);
	}

	private void startSync() {
		// The argument's runtime type picks the mode; if it is neither type, no task starts and
		// the dialog stays indeterminate.
		if(getArguments().getSerializable(KEY_PROJECT_ENTRY) instanceof CloudProject){
			mProject = (CloudProject) getArguments().getSerializable(KEY_PROJECT_ENTRY);
			if(NetworkUtil.isConnected(getApplicationContext())){
				// The task receives the project id and the last stored API token as its two
				// parameters.
				String[] params = {mProject.getId(), LoginHistoryManager.getLastLoginApiToken(getApplicationContext())};
				mProjectTreeTask = new GetProjectTreeTask(getApplicationContext(), mProject);
				mProjectTreeTask.setListener(this);
				mProjectTreeTask.execute(params);
			}else{
				// With no network, this 403 error takes the non-401 branch of onError, which
				// dismisses the dialog and reports a cancel.
				onError(new APIError(403, getApplicationContext().getString(R.string.monacad_no_connection_available)));
			}
		}else if(getArguments().getSerializable(KEY_PROJECT_ENTRY) instanceof LocalProject){
			mLocalProject = (LocalProject)getArguments().getSerializable(KEY_PROJECT_ENTRY);
			mLocalProjectTreeTask = new GetLocalProjectTreeTask(getApplicationContext(), mLocalProject, this);
			mLocalProjectTreeTask.execute();
		}
	}

	@Override
	public void onStartSync(int totalFileNumber) {
		mTotalFileNumber = totalFileNumber;
	}

	@Override
	public void onProgress(final int progress) {
		final int fTotal = mTotalFileNumber;
		// The callback value counts the files still left: with 10 files and 3 remaining, the bar
		// is set to 7 of 10.
		final int fProgress = fTotal - progress;
		// Skipped once the fragment is detached, since getActivity would then be null.
		if(getActivity() != null && isAdded()){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mDialog.setMax(fTotal);
					mDialog.setIndeterminate(false);
					setProgressNumberVisibilityForcibly(View.VISIBLE);
					mDialog.setMessage(getString(R.string.monacad_sync_files));
					mDialog.setProgress(fProgress);
				}
			});
		}
	}

	@Override
	public void onFinishSync() {
		// The sync timestamp and finish callback happen only while attached, but the dialog is
		// dismissed either way; allowing state loss keeps the dismiss from throwing if the
		// activity state is already saved.
		if(isAdded()){
			if(mProject != null){
				mProject.updateSyncTimestamp(getApplicationContext(), System.currentTimeMillis());
			}else if(mLocalProject != null){
				mLocalProject.updateSyncTimestamp(getApplicationContext(), System.currentTimeMillis());
			}
			
			if(mSyncFinishListener != null){
				mSyncFinishListener.onSyncFinished();
			}			
		}
		dismissAllowingStateLoss();
	}

	@Override
	public void onError(APIError error) {
		if(error.getErrorCode() == APIError.CODE_HTTP_401){
			//token is expired
			if(mLocalProject != null){
				LocalServerManager serverManager = LocalServerManager.getInstance(getApplicationContext());
				LocalServer server = serverManager.get(mLocalProject.getServerId());
				if(server != null){
					serverManager.unpair(server);
				}
				if(mSyncFinishListener != null){
					mSyncFinishListener.onSyncCanceled();
				}
				mDialog.dismiss();
				return;
			}
			CloudWebService ws = CloudWebService.getInstance(getApplicationContext());
			// For cloud projects a token login is tried; on success startSync runs again from the
			// start, reading the token again from LoginHistoryManager.
			ws.loginByToken(new OnLogInListener() {
				@Override
				public void onLogin(LoginResult result) {
					startSync();
				}
				
				@Override
				public void onError(APIError error) {
					// A 503 from the login attempt only reports a cancel. Any other failure logs
					// out, then opens LoginActivity with the activities above it cleared and
					// finishes the current one.
					if(error.getErrorCode() == HttpURLConnection.HTTP_UNAVAILABLE){
						if(mSyncFinishListener != null){
							mSyncFinishListener.onSyncCanceled();
						}
					}else{
						new LogoutTask(getApplicationContext(), getActivity().getFragmentManager()){
							@Override
							protected void onPostExecute(Boolean result) {
								Intent intent = new Intent(getActivity(), LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								getActivity().finish();
							}
						}.execute();
					}
				}
			});
		}else{
			// Every error code other than 401 ends the sync as a cancel.
			dismissAllowingStateLoss();
			if(mSyncFinishListener != null){
				mSyncFinishListener.onSyncCanceled();
			}
		}
	}
	
	private void setProgressNumberVisibilityForcibly(int visibility){
		//the progress number views are private fields of ProgressDialog, so reach them by reflection.
 		try{
			Class<TextView> klass = TextView.class;
			Method method = klass.getMethod("setVisibility", int.class);
			// Field names are matched case-insensitively against ProgressDialog's declared fields;
			// any reflection failure is only logged, and the numbers stay as they were.
			for(Field field : ProgressDialog.class.getDeclaredFields()){
				if(field.getName().equalsIgnoreCase("mProgressNumber") 
						|| field.getName().equalsIgnoreCase("mProgressPercent")){
					field.setAccessible(true);
					method.invoke((TextView)field.get(mDialog), visibility);
				}
			}
		}catch(Exception c){
			c.printStackTrace();
			DebuggerLog.e("Exception occured in ProjectSyncFragment.setProgressNumberVisibilityForcibly()");
		}
	}

	public void setSyncFinishListener(OnSyncFinishListener listener){
		mSyncFinishListener = listener;
	}
	
	
	/**
	 * callbacks for activities which use this DialogFragment. 
	 *
	 */
	public interface OnSyncFinishListener{
		/**
		 * When the sync has finished successfully.
		 */
		public void onSyncFinished();
		
		/**
		 * When the sync has been canceled or has failed.
		 */
		public void onSyncCanceled();
	}
}
