/*
 * Synchronises a cloud project's files to local storage. The background step fetches the file
 * tree, and the main-thread completion passes the JSON to execute(JSONObject), which parses the
 * listed paths, lets CompareHashsumTask decide what to download and delete, runs DeleteFilesTask
 * and then queues the downloads. Up to five download chains then drain the shared queue, each
 * taking a new item when its previous file is saved. A CountDownLatch, used only as a counter,
 * tracks finished items; when it reaches zero, CordovaFileManager.copy runs and the listener hears
 * onFinishSync. setCancel stops chains from taking new items and silences later save errors.
 */
package mobi.evvanix.plugins.debugger.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.file.CloudFileManager;
import mobi.evvanix.plugins.debugger.file.CordovaFileManager;
import mobi.evvanix.plugins.debugger.listener.OnProjectSyncListener;
import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.model.PathItem;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProjectTreeTask extends AsyncTask<String, String, String> {

    private Context mContext;
    private CloudWebService mCloudWebService;
    private CloudFileManager mFileManager;
    private CloudProject mProject;
    private OnProjectSyncListener mListener;
    private JSONObject mTreeResponse;
    /**
     * Holds the items still to fetch; it is filled once after deletion and polled by every
     * download chain.
     */
    private Queue<PathItem> mRequestQueue;
    private CompareHashsumTask.CompareHashResult mHashResult;
    /**
     * Counts unfinished items. It is created with the full queue size before any chain starts,
     * counted down once per directory or saved file, and never awaited.
     */
    private CountDownLatch mCountDownLatch;
    private boolean mCancelFlag = false;
    /**
     * Upper bound on how many download chains start at once.
     */
    private static final int PARALLEL_QUEUE_PROCESS_SIZE = 5;

    /**
     * Sets only the context; the queue, web service and project stay null, so a sync needs the
     * two-argument constructor.
     */
    public GetProjectTreeTask(Context context) {
        mContext = context;
    }

    public GetProjectTreeTask(Context context, CloudProject aProject) {
        super();
        mContext = context;
        mRequestQueue = new ConcurrentLinkedQueue<PathItem>();
        mCloudWebService = CloudWebService.getInstance(context);
        mProject = aProject;
    }

    public void setListener(OnProjectSyncListener listener) {
        mListener = listener;
    }

    /**
     * Overloads execute with a JSON argument, so it runs on the caller's thread instead of
     * starting the task; onPostExecute calls it with the fetched tree.
     */
    public synchronized void execute(JSONObject json) {
        // A new file manager is made for each run and bound to the project id, so the project must
        // have been set by the constructor.
        mFileManager = new CloudFileManager(mProject.getId(), mContext);
        try {
            // A "fail" status is reported with the server's code and message; a missing "status"
            // key is reported as an invalid response.
            if (json.getString("status").equals("fail")) {
                mListener.onError(new APIError(json.getInt("code"), json.getString("message")));
            } else {
                try {
                    JSONObject items = json.getJSONObject("result").getJSONObject("items");
                    DebuggerLog.d("debug", items.toString(4));
                    // The steps are chained through callbacks: the hash comparison result supplies
                    // both the delete list and the download list, and the runnable given to
                    // DeleteFilesTask starts the downloads when that task runs it.
                    new CompareHashsumTask(parseFileList(items), mFileManager) {
                        @Override
                        protected void onPostExecute(CompareHashResult result) {
                            // Kept so each download can look up the expected hash of its path when
                            // saving.
                            mHashResult = result;
                            new DeleteFilesTask(mFileManager, new Runnable() {
                                @Override
                                public void run() {
                                    for (PathItem item : result.getToDownload()) {
                                        mRequestQueue.add(item);
                                    }
                                    mListener.onStartSync(mRequestQueue.size());
                                    // With nothing to fetch, the run goes straight to the copy
                                    // step and finishes without creating a latch.
                                    if (mRequestQueue.size() == 0) {
                                        onSuccess();
                                        return;
                                    }
                                    // Example: 12 items start 5 chains with a latch of 12, while 3
                                    // items start 3 chains with a latch of 3.
                                    int queueLength = Math.min(PARALLEL_QUEUE_PROCESS_SIZE, mRequestQueue.size());
                                    mCountDownLatch = new CountDownLatch(mRequestQueue.size());
                                    for (int i = 0; i < queueLength; i++) {
                                        processNextQueue();
                                    }
                                }
                            }).execute(result.getToDelete());
                        }
                    }.execute();
                } catch (JSONException e) {
                    mListener.onError(new APIError(APIError.CODE_INTERNAL, "invalid response from server"));
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            mListener.onError(new APIError(APIError.CODE_INTERNAL, "invalid response from server"));
            e.printStackTrace();
        }
    }

    /**
     * Turns the tree's items object, keyed by path, into PathItems. A "dir" entry becomes a
     * directory item with no hash, and a "file" entry becomes a file item with its hash, or an
     * empty hash if none is given. Paths rejected by isRelativeToProject, non-object values and
     * other types are dropped. Example:
     * {"www/a.js":{"type":"file","hash":"h1"},"../x":{"type":"file"}} yields one item, www/a.js
     * with hash h1.
     */
    public static List<PathItem> parseFileList(JSONObject items) {
        Iterator<String> it = items.keys();

        List<PathItem> itemList = new ArrayList<PathItem>();
        while (it.hasNext()) {
            String key = it.next();
            if (!isRelativeToProject(key)) {
                DebuggerLog.d("ProjectSyncProtocol skip path:" + key);
                continue;
            }
            JSONObject item = items.optJSONObject(key);
            if (item != null) {
                String type = item.optString("type", "");
                if (type.equals("dir")) {
                    itemList.add(new PathItem(key, null, true));
                } else if (type.equals("file")) {
                    String hash = item.optString("hash", "");
                    itemList.add(new PathItem(key, hash));
                }
            }
        }
        return itemList;
    }

    /**
     * Rejects null, any path containing a NUL character, and any path with a ".." segment when
     * split on either slash or backslash. So "a/../b" and "a\..\b" both fail, while "a/..b"
     * passes.
     */
    private static boolean isRelativeToProject(String path) {
        if (path == null || path.indexOf('\0') >= 0) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs CordovaFileManager.copy with this run's file manager in a background task, then reports
     * finish on completion.
     */
    private void onSuccess() {
        new MyAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                new CordovaFileManager(mContext).copy(mFileManager);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mListener.onFinishSync();
            }
        }.execute();
    }

    /**
     * Reports how many items are still queued before taking the next one, so progress counts down
     * toward zero.
     */
    public synchronized void processNextQueue() {
        mListener.onProgress(mRequestQueue.size());
        pollAndSendQueue();
    }

    private void pollAndSendQueue() {
        if (mCancelFlag) {
            return;
        }
        // An empty queue ends only this chain; other chains may still be running.
        final PathItem next = mRequestQueue.poll();
        if (next == null) {
            return;
        }
        // A directory does not hold the chain: mkdir runs in its own task and this chain
        // immediately takes another item, so a run of directories is handled in one call.
        if (next.isDir()) {
            new MyAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mFileManager.mkdir(next.getPath());
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    done();
                }
            }.execute();
            pollAndSendQueue();
        } else {
            // The request names the project, the file path and the most recently stored API token.
            final String[] requestParams = {mProject.getId(), next.getPath(), LoginHistoryManager.getLastLoginApiToken(mContext)};
            new MyAsyncTask<Void, Void, Void>() {
                InputStream mResponse = null;
                IOException ioe = null;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mResponse = mCloudWebService.openInputStreamForProjectFileReadByte(requestParams);
                        // Saving is skipped when no hash result exists; the item is still counted
                        // done as long as a stream was opened.
                        if (mHashResult != null && mFileManager != null) {
                            final String path = next.getPath();
                            String hashSum = mHashResult.getHashSum(path);
                            DebuggerLog.d("ProjectSyncProtocol try to save:" + path + ",hash:" + hashSum);
                            try {
                                if (mResponse != null) {
                                    mFileManager.saveFileStream(hashSum, path, mResponse);
                                }
                            } catch (IOException e) {
                                ioe = e;
                            }
                        }
                    } catch (Exception e) {
                        // A failure while opening the stream leaves mResponse null, so it is
                        // handled as a connection error after the task.
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    // mResponse == null means that connection error occurred.
                    if (mResponse == null) {
                        // With a connection, downloadAgain fetches the same item again, as often
                        // as it keeps failing. Without one, a 403 error with the no-connection
                        // text is reported and this chain stops.
                        if (NetworkUtil.isConnected(mContext)) {
                            downloadAgain(next);
                        } else {
                            mListener.onError(new APIError(403, mContext.getResources().getString(R.string.monacad_no_connection_available)));
                        }
                    } else {
                        if (ioe != null) {
                            ioe.printStackTrace();
                            failSave(next);
                            return;
                        }
                        done();
                        // Once a saved file is counted, this chain takes the next item.
                        processNextQueue();
                    }
                }
            }.execute();
        }
    }

    /**
     * Does the same work as pollAndSendQueue for a given item instead of a polled one, so a retry
     * keeps the chain's place. A directory item is created and the chain then polls onward.
     */
    protected void downloadAgain(final PathItem next) {
        if (mCancelFlag) {
            return;
        }
        if (next == null) {
            return;
        }
        if (next.isDir()) {
            new MyAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mFileManager.mkdir(next.getPath());
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    done();
                }
            }.execute();
            pollAndSendQueue();
        } else {
            final String[] requestParams = {mProject.getId(), next.getPath(), LoginHistoryManager.getLastLoginApiToken(mContext)};
            new MyAsyncTask<Void, Void, Void>() {
                InputStream mResponse = null;
                IOException ioe = null;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mResponse = mCloudWebService.openInputStreamForProjectFileReadByte(requestParams);
                        if (mHashResult != null && mFileManager != null) {
                            final String path = next.getPath();
                            String hashSum = mHashResult.getHashSum(path);
                            DebuggerLog.d("ProjectSyncProtocol try to save:" + path + ",hash:" + hashSum);
                            try {
                                if (mResponse != null) {
                                    mFileManager.saveFileStream(hashSum, path, mResponse);
                                }
                            } catch (IOException e) {
                                ioe = e;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    // mResponse == null means that connection error occurred.
                    if (mResponse == null) {
                        if (NetworkUtil.isConnected(mContext)) {
                            downloadAgain(next);
                        } else {
                            mListener.onError(new APIError(403, mContext.getResources().getString(R.string.monacad_no_connection_available)));
                        }
                    } else {
                        if (ioe != null) {
                            ioe.printStackTrace();
                            failSave(next);
                            return;
                        }
                        done();
                        processNextQueue();
                    }
                }
            }.execute();
        }
    }

    /**
     * A save error is reported once and stops the sync; the item is not counted done, so the
     * sync never reports finish.
     */
    private void failSave(PathItem item) {
        if (!mCancelFlag) {
            mListener.onError(new APIError(APIError.CODE_INTERNAL, "failed to save " + item.getPath()));
        }
        // The cancel flag makes every chain stop at its next poll or retry and suppresses further
        // save-error reports.
        setCancel();
    }

    /**
     * The item that brings the count to zero triggers onSuccess; because the latch started at the
     * queue size, that is the last item counted.
     */
    private void done() {
        mCountDownLatch.countDown();
        if (mCountDownLatch.getCount() == 0) {
            onSuccess();
        }
    }

    @Override
    protected String doInBackground(String... params) {

        // The task's execute arguments go straight to the tree request, and the result is kept in
        // a field rather than returned.
        mTreeResponse = mCloudWebService.getProjectFileTree(params);

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A cancel before the response arrives suppresses both the sync and the empty-response
        // error.
        if (mTreeResponse != null && !mCancelFlag) {
            execute(mTreeResponse);
        } else if (!mCancelFlag) {
            mListener.onError(new APIError(APIError.CODE_INTERNAL, "Response is empty."));
        }
    }

    public void setCancel() {
        mCancelFlag = true;
    }
}
