/*
 * Interface through which a reconnection delay in milliseconds and a last event id are set.
 */
package com.github.eventsource.client.impl;

public interface ConnectionHandler {

    void setReconnectionTimeMillis(long reconnectionTimeMillis);

    void setLastEventId(String lastEventId);

}
