/*
 * Batches CloudLogs on a background thread and uploads them for one project. Callers push logs
 * into an unbounded queue. The worker thread, begun by start and ended by stop, drains the whole
 * queue every mInterval milliseconds and sends any non-empty batch through
 * CloudWebService.sendDebugLogs.
 */
package mobi.evvanix.plugins.debugger.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;

import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;

public class CloudLogSender {

	private final LinkedBlockingQueue<CloudLog> mQueue = new LinkedBlockingQueue<CloudLog>();
	private Thread mThread;
	private volatile boolean mRun = false;
	private int mInterval = 500;
	private Context mContext;

	public CloudLogSender(Context context) {
		mContext = context;
	}

	/**
	 * push and flush share this object's lock, so a log is either in the drained batch or left for
	 * the next one, and is never cleared unsent between toArray and clear.
	 */
	public synchronized void push(CloudLog log) throws InterruptedException {
		mQueue.put(log);
	}

	private synchronized CloudLog[] flush() {
		CloudLog[] logs = mQueue.toArray(new CloudLog[0]);
		mQueue.clear();
		return logs;
	}

	/**
	 * A second start while the worker is alive is ignored, so the projectId from the first call
	 * stays in use.
	 */
	public void start(final String projectId) {
		if (mThread != null && mThread.isAlive()) {
			return;
		}

		mRun = true;
		mThread = new Thread(new Runnable() {
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					CloudLog[] logs = flush();
					if (logs.length > 0) {
						CloudWebService
							.getInstance(mContext)
							.sendDebugLogs(projectId, logs);
					}
				}
			};

			@Override
			public void run() {
				Looper.prepare();

				// send logs periodically
				while (mRun) {
					// The handler method is called directly rather than through a posted message,
					// so each pass runs on this thread; with the 500 ms default the queue is
					// drained about twice a second.
					mHandler.handleMessage(new Message());
					try {
						Thread.sleep(mInterval);
					} catch (InterruptedException e) {
						// do nothing
					}
				}

				mThread = null;
				// The looper is quit before it is entered, so loop returns after any messages
				// already due and this thread ends after stop.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		});
		mThread.start();
	}

	/**
	 * Only clears the flag; the loop ends once its current send and sleep finish, and logs still
	 * queued at that point are not sent by this thread.
	 */
	public void stop() {
		mRun = false;
	}
}
