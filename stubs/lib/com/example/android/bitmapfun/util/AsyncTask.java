/*
 * Stand-in replacement for the outside image-loading library (com.example.android.bitmapfun.util),
 * which cannot be had. Written from the app's callers: runs doInBackground on a background thread and
 * onPostExecute with its result on the main looper.
 */
package com.example.android.bitmapfun.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A one-shot background task whose result is delivered on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }

}
