/*
 * Stand-in replacement for the outside SSE client library (com.github.eventsource.client), which cannot
 * be had. Written from the app's callers: the callbacks an EventSource makes for one stream.
 */
package com.github.eventsource.client;

/**
 * Receives the connection, the events and the failures of an EventSource.
 */
public interface EventSourceHandler {

    void onConnect();

    void onMessage(String event, MessageEvent message) throws Exception;

    void onError(Throwable t);

}
