/*
 * Process-wide holder of the SSE connection to the cloud server and of the receiver for its
 * events. connectSse, reconnectSse and closeSse each start a new thread and return at once, so the
 * connection field changes later on that thread. isConnected reports false until a connection
 * exists and reports itself connected.
 */
package mobi.evvanix.plugins.debugger.manager;

import android.content.Context;

import mobi.evvanix.plugins.debugger.api.cloud.CloudSseConnection;
import mobi.evvanix.plugins.debugger.receiver.CloudSseReceiver;

public class CloudServerManager {

	private static CloudServerManager mInstance;

	private Context mContext;

	private CloudSseConnection mSseConnection;

		// receiver for SSE
		private CloudSseReceiver mCloudSseReceiver = null;

	private CloudServerManager (Context context) {
		mContext = context;
	}

	public static CloudServerManager getInstance(Context context){
		if(mInstance == null){
			mInstance = new CloudServerManager(context);
		}
		return mInstance;
	}

	/**
	 * Closes any connection in the background and drops the singleton, so the next getInstance
	 * builds a new manager with no receiver.
	 */
	public void clear(){
		if(mSseConnection != null){
			closeSse();
		}

		// clear singleton instance
		mInstance = null;
	}

	/**
	 * Leaves an existing connected connection alone; otherwise it builds a new one and connects
	 * it.
	 */
	public synchronized void connectSse(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if ((mSseConnection == null) || !mSseConnection.isConnected()) {
					mSseConnection = new CloudSseConnection(mContext);
					mSseConnection.connect();
				}
			}
		}).start();
	}

	/**
	 * Unlike connectSse, this reuses an existing connection after resetting its event source, and
	 * connects even when the connection already reports itself connected.
	 */
	public synchronized void reconnectSse(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mSseConnection == null) {
					mSseConnection = new CloudSseConnection(mContext);
				} else {
					mSseConnection.setEventSource();
				}
				mSseConnection.connect();
			}
		}).start();
	}

	public synchronized void closeSse(){
		new Thread(new Runnable() {
			@Override
			public void run(){
					if(mSseConnection != null){
						mSseConnection.close();
						mSseConnection = null;
					}
				}
			}
		).start();
	}

	public boolean isConnected() {
		if (mSseConnection != null) {
			return mSseConnection.isConnected();
		} else {
			return false;
		}
	}

	public CloudSseReceiver getCloudSseReceiver() {
		return mCloudSseReceiver;
	}

	public void setCloudSseReceiver (CloudSseReceiver cloudSseReceiver) {
		mCloudSseReceiver = cloudSseReceiver;
	}
}
