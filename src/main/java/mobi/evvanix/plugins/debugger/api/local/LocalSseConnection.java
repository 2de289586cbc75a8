/*
 * Keeps a server-sent-events connection to one paired local server and turns its events into
 * queued commands. The EventSource is built with client id hash and credential headers, a proxy
 * chosen for the host, and device data encrypted with the pairing key as the body. Each event is
 * decrypted with the same key and parsed as JSON. Unless it is a keepalive or exit, it is queued
 * and scheduled for the base class to run. State changes are broadcast under 'sse.action.local'
 * with the server, with mFailCount and m401ErrorFlag deciding when a change is reported.
 */
package mobi.evvanix.plugins.debugger.api.local;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.github.eventsource.client.EventSource;
import com.github.eventsource.client.EventSourceHandler;
import com.github.eventsource.client.MessageEvent;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.concurrent.Executors;

import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.api.BaseSseConnection;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;
import mobi.evvanix.plugins.debugger.util.Util;

import org.json.JSONObject;

public class LocalSseConnection extends BaseSseConnection {
	private LocalServer mServer;
	private URI mSseUri;
	private final String TAG = this.getClass().getName();
	public static final String INTENT_SERVER = "sse.intent.server";
	private int mFailCount = 0;
	private boolean m401ErrorFlag = false;
	private Context mContext;

	public enum ServerState {
		FOUND, LOST, UNPAIR;
	}

	public LocalSseConnection(Context context, LocalServer server) {
		super(context, "sse.action.local");
		mContext = context;
		mServer = server;
		setEventSource();
	}

	/**
	 * If the server cannot give an SSE URI, no event source is set and the method returns without
	 * error.
	 */
	public void setEventSource() {
		String clientIdHash = DebuggerConfig.getClientIdHash(mContext);
		try {
			mSseUri = mServer.getSseURI();
		} catch (IllegalStateException e) {
			return;
		} catch (URISyntaxException e) {
			return;
		}

		HashMap<String, String> header = new HashMap<String, String>();
		header.put("X-Evvanix-Client-Id-Hash", clientIdHash);
		header.put("X-Evvanix-Client-Credential", mServer.getClientCredential());


		Proxy proxy = NetworkUtil.getProxy(mSseUri.getHost());
		super.setEventSource(new EventSource(Executors.newSingleThreadExecutor(), RECONNECT_TIME_MILLIS, mSseUri, proxy, getEventSourceHandler(), header, mServer.encryptByPairingKey(getDeviceData())));
	}

	/**
	 * Returns null if the device data cannot be built or encoded.
	 */
	private byte[] getDeviceData() {
		try {
			String data = Util.jsonToRequestParameter(DebuggerConfig.getDeviceData(mContext));
			return data.getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private EventSourceHandler getEventSourceHandler() {
		return new EventSourceHandler() {
			@Override
			public void onConnect() {
			}

			@Override
			public void onError(Throwable e) {
				// A 401 is spotted by the error message being exactly '401'. Only the first 401 in
				// a row is broadcast as FAIL_401 and skips the count. Later ones count like other
				// errors until a message clears the flag.
				if (String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED).equals(e.getMessage())) {
					if(!m401ErrorFlag) {
						m401ErrorFlag = true;
						sendBroadcast(ConnectionState.FAIL_401);
						return;
					}
				}
				mFailCount++;
				// Uses ==, so OFFLINE is broadcast only when the count reaches RETRY_COUNT
				// exactly, and only if the connection was up. Setting mShowOnlineToastFlag makes
				// the next message broadcast ONLINE.
				if(mFailCount==RETRY_COUNT) {
					mShowOnlineToastFlag = true;
					if(isConnected()) {
						sendBroadcast(ConnectionState.OFFLINE);
					}
					setConnected(false);
				}
			}

			@Override
			public void onMessage(String event, MessageEvent message) throws Exception {
				// Any message, keepalive included, marks the connection alive and resets both
				// failure trackers.
				setConnected(true);
				mFailCount = 0;
				m401ErrorFlag = false;
				if(mShowOnlineToastFlag) {
					sendBroadcast(ConnectionState.ONLINE);
					mShowOnlineToastFlag = false;
				}
				// GET 
				String body = message.data;
				// DECODE
				byte[] decrypted = mServer.decryptByPairingKey(body);
				// The decrypted bytes are decoded with the platform default charset.
				JSONObject  json = new JSONObject(new String(decrypted));
				SseMessage sseMessage = new SseMessage(mServer.getId(), json);

				String action = sseMessage.getActionName();
				// Keepalive and exit carry no command, so they only refresh the connection state.
				if (!(action.equals("keepalive") 
						|| action.equals("exit"))) {
					Log.d(TAG, "Local SSE message action = "+action);
					addCommandQueue(sseMessage);
					scheduleRunCommand();
				}
			}
		};
	}

	/**
	 * Receivers read the server from INTENT_SERVER and the ConnectionState from 'sse.intent.type'.
	 */
	private void sendBroadcast(ConnectionState type) {
		Intent intent = new Intent("sse.action.local");
		intent.putExtra(INTENT_SERVER, mServer);
		intent.putExtra("sse.intent.type", type);
		sendBroadcast(intent);
	}
}
