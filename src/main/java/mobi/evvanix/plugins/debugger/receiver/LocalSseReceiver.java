/*
 * Turns intents from a local SSE connection into handler calls on the activity's UI thread,
 * passing each handler the LocalServer carried in the "sse.intent.server" extra. The
 * "sse.intent.type" extra may be a server state (found, lost, unpair), a connection state, or a
 * message type, and each value maps to one public handler. Unlike the display-only handlers, three
 * of them change shared state. When a server comes online, a project-list fetch starts. When it
 * goes offline, its projects are removed. A 401 failure unpairs the server. The manager singletons
 * are fetched on each onReceive before dispatch, so handlers must not run before the first intent.
 */
package mobi.evvanix.plugins.debugger.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.BaseSseConnection;
import mobi.evvanix.plugins.debugger.api.local.LocalSseConnection;
import mobi.evvanix.plugins.debugger.manager.LocalProjectManager;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.task.GetLocalProjectListTask;
import mobi.evvanix.plugins.debugger.view.CustomToast;
import mobi.evvanix.plugins.debugger.view.EvvanixToast;

public class LocalSseReceiver {
    /**
     * Action name for local SSE intents; this class never reads it.
     */
    public static final String INTENT_ACTION_LOCAL = "sse.action.local";
    private Activity mActivity = null;
    private LocalServerManager mLocalServerManager;
    private LocalProjectManager mLocalProjectManager;

    public LocalSseReceiver(Activity activity) {
        mActivity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        // Re-fetched on every intent so the handlers posted below always use a current instance
        // for this context.
        mLocalServerManager = LocalServerManager.getInstance(context);
        mLocalProjectManager = LocalProjectManager.getInstance(context);

        // Read once and passed to every handler. The handlers that call getInfoString or hand the
        // server to a manager need it to be non-null.
        final LocalServer server = (LocalServer) intent.getSerializableExtra("sse.intent.server");
        final Object type = intent.getSerializableExtra("sse.intent.type");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The branches are tried in this order. A type matching none of them, including
                // null, is ignored, and there is no limit-watcher check here.
                if (type instanceof LocalSseConnection.ServerState) {

                    switch ((LocalSseConnection.ServerState) type) {
                        case FOUND:
                            LocalSseReceiver.this.onFoundServer(context, intent, server);
                            break;
                        case LOST:
                            LocalSseReceiver.this.onLostServer(context, intent, server);
                            break;
                        case UNPAIR:
                            LocalSseReceiver.this.onUnpairServer(context, intent, server);
                            break;
                        default:
                            break;
                    }

                } else if (type instanceof BaseSseConnection.ConnectionState) {
                    switch ((BaseSseConnection.ConnectionState) type) {
                        case ONLINE:
                            LocalSseReceiver.this.onConnectionOnline(context, intent, server);
                            break;
                        case OFFLINE:
                            LocalSseReceiver.this.onConnectionOffline(context, intent, server);
                            break;
                        case FAIL_401:
                            LocalSseReceiver.this.onConnectionFail401(context, intent, server);
                            break;
                        case FAIL:
                            LocalSseReceiver.this.onConnectionFail(context, intent, server);
                            break;
                        default:
                            break;
                    }

                } else if (type instanceof BaseSseConnection.MessageType) {
                    switch ((BaseSseConnection.MessageType) type) {
                        case PROJECT_START:
                            SseMessage message = (SseMessage) intent.getSerializableExtra("sse.intent.message");
                            LocalSseReceiver.this.onProjectStart(context, intent, server, message);
                            break;
                        case RESYNC:
                            message = (SseMessage) intent.getSerializableExtra("sse.intent.message");
                            LocalSseReceiver.this.onResync(context, intent, server, message);
                            break;
                        case LIVE_SYNC:
                            // Unchecked cast; the extra is assumed to be a serialized List of
                            // SseMessage.
                            List<SseMessage> messages = (List<SseMessage>) intent.getSerializableExtra("sse.intent.messages");
                            LocalSseReceiver.this.onLiveSync(context, intent, server, messages);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    public void onFoundServer(Context context, Intent intent, LocalServer server) {
        // A found server is not paired here; the user only sees a "cannot pair" toast.
        CustomToast.makeText(context,  context.getString(R.string.monacad_toast_cannot_pair_message)).show();
    }

    /**
     * Losing a server has no effect here.
     */
    public void onLostServer(Context context, Intent intent, LocalServer server) {
    }

    public void onUnpairServer(Context context, Intent intent, LocalServer server) {
        // Appends the server's info string on a new line beneath the unpair text.
        EvvanixToast.makeText(context, EvvanixToast.ImageType.OFFLINE,
                context.getString(R.string.monacad_toast_local_connected_title),
                context.getString(R.string.str_monacad_local_server_unpair) + "\n" + server.getInfoString()).show();
    }

    public void onConnectionOnline(Context context, Intent intent, LocalServer server) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.ONLINE,
                context.getString(R.string.monacad_toast_local_connected_title),
                context.getString(R.string.monacad_toast_local_connected_message) + "\n" + server.getInfoString()).show();
        // Starts loading the project list for the server that just came online. Both callbacks are
        // empty, so nothing here reacts to whether the load succeeds or fails.
        new GetLocalProjectListTask(context, server, new LocalProjectManager.OnGetLocalProjectListListener() {
            @Override
            public void onSuccess() {}
            @Override
            public void onError(APIError error) {}
        }).execute();
    }

    public void onConnectionOffline(Context context, Intent intent, LocalServer server) {
        // The server's projects are removed before the toast, so its projects are gone even while
        // the toast is on screen.
        mLocalProjectManager.removeProjects(server);
        EvvanixToast.makeText(context, EvvanixToast.ImageType.OFFLINE,
                context.getString(R.string.monacad_toast_local_disconnected_title),
                context.getString(R.string.monacad_toast_local_disconnected_message) + "\n" + server.getInfoString()).show();
    }

    public void onConnectionFail401(Context context, Intent intent, LocalServer server) {
        // A 401 from a local server unpairs it through the manager, with no toast.
        mLocalServerManager.unpair(server);
    }

    /**
     * A general connection failure only shows a long toast; pairing and projects are left as they
     * are.
     */
    public void onConnectionFail(Context context, Intent intent, LocalServer server) {
        Toast.makeText(context, context.getString(R.string.monacad_local_error_connect_sse), Toast.LENGTH_LONG).show();
    }

    /**
     * Rejects the command with a "cannot process" toast; onResync and onLiveSync show the same
     * toast and ignore the server and message arguments.
     */
    public void onProjectStart(Context context, Intent intent, LocalServer server, SseMessage message) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.NONE,
                R.string.monacad_toast_cannot_process_command_title,
                R.string.monacad_toast_cannot_process_command_message,
                true).show();
    }

    public void onResync(Context context, Intent intent, LocalServer server, SseMessage message) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.NONE,
                R.string.monacad_toast_cannot_process_command_title,
                R.string.monacad_toast_cannot_process_command_message,
                true).show();
    }

    public void onLiveSync(Context context, Intent intent, LocalServer server, List<SseMessage> messages) {
        EvvanixToast.makeText(context, EvvanixToast.ImageType.NONE,
                R.string.monacad_toast_cannot_process_command_title,
                R.string.monacad_toast_cannot_process_command_message,
                true).show();
    }
}
