/*
 * Base for a server-sent-events connection that batches incoming messages and hands them to an
 * in-process receiver. Subclasses queue messages with addCommandQueue and call scheduleRunCommand,
 * which moves the pending batch into commandsQueue and calls sendCommands. sendCommands waits
 * until SseConnectionManager.mIsEnabledReceiver is true, drains every batch into one list and
 * delivers an Intent through the static sendBroadcast. connect and close act only in step with the
 * mConnected flag, which subclasses set through setConnected.
 */
package mobi.evvanix.plugins.debugger.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.github.eventsource.client.EventSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mobi.evvanix.plugins.debugger.manager.CloudServerManager;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.manager.SseConnectionManager;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.receiver.CloudSseReceiver;
import mobi.evvanix.plugins.debugger.receiver.LocalSseReceiver;

public class BaseSseConnection {

    /**
     * Extra keys of the Intents built in sendCommands: the MessageType, a single SseMessage, or
     * the whole message list.
     */
    public static final String INTENT_TYPE = "sse.intent.type";
    public static final String INTENT_MESSAGES = "sse.intent.messages";
    public static final String INTENT_MESSAGE = "sse.intent.message";
    // reconnect interval
    protected static final long RECONNECT_TIME_MILLIS = 1000;
    // retries
    protected static final int RETRY_COUNT = 3;

    /**
     * Milliseconds scheduleRunCommand waits before retrying when a call comes within this window
     * of mPreviousReceivedTime.
     */
    private static final long COMMON_RECEPTION_INTERVAL = 300;
    // send command interval
    private static final long SEND_COMMAND_INTERVAL = 200;

    /**
     * Static, so every connection instance shares one thread for its delayed retries, and those
     * retries run one at a time.
     */
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor();

    private final String TAG = this.getClass().getName();

    private EventSource mEventSource;
    private Context mContext;
    private Object commandsQueueLock = new Object();
    /**
     * commandQueue collects messages for the next batch; commandsQueue holds finished batches,
     * which are added and drained under commandsQueueLock.
     */
    private List<SseMessage> commandQueue = new ArrayList<SseMessage>();
    private List<List<SseMessage>> commandsQueue = new ArrayList<List<SseMessage>>();
    private String mIntentAction;
    private boolean mConnected = false;
    protected boolean mShowOnlineToastFlag = true;
    /**
     * Starts at 0, so the first scheduleRunCommand call is never deferred.
     */
    private long mPreviousReceivedTime = 0;

    public enum ConnectionState {
        ONLINE,
        OFFLINE,
        FAIL,
        FAIL_401
    }

    public enum MessageType {
        LIVE_SYNC,
        PROJECT_START,
        RESYNC
    }

    public BaseSseConnection(Context context, String intentAction) {
        mContext = context;
        mIntentAction = intentAction;
    }

    /**
     * The old source is closed first, also when it is not marked connected (after a 401), so that
     * it does not go on reconnecting beside the new one.
     */
    protected void setEventSource(EventSource eventSource) {
        if (mEventSource != null) {
            close();
            mEventSource.close();
        }
        mEventSource = eventSource;
    }

    public void connect() {
        // Does not set mConnected itself; that flag changes only through setConnected or close.
        if (mEventSource != null && !mConnected) {
            mEventSource.connect();
            Log.d(TAG, mIntentAction + " : connected with SSE");
        }
    }

    public void close() {
        if (mEventSource != null && mConnected) {
            mConnected = false;
            mShowOnlineToastFlag = true;
            mEventSource.close();
            Log.d(TAG, mIntentAction + " : closed with SSE");
        }
    }

    protected void addCommandQueue(SseMessage message) {
        commandQueue.add(message);
    }

