/*
 * Keeps one project's files under a cloud subdirectory and records the hash of each saved file in
 * SharedPreferences, keyed by its relative path. Each save first rejects paths that resolve
 * outside the project root. It then writes through the base manager and only then commits the
 * hash, so a failed write leaves the old hash in place. getLocalFileList walks the directory tree
 * and pairs each file's relative path with its stored hash, or with an empty string when none was
 * recorded. Writes and deletes are synchronized on the instance.
 */
package mobi.evvanix.plugins.debugger.file;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.model.PathItem;
import mobi.evvanix.plugins.debugger.storage.EspManager;

public class CloudFileManager extends HashedFileManager {

    /**
     * The hash preferences are chosen by project id, so managers for different projects keep
     * separate path-to-hash maps.
     */
    public CloudFileManager(String cloudProjectId, Context context) {
        super(context);
        mProjectId = cloudProjectId;
        mHashsumPref = EspManager.getForCloudProjectHashsum(getContext(), mProjectId);
    }

    @Override
    public String getRootDir() {
        // For project id p1 this yields the base root followed by /cloud/p1.
        return super.getRootDir() + "/" + SUB_DIR_NAME + "/" + mProjectId;
    }

    public String getRootUrl() {
        return "file://" + getRootDir();
    }

    public String resolveUrl(String path) {
        return getRootUrl() + "/" + path;
    }

    public synchronized void deleteFile(PathItem localPathItem) {
        if (!isWithinRootDir(localPathItem.getPath())) {
            return;
        }
        // Root and item path are joined without a separator, so item paths are expected to start
        // with a slash, as the ones from getLocalFileList do.
        String fullPath = getRootDir() + localPathItem.getPath();
        deleteFile(fullPath);
        // The hash entry is removed after the file deletion and uses the same relative path that
        // the save methods use as the key.
        mHashsumPref.edit().remove(localPathItem.getPath()).commit();
    }

    public static final void aggregateApplicationLocalFileList(File directory, List<String> list) {
        File[] files = directory.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                aggregateApplicationLocalFileList(f, list);
            } else {
                list.add(f.getAbsolutePath());
            }
        }
    }

    private final String getRelativePath(String fullPath) {
        // Strips the root prefix, so root/sub/a.js becomes /sub/a.js and keeps the leading slash
        // that deleteFile relies on.
        return fullPath.replace(getRootDir(), "");
    }

    private boolean isWithinRootDir(String path) {
        try {
            String root = new File(getRootDir()).getCanonicalPath();
            // Canonical paths resolve .. segments, so ../x resolves outside the root and fails the
            // prefix check. An empty path resolves to the root itself, which also fails because
            // the root must be followed by a separator.
            String target = new File(getRootDir(), path).getCanonicalPath();
            return target.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    public synchronized void saveBinary(String path, String fileHash, byte[] data, int byteOffset,
                                        int length) throws IOException {
        /**
         * ファイル保存
         */
        if (!isWithinRootDir(path)) {
            throw new IOException("Invalid path: " + path);
        }
        super.saveBinary(path, data, byteOffset, length);
        // commit writes synchronously, so the hash is persisted before the method returns.
        mHashsumPref.edit().putString(path, fileHash).commit();
    }

    public synchronized void saveStream(String path, String fileHash, InputStream inputStream) throws IOException {
        if (!isWithinRootDir(path)) {
            throw new IOException("Invalid path: " + path);
        }
        super.saveStream(path, inputStream);
        mHashsumPref.edit().putString(path, fileHash).commit();
    }

    public synchronized void saveFileStream(String hash, String path,
            InputStream stream) throws IOException {

        if (!isWithinRootDir(path)) {
            throw new IOException("Invalid path: " + path);
        }
        saveStream(path, stream);
        mHashsumPref.edit().putString(path, hash).commit();
        DebuggerLog.d("[saved]path:" + path + ", hash :" + hash);
    }

    @Override
    public List<PathItem> getLocalFileList() {

        List<String> pathList = new ArrayList<>();
        File currentDir = new File(getRootDir());
        if (currentDir.exists()) {
            aggregateApplicationLocalFileList(new File(getRootDir()), pathList);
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

    private String mProjectId;
    private SharedPreferences mHashsumPref;

    private static final String SUB_DIR_NAME = "cloud";
}
