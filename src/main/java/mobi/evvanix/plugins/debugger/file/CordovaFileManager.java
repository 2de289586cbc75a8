/*
 * Copies the Cordova runtime scripts bundled in the app's assets into a file manager's storage,
 * keeping each asset's relative path. copy builds the list from two fixed www scripts plus the
 * leaves found by recursively listing www/plugins. It then opens each asset and hands its stream
 * to the target manager. A failure on one file is printed, and the loop moves on to the next.
 */
package mobi.evvanix.plugins.debugger.file;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CordovaFileManager {

    public CordovaFileManager(Context context) {
        mContext = context;
    }

    public void copy(BaseFileManager bfm) {
        String[] cordovaFiles = getCordovaFilesByAuto();
        if (cordovaFiles == null) {
            return;
        }
        for (String path : cordovaFiles) {
            try {
                copyAssetFileToLocal(bfm, path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The two core scripts are always listed, even if they are absent. Opening a missing one then
     * fails inside copy and is only logged.
     */
    private String[] getCordovaFilesByAuto() {
        List <String> cordovaNames  = new ArrayList <>();
        cordovaNames.add("www/cordova.js");
        cordovaNames.add("www/cordova_plugins.js");
        List <String> pluginFileNames = listAssetFiles("www/plugins");
        cordovaNames.addAll(pluginFileNames);    
        return cordovaNames.toArray(new String[0]);
    }
    
    private List<String> listAssetFiles(String path) {
        List <String> fileNames = new ArrayList <>();
        String [] list;
        try {
            list = mContext.getAssets().list(path);
            // AssetManager.list returns an empty array for a plain file, so any path with no
            // children, whether a file or an empty directory, is recorded as a leaf. For
            // www/plugins/p/a.js the recursion goes through plugins, p and a.js, and the full path
            // is added.
            if (list.length >0) {
                for (String file : list) {
                    List <String> innerFileNames = listAssetFiles(path+"/"+file);
                    for (String innerFile : innerFileNames) {
                        fileNames.add(innerFile);
                    }
                }
            } else {
                fileNames.add(path);
            }
        } catch (IOException e) {
            
        }
        // A listing error is swallowed, so that branch contributes no paths while the caller still
        // gets the rest.
        return fileNames;
    }

    private String[] getCordovaFiles() {
        InputStream is = null;
        BufferedReader br = null;
        try {
            List<String> cordovaNames = new ArrayList<>();
            is = mContext.getAssets().open(CORDOVA_FILE_LIST_NAME);
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                cordovaNames.add(line);
            }
            return cordovaNames.toArray(new String[0]);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private void copyAssetFileToLocal(BaseFileManager bfm, String path) throws IOException {
        InputStream is = null;
        AssetManager manager = mContext.getAssets();
        try {
            is = manager.open(path);
            // The asset path is passed unchanged as the destination path, so www/cordova.js is
            // saved as www/cordova.js.
            bfm.saveInputStream(path, is);
        } catch (IOException e) {
            // Rethrown to copy, which logs it; the finally block still closes the asset stream.
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private Context mContext;


    private static final String CORDOVA_FILE_LIST_NAME = "cordova_files.txt";
}
