/*
 * Manages one project's files beneath a local server's directory, in the same way as
 * CloudFileManager. Saves and deletes are checked against the project root, applied through the
 * base manager, and then recorded in a hash preference map keyed by relative path. That map also
 * drives getPathIterator and dump. getLocalFileList instead walks the actual directory and looks
 * up each file's hash in the map.
 */
package mobi.evvanix.plugins.debugger.file;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.model.PathItem;
import mobi.evvanix.plugins.debugger.storage.EspManager;

public class LocalFileManager extends LocalServerFileManager {

    public LocalFileManager(String serverId, String projectId, Context context) {
        super(serverId, context);
        mProjectId = projectId;
        // Hashes are scoped by both server id and project id, so the same project under two
        // servers does not share entries.
        mHashsumPref = EspManager.getForLocalFiles(context
                , serverId, projectId);
    }

    @Override
    public String getRootDir() {
        // With server s1 and project p1, the root becomes the base root followed by /local/s1/p1.
        return super.getRootDir() + "/" + mProjectId;
    }

    synchronized public void saveBinary(String path, String fileHash,
            byte[] data, int byteOffset,
            int length) throws IOException {
        /**
         * ファイル保存
         */
        if (!isWithinRootDir(path)) {
            throw new IOException("Invalid path: " + path);
        }
        super.saveBinary(path, data, byteOffset, length);
        mHashsumPref.edit().putString(path, fileHash).commit();
    }

    synchronized public void deleteFile(String relativePath) {
        if (!isWithinRootDir(relativePath)) {
            return;
        }
        // The relative path is passed as it is, and the hash entry is removed only after the base
        // delete returns.
        super.deleteFile(relativePath);
        mHashsumPref.edit().remove(relativePath).commit();
    }

    public Iterator<String> getPathIterator() {
        // Iterates the keys of the hash preferences, which are the relative paths.
        return mHashsumPref.getAll().keySet().iterator();
    }

    public void dump() {

        // Only paths with a recorded hash are logged, so files that are on disk without a stored
        // hash do not appear.
        for (Iterator<String> iterator = getPathIterator();
                iterator.hasNext(); ) {
            String path = iterator.next();
            DebuggerLog.d("dump", path);
        }
    }

    public List<PathItem> getLocalFileList() {

        List<String> pathList = new ArrayList<>();
        File currentDir = new File(getRootDir());
        if (currentDir.exists()) {
            // Reuses the cloud manager's recursive walk; a missing root is created instead, which
            // gives an empty list.
            CloudFileManager.aggregateApplicationLocalFileList(new File(getRootDir()), pathList);
        } else {
            currentDir.mkdirs();
        }

        List<PathItem> localFileHashList = new ArrayList<>();
        for (String path : pathList) {
            String relativePath = getRelativePath(path);
            String localHash = mHashsumPref.getString(relativePath, "");
            DebuggerLog.d("[localhash]path:" + relativePath + ", hash :" + localHash);
            localFileHashList.add(new PathItem(relativePath, localHash));
        }
        return localFileHashList;
    }

    private final String getRelativePath(String fullPath) {
        return fullPath.replace(getRootDir(), "");
    }

    private boolean isWithinRootDir(String path) {
        try {
            String root = new File(getRootDir()).getCanonicalPath();
            String target = new File(getRootDir(), path).getCanonicalPath();
            return target.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String mProjectId;
    private SharedPreferences mHashsumPref;
}
