/*
 * Deletes one file in a project on a local server. execute() reads the path and project id from
 * the message and passes the path to a LocalFileManager.
 */
package mobi.evvanix.plugins.debugger.api.local.handler;

import android.content.Context;

import mobi.evvanix.plugins.debugger.file.LocalFileManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.SseMessage;

public class LocalFileDeleteMessageHandler extends LocalMessageHandler {
    private SseMessage mMessage;

    public LocalFileDeleteMessageHandler(Context context, LocalServer server, SseMessage message) {
        super(context, server);
        mMessage = message;
    }

    @Override
    public void execute() {
        final String path = mMessage.getPath();
        final String projectId = mMessage.getProjectId();

        // A new manager is built on every call, scoped to this server's id and the message's
        // project id.
        final LocalFileManager fileManager = new LocalFileManager(mServer.getId(), projectId, mContext);
        fileManager.deleteFile(path);
    }
}
