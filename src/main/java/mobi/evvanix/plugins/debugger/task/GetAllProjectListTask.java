/*
 * Refreshes the cloud project list and the list of every online local server at once, with one
 * thread per request, and waits in the background until all of them call back. Errors from the
 * callbacks are gathered in a synchronized list. A local server that answers 401 is unpaired
 * instead of being counted as an error. Back on the main thread, the listener gets onFinished when
 * nothing failed, onCloud401Error when any gathered error is a 401, and otherwise onError with all
 * reasons joined by newlines.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.manager.CloudProjectManager;
import mobi.evvanix.plugins.debugger.manager.LocalProjectManager;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;

public class GetAllProjectListTask extends AsyncTask<String, String, String>{

	private Context mContext;
	private CloudProjectManager mCloudProjectManager;
	private LocalServerManager mLocalServerManager;
	private LocalProjectManager mLocalProjectManager;
	private OnGetAllProjectListListener mListener;
	/**
	 * Written from the worker threads, hence the synchronized wrapper.
	 */
	private List<APIError> mApiErrorList;

	public GetAllProjectListTask(Context context, OnGetAllProjectListListener listener) {
		mContext = context;
		mLocalServerManager = LocalServerManager.getInstance(mContext);
		mLocalProjectManager = LocalProjectManager.getInstance(mContext);
		mApiErrorList = Collections.synchronizedList(new ArrayList<APIError>());
		mListener = listener;
	}

	/**
	 * Fetches the manager instances again on the main thread just before the background work
	 * starts.
	 */
	@Override
    protected void onPreExecute() {
		mCloudProjectManager = CloudProjectManager.getInstance(mContext);
		mLocalServerManager = LocalServerManager.getInstance(mContext);
		mLocalProjectManager = LocalProjectManager.getInstance(mContext);
	}

	@Override
	protected String doInBackground(String... params) {
		// Only servers online at this moment are queried; this snapshot keeps the latch count
		// equal to the number of requests started.
		List<LocalServer> servers = new ArrayList<LocalServer>();
		for(LocalServer server: mLocalServerManager){
			if(server.isStateOnline()) servers.add(server);
		}

		// One count per local server plus one for the cloud request, so two online servers give a
		// latch of 3. Each callback must count down exactly once, or await never returns.
		final CountDownLatch countDownLatch = new CountDownLatch(servers.size()+1);

		new Thread(new Runnable(){
			public void run(){
				CloudProjectManager.getInstance(mContext).getProjectList(mContext, new CloudProjectManager.OnGetCloudProjectListListener(){
					@Override
					public void onSuccess() {
						countDownLatch.countDown();
					}

					@Override
					public void onError(APIError error) {
						mApiErrorList.add(error);
						countDownLatch.countDown();
					}
				});
			}
		}).start();

		for(final LocalServer server: servers){
			new Thread(new Runnable(){
				public void run(){
					mLocalProjectManager.getProjectList(mContext, server, new LocalProjectManager.OnGetLocalProjectListListener(){
						@Override
						public void onSuccess() {
							countDownLatch.countDown();
						}
	
						@Override
						public void onError(APIError error) {
							// A 401 from a local server leads to unpairing it instead of adding an
							// error.
							if(error.getErrorCode() == APIError.CODE_HTTP_401){
								mLocalServerManager.unpair(server);
							}else{
								mApiErrorList.add(error);
							}
							countDownLatch.countDown();
						}
					});
				}
			}).start();
		}

		try{
			// Blocks this background thread until every request has called back; an interrupt ends
			// the wait early, and the errors gathered so far are used.
			countDownLatch.await();
		}catch(InterruptedException e){
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if(mApiErrorList.size() == 0){
			mListener.onFinished();
		}else{
			// Example: errors with reasons "A" and "B" give "A\nB"; count only decides whether a
			// newline comes before the next reason.
			StringBuilder str = new StringBuilder();
			int count = 1;
			for(APIError error: mApiErrorList){
				// A 401 anywhere in the list wins over all other errors, and the message built so
				// far is dropped.
				if(error.getErrorCode() == APIError.CODE_HTTP_401){
					mListener.onCloud401Error();
					return;
				}
				if(count > 1) str.append("\n");
				str.append(error.getReason());
				count++;
			}
			mListener.onError(str.toString());
		}
	}

	/**
	 * Exactly one of these is called per completed run, from onPostExecute.
	 */
	public interface OnGetAllProjectListListener{
		public void onError(String msg);
		public void onCloud401Error();
		public void onFinished();
	}
}
