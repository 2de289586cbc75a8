package mobi.evvanix.plugins.debugger.api.cloud;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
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

import mobi.evvanix.plugins.debugger.api.BaseSseConnection;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;

import org.json.JSONObject;

public class CloudSseConnection extends BaseSseConnection {

    private final String TAG = getClass().getName();
    private Context mContext;
    private String mSseUrl = "";
    private String mLoginSession = "";
    private int mFailCount = 0;

    public CloudSseConnection(Context context) {

        super(context, "sse.action.cloud");
        mContext = context;
        setEventSource();
    }

    public void setEventSource() {

        mSseUrl = LoginHistoryManager.getCloudSseUrl(mContext);
        // With no stored SSE URL no event source is set, and the call returns without touching the
        // session.
        if (TextUtils.isEmpty(mSseUrl)) {
            return;
        }

        mLoginSession = LoginHistoryManager.getLastLoginSession(mContext);
        HashMap<String, String> headers = new HashMap<String, String>();
        // The stored login session is sent as the Cookie header, so a later change in session
        // needs a new event source.
        headers.put("Cookie", mLoginSession);

        try {
            URI uri = new URI(mSseUrl);
            Proxy proxy = NetworkUtil.getProxy(uri.getHost());

            super.setEventSource(
                    new EventSource(Executors.newSingleThreadExecutor(), RECONNECT_TIME_MILLIS, uri, proxy, getEventSourceHandler(), headers)
            );

        } catch (URISyntaxException e) {
        }
    }

    private EventSourceHandler getEventSourceHandler() {

        return new EventSourceHandler() {
            @Override
            public void onConnect() {
                // do nothing
            }

            @Override
            public void onError(Throwable e) {

                Log.w(TAG, "Cloud SSE Error : count = " + mFailCount + ", status = " + e.getMessage() + ", cause = " + e.getCause());

                // A 401 is not counted as a failure: if the stored URL and session are unchanged
                // since this source was built, the session is treated as rejected and FAIL_401 is
                // broadcast; otherwise a newer login exists, so the source is rebuilt and
                // reconnected.
                if (String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED).equals(e.getMessage())) {
                    setConnected(false);

                    if (mSseUrl.equals(LoginHistoryManager.getCloudSseUrl(mContext)) && mLoginSession.equals(LoginHistoryManager.getLastLoginSession(mContext))) {
                        // SSEエラー処理によるログアウト
                        sendBroadcast(ConnectionState.FAIL_401);
                    }
                    else {
                        setEventSource();
                        connect();
                    }
                    return;
                }

                // The state is broadcast only when the count reaches exactly RETRY_COUNT, so later
                // errors stay silent until a message resets the count to 0.
                mFailCount++;
                if (mFailCount == RETRY_COUNT) {
                    mShowOnlineToastFlag = true;
                    // OFFLINE means a working connection was lost; FAIL means no message has
                    // arrived yet.
                    if (isConnected()) {
                        sendBroadcast(ConnectionState.OFFLINE);
                    }
                    else {
                        sendBroadcast(ConnectionState.FAIL);
                    }
                }
            }

            @Override
            public void onMessage(String event, MessageEvent message) throws Exception {

                setConnected(true);
                mFailCount = 0;
                // ONLINE is broadcast once after a failure streak was reported, then the flag is
                // cleared.
                if (mShowOnlineToastFlag) {
                    sendBroadcast(ConnectionState.ONLINE);
                    mShowOnlineToastFlag = false;
                }

                JSONObject json = new JSONObject(message.data);
                SseMessage sseMessage = new SseMessage(json);

                String actionName = sseMessage.getActionName();
                // keepalive and exit messages only confirm liveness and are never queued as
                // commands.
                if (!(actionName.equals("keepalive") || actionName.equals("exit"))) {
                    Log.d(TAG, "Cloud SSE message action = " + actionName);
                    addCommandQueue(sseMessage);
                    scheduleRunCommand();
                }
            }
        };
    }

    private void sendBroadcast(ConnectionState state) {

        Intent intent = new Intent("sse.action.cloud");
        intent.putExtra("sse.intent.type", state);
        sendBroadcast(intent);
    }
}
