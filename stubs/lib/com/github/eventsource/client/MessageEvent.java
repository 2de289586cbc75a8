/*
 * Stand-in replacement for the outside SSE client library (com.github.eventsource.client), which cannot
 * be had. Written from the app's callers: one Server-Sent Event as handed to EventSourceHandler.
 */
package com.github.eventsource.client;

/**
 * One dispatched event; data holds its data lines joined with "\n".
 */
public class MessageEvent {

    public final String data;

    public MessageEvent(String data) {
        this.data = data;
    }

}
