/*
 * Callbacks for a network install: onFetch reports a protocol interface with the file name and
 * size, onDownloaded reports the dest string, and onError reports a failure.
 */
package mobi.evvanix.plugins.debugger.listener;

import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.protocol.NetworkInstallProtocol;

public interface OnNetworkInstallListener {

    public void onFetch(NetworkInstallProtocol.NetworkInstallInterface installInterface, String fileName, int fileSize);

    public void onDownloaded(String dest);

    public void onError(APIError error);
}
