/*
 * Asks the local web service, bound to the given server, whether a debug inspector can start for
 * the socket address and file URL. The background step returns "ok" on a yes, and null on a no or
 * on any exception.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;
import android.os.AsyncTask;

import mobi.evvanix.plugins.debugger.api.local.LocalWebService;
import mobi.evvanix.plugins.debugger.model.LocalServer;

public class LocalInspectorTask extends AsyncTask<String, String, String> {

    private LocalWebService mLocalWebService;
    private String mAbstractSocketAddress;
    private String mFileUrl;


    public LocalInspectorTask(Context context, LocalServer server,
            String abstractSocketAddress, String fileUrl) {
        this.mLocalWebService = LocalWebService.getInstance(context, server);
        this.mFileUrl = fileUrl;
        this.mAbstractSocketAddress = abstractSocketAddress;
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            if (!mLocalWebService.canStartDebugInspector(mAbstractSocketAddress, mFileUrl)) {
                return null;
            }
        } catch (Exception e) {
            // An exception is folded into the same null result as a refusal.
            return null;
        }

        return "ok";
    }
}
