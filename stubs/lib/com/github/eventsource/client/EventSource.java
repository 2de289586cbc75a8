/*
 * Stand-in replacement for the outside SSE client library (com.github.eventsource.client), which cannot
 * be had. Written from the app's callers: a Server-Sent Events client over HttpURLConnection that
 * reads the stream on one background thread, hands each event to the handler on the given executor
 * and reconnects after the reconnection time until close(), or until the server answers with an
 * error status, which fails the connection for good as in the Server-Sent Events specification.
 */
package com.github.eventsource.client;

import com.github.eventsource.client.impl.AsyncEventSourceHandler;
import com.github.eventsource.client.impl.ConnectionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Opens the stream with GET, or with POST when a body is given, and keeps it open until close().
 * A non-2xx status is reported as an IOException whose message is the status code, and ends the
 * reconnecting; connect() may then start again.
 */
public class EventSource {

    private static final String DEFAULT_EVENT = "message";

    private final URI uri;
    private final Proxy proxy;
    private final AsyncEventSourceHandler handler;
    private final Map<String, String> headers;
    private final String body;

    private volatile long reconnectionTimeMillis;
    private volatile String lastEventId;

    private StreamReader reader;

    public EventSource(Executor executor, long reconnectionTimeMillis, URI uri, Proxy proxy,
            EventSourceHandler handler, Map<String, String> headers) {
        this(executor, reconnectionTimeMillis, uri, proxy, handler, headers, null);
    }

    public EventSource(Executor executor, long reconnectionTimeMillis, URI uri, Proxy proxy,
            EventSourceHandler handler, Map<String, String> headers, String body) {
        this.reconnectionTimeMillis = reconnectionTimeMillis;
        this.uri = uri;
        this.proxy = proxy;
        this.handler = new AsyncEventSourceHandler(executor, handler);
        this.headers = headers;
        this.body = body;
    }

    /**
     * Starts the reading thread; does nothing while one is already running.
     */
    public synchronized void connect() {
        if (reader != null) {
            return;
        }
        reader = new StreamReader();
        Thread thread = new Thread(reader, "EventSource " + uri);
        thread.setDaemon(true);
        reader.thread = thread;
        thread.start();
    }

    /**
     * Stops the reading thread and disconnects the open connection; nothing more is delivered.
     */
    public synchronized void close() {
        if (reader == null) {
            return;
        }
        reader.stop();
        reader = null;
    }

    /**
     * One run of the connect, read, wait and reconnect loop; receives retry: and id: values.
     */
    private class StreamReader implements Runnable, ConnectionHandler {

        volatile boolean stopped;
        volatile boolean failed;
        volatile Thread thread;
        private volatile HttpURLConnection connection;

        void stop() {
            stopped = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
            thread.interrupt();
        }

        @Override
        public void setReconnectionTimeMillis(long millis) {
            reconnectionTimeMillis = millis;
        }

        @Override
        public void setLastEventId(String id) {
            lastEventId = id;
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    readStream();
                } catch (IOException e) {
                    if (!stopped) {
                        handler.onError(e);
                    }
                } finally {
                    HttpURLConnection c = connection;
                    connection = null;
                    if (c != null) {
                        c.disconnect();
                    }
                }
                if (stopped) {
                    break;
                }
                if (failed) {
                    synchronized (EventSource.this) {
                        if (reader == this) {
                            reader = null;
                        }
                    }
                    break;
                }
                try {
                    Thread.sleep(reconnectionTimeMillis);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        private void readStream() throws IOException {
            HttpURLConnection c = (HttpURLConnection) (proxy == null
                    ? uri.toURL().openConnection() : uri.toURL().openConnection(proxy));
            connection = c;
            if (stopped) {
                return;
            }
            c.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        c.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            c.setRequestProperty("Accept", "text/event-stream");
            String id = lastEventId;
            if (id != null) {
                c.setRequestProperty("Last-Event-ID", id);
            }
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = c.getOutputStream();
                out.write(bytes);
                out.close();
            } else {
                c.setRequestMethod("GET");
            }

            int status = c.getResponseCode();
            if (status < 200 || status > 299) {
                failed = true;
                throw new IOException(String.valueOf(status));
            }
            if (stopped) {
                return;
            }
            handler.onConnect();

            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            try {
                parse(in);
            } finally {
                in.close();
            }
        }

        /**
         * Parses text/event-stream lines; an event is dispatched at a blank line, an unfinished
         * one is dropped at the end of the stream.
         */
        private void parse(BufferedReader in) throws IOException {
            String eventName = null;
            StringBuilder data = new StringBuilder();
            boolean first = true;
            String line;
            while (!stopped && (line = in.readLine()) != null) {
                if (first) {
                    first = false;
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }
                }
                if (line.isEmpty()) {
                    if (data.length() > 0) {
                        data.setLength(data.length() - 1);
                        if (!stopped) {
                            handler.onMessage(eventName == null || eventName.isEmpty() ? DEFAULT_EVENT : eventName,
                                    new MessageEvent(data.toString()));
                        }
                    }
                    eventName = null;
                    data.setLength(0);
                    continue;
                }
                if (line.startsWith(":")) {
                    continue;
                }
                String field = line;
                String value = "";
                int colon = line.indexOf(':');
                if (colon >= 0) {
                    field = line.substring(0, colon);
                    value = line.substring(colon + 1);
                    if (value.startsWith(" ")) {
                        value = value.substring(1);
                    }
                }
                if (field.equals("event")) {
                    eventName = value;
                } else if (field.equals("data")) {
                    data.append(value).append('\n');
                } else if (field.equals("id")) {
                    if (value.indexOf('\0') < 0) {
                        setLastEventId(value);
                    }
                } else if (field.equals("retry")) {
                    if (value.matches("[0-9]+")) {
                        try {
                            setReconnectionTimeMillis(Long.parseLong(value));
                        } catch (NumberFormatException e) {
                            // too large to hold; ignored like any invalid retry value
                        }
                    }
                }
            }
        }
    }

}
