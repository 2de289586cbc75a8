package mobi.evvanix.plugins.debugger.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask-like base. Every execute runs doInBackground on its own pooled thread, so tasks run in
 * parallel; onPreExecute runs on the calling thread and onPostExecute on the main thread. Unlike
 * AsyncTask, onPostExecute is delivered even after cancel, so subclasses check isCancelled there.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "MyAsyncTask");
			t.setDaemon(true);
			return t;
		}
	});

	private volatile boolean mCancelled = false;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final MyAsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	/**
	 * Only marks the task; a running doInBackground is not interrupted.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		return true;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}
}
