/*
 * Roots a file area at the base root plus /local/ and a server id for subclasses to extend. It
 * keeps no file hashes itself, so asking it for the local file list throws a RuntimeException.
 */
package mobi.evvanix.plugins.debugger.file;

import android.content.Context;

import java.util.List;

import mobi.evvanix.plugins.debugger.model.PathItem;

public class LocalServerFileManager extends HashedFileManager {

    public LocalServerFileManager(String serverId, Context context) {
        super(context);
        mServerId = serverId;
    }

    protected String getRootDir() {
        return super.getRootDir() + "/" + SUB_DIR_NAME + "/" + mServerId;
    }

    public List<PathItem> getLocalFileList() {
        throw new RuntimeException("getLocalFileList can not be used in LocalServerFileManager");
    }

    private String mServerId;

    private static final String SUB_DIR_NAME = "local";
}
