/*
 * Wraps another EventSourceHandler so that each callback runs as a task on the given executor
 * instead of on the caller's thread. Exceptions thrown by the wrapped onConnect or onMessage are
 * passed back through this class's onError. That onError schedules the wrapped onError as one more
 * executor task.
 */
package com.github.eventsource.client.impl;

import com.github.eventsource.client.EventSourceHandler;
import com.github.eventsource.client.MessageEvent;

import java.util.concurrent.Executor;

public class AsyncEventSourceHandler implements EventSourceHandler {

    private final Executor executor;

    private final EventSourceHandler eventSourceHandler;

    public AsyncEventSourceHandler(Executor executor, EventSourceHandler eventSourceHandler) {
        this.executor = executor;
        this.eventSourceHandler = eventSourceHandler;
    }

    @Override
    public void onConnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    eventSourceHandler.onConnect();
                } catch (Exception e) {
                    // Goes through the wrapper, so the delegate's onError also runs as its own
                    // executor task rather than inline here.
                    onError(e);
                }
            }
        });
    }

    @Override
    public void onMessage(final String event, final MessageEvent message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    eventSourceHandler.onMessage(event, message);
                } catch (Exception e) {
                    onError(e);
                }
            }
        });
    }

    @Override
    public void onError(final Throwable error) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    eventSourceHandler.onError(error);
                } catch (Throwable t) {
                    // Failures in the delegate's own error handler are only printed and not routed
                    // back to onError, so an error handler that throws cannot schedule itself
                    // again.
                    t.printStackTrace();
                }
            }
        });
    }

}
