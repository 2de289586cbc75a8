/*
 * Abstract base for handlers of local server messages. It holds the Context and LocalServer that
 * subclasses use in execute(), and it offers helpers for broadcasting.
 */
package mobi.evvanix.plugins.debugger.api.local.handler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import mobi.evvanix.plugins.debugger.model.LocalServer;

public abstract class LocalMessageHandler {

    protected Context mContext;
    protected LocalServer mServer;

    public LocalMessageHandler(Context context, LocalServer server) {
        this.mContext = context;
        mServer = server;
    }

    /**
     * Sends an Intent that carries only this action through LocalBroadcastManager, so it reaches
     * receivers in this app's process alone.
     */
    protected void sendBroadcast(String action) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
    }

    protected void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public abstract void execute();
}
