/*
 * Controls the SSE lifecycle of the cloud and local server managers, together with network
 * monitoring and local discovery. registReceiver hands the stored receivers to both managers,
 * connects SSE, listens for connectivity changes and starts the local searcher and the
 * connection-limit watcher. unregistReceiver stops these and schedules SSE to close 4 seconds
 * later. A registReceiver call within that delay cancels the close, so connections stay open.
 * setCloudSseReceiver and setLocalSseReceiver must be called before registReceiver, because it
 * passes on the current fields.
 */
package mobi.evvanix.plugins.debugger.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import mobi.evvanix.plugins.debugger.api.local.handler.LocalFileDeleteMessageHandler;
import mobi.evvanix.plugins.debugger.api.local.handler.LocalMakeDirMessageHandler;
import mobi.evvanix.plugins.debugger.api.local.handler.LocalMessageHandler;
import mobi.evvanix.plugins.debugger.api.local.handler.LocalSaveFileMessageHandler;
import mobi.evvanix.plugins.debugger.model.CloudSseConnectionLimitWatcher;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.model.SubThread;
import mobi.evvanix.plugins.debugger.receiver.CloudSseReceiver;
import mobi.evvanix.plugins.debugger.receiver.LocalSseReceiver;

public class SseConnectionManager {

	/**
	 * Static, so every instance shares one lock and at most one pending delayed close.
	 */
	private static final Object lock = new Object();
	private static SubThread mClosingSseThread;
	private boolean mNetworkState;
	private Context mContext;
	private CloudServerManager mCloudServerManager;
	private LocalServerManager mLocalServerManager;
	
	public static boolean mIsEnabledReceiver = false;
	private CloudSseReceiver mCloudSseReceiver = null;
	private LocalSseReceiver mLocalSseReceiver = null;
	private CloudSseConnectionLimitWatcher mCloudSseConnectionLimitWatcher;
	
	public SseConnectionManager(Context context) {
		mContext = context;
		mCloudServerManager = CloudServerManager.getInstance(context);
		mLocalServerManager = LocalServerManager.getInstance(mContext);
		mCloudSseConnectionLimitWatcher = new CloudSseConnectionLimitWatcher(mContext);
	}
	
	public void registReceiver() {
		mCloudServerManager.setCloudSseReceiver(mCloudSseReceiver);
		mLocalServerManager.setLocalSseReceiver(mLocalSseReceiver);
		mIsEnabledReceiver = true;

		synchronized(lock) {
			// No close is pending, so connections are opened: cloud SSE only when a network is
			// available, local SSE always.
			if (mClosingSseThread == null) {
				if (isEnabledNetwork()) {
					mCloudServerManager.connectSse();
				}
	
				mLocalServerManager.connectSse();
			} else {
				// A close is pending and the connections were never closed, so it is cancelled
				// instead of reconnecting. The close thread checks isActive() under this same lock
				// before doing anything.
				mClosingSseThread.stopThread();
				mClosingSseThread = null;
			}
		}
	
		mContext.registerReceiver(mConnectivityChangeReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mLocalServerManager.runServerSearcher();
		
		mCloudSseConnectionLimitWatcher.start();
	}

	public void unregistReceiver() {
		mCloudSseConnectionLimitWatcher.stop();
		mLocalServerManager.stopServerSearcher();
		mContext.unregisterReceiver(mConnectivityChangeReceiver);
		mIsEnabledReceiver = false;
		// The receivers are cleared on both managers right after the close is scheduled, while the
		// actual close waits on the delay.
		closeSse();
		mCloudServerManager.setCloudSseReceiver(null);
		mLocalServerManager.setLocalSseReceiver(null);
	}
	
	private void closeSse() {
		synchronized(lock) {
			mClosingSseThread = new SubThread() {
				public void run() {
					try {
						// The 4000 ms wait lets an unregister followed by a re-register within
						// about 4 seconds keep the existing connections.
						Thread.sleep(4000);
					} catch (InterruptedException e) {
					}
					
					synchronized(lock) {
						if (isActive()) {
							mCloudServerManager.closeSse();
							mLocalServerManager.closeSse();
							// Clearing the field makes the next registReceiver open connections
							// again instead of cancelling.
							mClosingSseThread = null;
						}
					}
				}
			};
			mClosingSseThread.start();
		}
	}

	public void reconnectCloudSse() {
		if (isEnabledNetwork()) {
			mCloudServerManager.reconnectSse();
		}
	}
	
	public LocalMessageHandler getLocalMessageHandler(Context context, LocalServer server, SseMessage message) {
		// A handler is returned only when the message's server id matches this server's id. Action
		// names other than fileSave, fileDelete and makeDir give null.
		if (server.getId() == null || !server.getId().equals(message.getServerId())) {
			return null;
		}
				
		String name = message.getActionName();
		if (name.equals("fileSave")) {
			return new LocalSaveFileMessageHandler(context, server, message);
		}
		if (name.equals("fileDelete")) {
			return new LocalFileDeleteMessageHandler(context, server, message);
		}
		
		if (name.equals("makeDir")) {
			return new LocalMakeDirMessageHandler(context, server, message);
		}

		return null;
	}
	
	private boolean isEnabledNetwork() {
		ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// The result is cached in mNetworkState so the connectivity receiver can spot the next
		// transition to connected.
		mNetworkState = info != null && info.isConnectedOrConnecting();
		return mNetworkState;
	}
	
	private BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
						
			// The extra is read from the broadcast itself, and the bundle null check above keeps
			// this read from failing.
			NetworkInfo activeInfo = (NetworkInfo)intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (activeInfo == null || !activeInfo.isConnectedOrConnecting())  {
				Log.d("app", "There's no network connectivity");
				mNetworkState = false;
			} else {
				Log.d("app", "NetworkUtil " + activeInfo.getTypeName() + " connected");
				// Only a transition from no connectivity to connected reconnects, and only for
				// cloud SSE. For example: disconnected sets false, and the next connected
				// broadcast calls connectSse once; later connected broadcasts do nothing.
				if (!mNetworkState) {
					mCloudServerManager.connectSse();
				}
				mNetworkState = true;
			}
		}
	};
	
	public void setCloudSseReceiver(CloudSseReceiver receiver) {
		mCloudSseReceiver = receiver;
	}
	
	public void setLocalSseReceiver(LocalSseReceiver receiver) {
		mLocalSseReceiver = receiver;
	}
	
}
