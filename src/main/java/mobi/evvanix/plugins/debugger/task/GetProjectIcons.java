/*
 * Downloads one project's icon in the background through the cloud web service, passing the task's
 * execute arguments straight through. On the main thread it encodes the bitmap as PNG, stores the
 * bytes in the icon cache under the project id given to the constructor, and hands a bitmap to the
 * listener. A null download produces no callback at all, while a failed cache write still delivers
 * the downloaded bitmap.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;

public class GetProjectIcons extends AsyncTask<String, String, Bitmap> { //NO_UCD

    private Bitmap mResponse;
    private Context mContext;
    private OnSaveProjectIconListener mIconListener;
    private String mProjectId;
    private CloudWebService mCloudWebService;
    private HashMap<String, OnSaveProjectIconListener> mListeners;

    public GetProjectIcons(Context aContext, OnSaveProjectIconListener listener, String projectId) {
        super();
        mContext = aContext;
        mCloudWebService = CloudWebService.getInstance(aContext);
        mIconListener = listener;
        mListeners = new HashMap<String, OnSaveProjectIconListener>();
        mProjectId = projectId;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        mResponse = mCloudWebService.getProjectIcon(params);
        return mResponse;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (result != null) {
            CacheFileManager cacheFileMgr = CacheFileManager.getInstance(mContext);
            ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
            // PNG is lossless, so the quality value of 100 does not change the output; the stream
            // receives the full encoded image.
            result.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            try {
                cacheFileMgr.saveIconBinary(mProjectId, byteArray, 0, byteArray.length);
            } catch (IOException e) {
                e.printStackTrace();
                // When the cache write throws, the listener still gets the freshly downloaded
                // bitmap, and the return skips the cache read below.
                mIconListener.onSaveProjectIcon(mProjectId, result);
                return;
            }
            // Once cached, the listener gets the bitmap read back from the cache rather than the
            // downloaded one.
            mIconListener.onSaveProjectIcon(mProjectId, cacheFileMgr.getIconBinary(mProjectId));
        }
    }

    /**
     * Listeners are kept by key, so a second call with the same key replaces the first one.
     */
    public void setOnSaveProjectIconListener(String key, OnSaveProjectIconListener listener) {
        mListeners.put(key, listener);
    }

    public interface OnSaveProjectIconListener {
        public void onSaveProjectIcon(String projectId, Bitmap iconBinary);
    }

}
