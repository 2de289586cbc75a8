/*
 * Turns intents from the cloud SSE connection into handler calls on the activity's UI thread. It
 * is a plain class, not a BroadcastReceiver, so intents reach it only through direct calls to
 * onReceive. The "sse.intent.type" extra picks the path: a connection-state value goes to a
 * connection handler, and a message-type value goes to a message handler along with its message
 * extras. After that, and independently of the type, a connection-limit map extra leads to
 * onExceedLimit with a formatted text. The handlers are public, non-final methods, and their
 * versions here show toasts or do nothing.
 */
package mobi.evvanix.plugins.debugger.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.BaseSseConnection;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.view.EvvanixToast;

public class CloudSseReceiver {
    /**
     * Action name for cloud SSE intents; this class never reads it.
     */
    public static final String INTENT_ACTION_CLOUD = "sse.action.cloud";
    private Activity mActivity = null;

    public CloudSseReceiver(Activity parent) {
        mActivity = parent;
    }

    public void onReceive(Context context, Intent intent) {
        // The type is read on the calling thread; the dispatch itself runs later on the UI thread.
        final Object type = intent.getSerializableExtra("sse.intent.type");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null type or a type of neither enum skips both switches, and only the limit
                // check below runs.
                if (type instanceof BaseSseConnection.ConnectionState) {
                    switch ((BaseSseConnection.ConnectionState) type) {
                        case ONLINE:
                            CloudSseReceiver.this.onConnectionOnline(context, intent);
                            break;
                        case OFFLINE:
                            CloudSseReceiver.this.onConnectionOffline(context, intent);
                            break;
                        case FAIL_401:
                            CloudSseReceiver.this.onConnectionFail401(context, intent);
                            break;
                        case FAIL:
                            CloudSseReceiver.this.onConnectionFail(context, intent);
                            break;
                        default:
                            break;
                    }

                } else if (type instanceof BaseSseConnection.MessageType) {
                    switch ((BaseSseConnection.MessageType) type) {
                        case PROJECT_START:
                            // The message extra is passed on as is and may be null if the intent
                            // lacks it.
                            SseMessage message = (SseMessage) intent.getSerializableExtra("sse.intent.message");
                            CloudSseReceiver.this.onProjectStart(context, intent, message);
                            break;
                        case RESYNC:
                            message = (SseMessage) intent.getSerializableExtra("sse.intent.message");
                            CloudSseReceiver.this.onResync(context, intent, message);
                            break;
                        case LIVE_SYNC:
                            // Unchecked cast; the extra is assumed to be a serialized List of
                            // SseMessage.
                            List<SseMessage> messages = (List<SseMessage>) intent.getSerializableExtra("sse.intent.messages");
                            CloudSseReceiver.this.onLiveSync(context, intent, messages);
                            break;
                        default:
                            break;
                    }
                }

                // This check runs after the type dispatch for every intent, so one intent can
                // trigger both a state or message handler and onExceedLimit.
                Object limitWatcher = intent.getSerializableExtra("cloud.sse.connection.limit.watcher");
                if (limitWatcher instanceof HashMap<?, ?>) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Integer> limit = (HashMap<String, Integer>) limitWatcher;
                    // Both "numConnected" and "numLimit" must be present, since toString is called
                    // on each value. For example, 3 and 2 are formatted into the text as "3" and
                    // "2".
                    String message = context.getString(R.string.monacad_cloud_sse_connection_limit_exceed_message,
                            limit.get("numConnected").toString(), limit.get("numLimit").toString());
                    CloudSseReceiver.this.onExceedLimit(context, intent, message);
                }
            }
        });

    }

    public void onConnectionOnline(Context context, Intent intent) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.ONLINE,
                context.getString(R.string.monacad_toast_cloud_connected_title),
                context.getString(R.string.monacad_toast_cloud_connected_message)).show();
    }

    public void onConnectionOffline(Context context, Intent intent) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.OFFLINE,
                context.getString(R.string.monacad_toast_cloud_disconnected_title),
                context.getString(R.string.monacad_toast_cloud_disconnected_message)).show();
    }

    /**
     * Does nothing here; a 401 from the cloud connection has no visible effect unless a subclass
     * overrides this.
     */
    public void onConnectionFail401(Context context, Intent intent) {
    }

    public void onConnectionFail(Context context, Intent intent) {
        Toast.makeText(context, context.getString(R.string.monacad_cloud_error_connect_sse), Toast.LENGTH_LONG).show();
    }

    /**
     * The formatted limit text is built by onReceive but ignored here.
     */
    public void onExceedLimit(Context context, Intent intent, String message) {
    }

    /**
     * Rejects the command with a "cannot process" toast; onResync and onLiveSync show the same
     * toast.
     */
    public void onProjectStart(Context context, Intent intent, SseMessage message) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.NONE,
                R.string.monacad_toast_cannot_process_command_title,
                R.string.monacad_toast_cannot_process_command_message,
                true).show();
    }

    public void onResync(Context context, Intent intent, SseMessage message) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.NONE,
                R.string.monacad_toast_cannot_process_command_title,
                R.string.monacad_toast_cannot_process_command_message,
                true).show();
    }

    public void onLiveSync(Context context, Intent intent, List<SseMessage> messages) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.NONE,
                R.string.monacad_toast_cannot_process_command_title,
                R.string.monacad_toast_cannot_process_command_message,
                true).show();
    }
}
