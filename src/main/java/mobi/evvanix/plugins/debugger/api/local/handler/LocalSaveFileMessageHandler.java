/*
 * Writes one project file on a local server from a message. The content comes either
 * Base64-encoded in the message body or, when there is no body, from a read through
 * LocalWebService. The bytes then go to LocalFileManager.saveBinary along with the message's
 * content hash.
 */
package mobi.evvanix.plugins.debugger.api.local.handler;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

import mobi.evvanix.plugins.debugger.api.local.LocalWebService;
import mobi.evvanix.plugins.debugger.file.LocalFileManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.SseMessage;

public class LocalSaveFileMessageHandler extends LocalMessageHandler {
    private SseMessage mMessage;

    public LocalSaveFileMessageHandler(Context context, LocalServer server, SseMessage message) {
        super(context, server);
        mMessage = message;
    }

    @Override
    public void execute() {
        final String path = mMessage.getPath();
        final String projectId = mMessage.getProjectId();
        final String body = mMessage.getBody();
        final String contentHash = mMessage.getContentHash();
        final LocalServer server = mServer;
        final Context context = mContext;

        byte[] bytes;
        // Base64.DEFAULT accepts line breaks in the body. Malformed input makes decode throw
        // IllegalArgumentException, which is not caught here.
        if (body != null) {
            bytes = Base64.decode(body, Base64.DEFAULT);
        } else {
            final LocalWebService localWebService = LocalWebService.getInstance(context, server);
            bytes = localWebService.getLocalProjectFileReadByte(projectId, path);
        }
        // When neither source yields bytes, nothing is written. An IOException from the write is
        // printed and not rethrown, and the whole array from offset 0 is saved.
        if (bytes != null) {
            LocalFileManager fileManager = new LocalFileManager(server.getId(), projectId, context);
            try {
                fileManager.saveBinary(path, contentHash, bytes, 0, bytes.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