    /**
     * Flushes the current batch when now is past mPreviousReceivedTime + 300 ms; otherwise it
     * records now and tries again 300 ms later. Example: with mPreviousReceivedTime at 1000 and
     * now at 1200, 1200 > 1300 fails, so the time becomes 1200 and the retry runs at about 1500.
     */
    protected void scheduleRunCommand() {
        if (commandQueue.size() == 0) return;

        long now = new Date().getTime();
        if (now > (mPreviousReceivedTime + COMMON_RECEPTION_INTERVAL)) {
            // The list is swapped for a fresh one before hand-off, so messages queued after this
            // point go into the next batch.
            List<SseMessage> commandsTmp = commandQueue;
            commandQueue = new ArrayList<SseMessage>();

            synchronized (commandsQueueLock) {
                commandsQueue.add(commandsTmp);
            }
            sendCommands();
        } else {
            mPreviousReceivedTime = now;
            WORKER.schedule(new Runnable() {
                public void run() {
                    scheduleRunCommand();
                }
            }, COMMON_RECEPTION_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    protected void sendCommands() {
        if (commandsQueue.size() == 0) return;
        /**
         * Check is this connection enabled
         */
        if (SseConnectionManager.mIsEnabledReceiver) {
            // get all of commandQueue data
            List<SseMessage> commandQueueTmp = new ArrayList<SseMessage>();
            // Drains all pending batches in arrival order into one list, so batches flushed while
            // the receiver was disabled arrive together.
            synchronized (commandsQueueLock) {
                while (commandsQueue.size() > 0) {
                    List<SseMessage> messages = commandsQueue.remove(0);
                    commandQueueTmp.addAll(messages);
                }
            }

            // check any project start commands are included
            SseMessage mess = detectProjectStartCommand(commandQueueTmp);
            // When a start or resync message is found, only that message is broadcast; the other
            // drained messages are not sent.
            if (mess != null) {
                Intent intent = new Intent(mIntentAction);

                if (mess.getActionName().equals("start")) {
                    intent.putExtra(BaseSseConnection.INTENT_TYPE, BaseSseConnection.MessageType.PROJECT_START);
                } else {
                    intent.putExtra(BaseSseConnection.INTENT_TYPE, BaseSseConnection.MessageType.RESYNC);
                }
                intent.putExtra(BaseSseConnection.INTENT_MESSAGE, mess);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(mIntentAction);
                intent.putExtra(BaseSseConnection.INTENT_TYPE, BaseSseConnection.MessageType.LIVE_SYNC);
                intent.putExtra(BaseSseConnection.INTENT_MESSAGES, (Serializable) commandQueueTmp);
                sendBroadcast(intent);
            }
        } else {
            // While the receiver is disabled, the batches stay queued and this method runs again
            // every 200 ms until it is enabled.
            WORKER.schedule(new Runnable() {
                public void run() {
                    sendCommands();
                }
            }, SEND_COMMAND_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns the first message, in queue order, whose action name is start or resync. Null names
     * are skipped, and an empty list or no match gives null.
     */
    protected SseMessage detectProjectStartCommand(List<SseMessage> commandQueueTmp) {
        for (SseMessage message : commandQueueTmp) {
            if (message.getActionName() != null
                    && message.getActionName().equals("start")) {
                return message;
            } else if (message.getActionName() != null
                    && message.getActionName().equals("resync")) {
                return message;
            }
        }
        return null;
    }

    protected void sendBroadcast(Intent intent) {
        sendBroadcast(mContext, intent);
    }

    /**
     * Calls the receiver's onReceive on the current thread instead of going through the system
     * broadcast. The action picks the receiver: sse.action.local goes to the local server
     * manager's receiver and sse.action.cloud to the cloud one. A null receiver or any other
     * action drops the Intent, the latter with a log line.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        if ("sse.action.local".equals(intent.getAction())) {
            LocalSseReceiver recv = LocalServerManager.getInstance(context).getLocalSseReceiver();
            if (recv != null) {
                recv.onReceive(context, intent);
            }
        } else if ("sse.action.cloud".equals(intent.getAction())) {
            CloudSseReceiver recv = CloudServerManager.getInstance(context).getCloudSseReceiver();
            if (recv != null) {
                recv.onReceive(context, intent);
            }
        } else {
            Log.d("--", "-------------- WRONG INTENT -------------:" + intent.getAction());
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    protected void setConnected(boolean connected) {
        mConnected = connected;
    }

}
