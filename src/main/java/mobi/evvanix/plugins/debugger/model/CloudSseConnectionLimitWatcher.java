/*
 * Polls the cloud web service on a Timer thread to learn whether the debugger connection limit is
 * exceeded, using the token from LoginHistoryManager.getLastLoginApiToken. A run does nothing
 * after stop() or while the cloud server is disconnected. When the result reports the limit
 * exceeded, the run broadcasts the counts and stops the watcher, so start() must be called again
 * to resume.
 */
package mobi.evvanix.plugins.debugger.model;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import mobi.evvanix.plugins.debugger.api.BaseSseConnection;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.manager.CloudServerManager;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the debugger connection limit every two minutes after start(), and broadcasts and stops
 * when the limit is exceeded.
 */
public class CloudSseConnectionLimitWatcher {
	
	/**
	 * 1000 * 60 * 2 = 120000 ms, used both as the first delay and as the repeat interval.
	 */
	private static final long WATCH_PERIOD = 1000*60*2;
	
	public static final String INTENT_CONNECTION_LIMIT = "cloud.sse.connection.limit.watcher";
	
	private Context mContext;
	private Timer mTimer;
	/**
	 * Checked at the start of each run, because Timer.cancel does not interrupt a run already in
	 * progress.
	 */
	private boolean mFinishFlag = false;
	
	public CloudSseConnectionLimitWatcher(Context context) {
		mContext = context;
	}

	public void start() {
		mFinishFlag = false;
		final CloudWebService ws = CloudWebService.getInstance(mContext);
    	TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				if (mFinishFlag) {
					return;
				}
				// check connecting
				if (!CloudServerManager.getInstance(mContext).isConnected()) {
					// The limit is not checked while the cloud server is disconnected; the next
					// run checks again.
					return;
				}
				
				// check connection limit
				JSONObject json = ws.checkDebuggerLimit(LoginHistoryManager.getLastLoginApiToken(mContext));
				
				// A null response or a status other than OK, compared ignoring case, skips this
				// run; a missing key throws JSONException, which is printed, and the next run
				// tries again.
				if (json != null) {
					try {
						String status = json.getString("status");
						if (status.equalsIgnoreCase("OK")) {
							JSONObject checkResult = json.getJSONObject("result");
							boolean isExceeded = checkResult.getBoolean("isExceeded");
							if (isExceeded) {
								HashMap<String, Integer> data = new HashMap<String, Integer>();
								data.put("numConnected", checkResult.getInt("numConnected"));
								data.put("numLimit", checkResult.getInt("numLimit"));
								
								// Receivers get the counts as a serializable HashMap under
								// INTENT_CONNECTION_LIMIT, with the keys numConnected and
								// numLimit.
								Intent intent = new Intent("sse.action.cloud");
								intent.putExtra(INTENT_CONNECTION_LIMIT, data);
								BaseSseConnection.sendBroadcast(mContext, intent);
								
								stop();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		mTimer = new Timer();
		// The check repeats every period until stop().
		mTimer.schedule(timerTask, WATCH_PERIOD, WATCH_PERIOD);
	}

	public void stop() {
		mFinishFlag = true;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
}
