/*
 * Opens a WebSocket to the event service, authenticates it with an access token, then passes each
 * later JSON message to an EventHandler. open blocks until the server answers, the socket drops or
 * TIMEOUT passes. Only after success is the socket stored and the handler told it opened. register
 * sends subscription requests over that socket, and close disconnects it.
 */
package net.bradalin.android.foundation.sdk;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EventStream {

    /**
     * Milliseconds, used both as the connect timeout and as the wait for the authentication reply.
     */
    private static final int TIMEOUT = 10000;

    protected EventHandler handler;

    private final String url;
    /**
     * Set only at the end of a successful open, so register must not be called before then.
     */
    private volatile WebSocket socket;

    public EventStream(String url, EventHandler handler) {
        this.url = url;
        this.handler = handler;
    }

    public void open(String accessToken) throws IOException {
        Listener listener = new Listener();
        WebSocket ws = new WebSocketFactory().setConnectionTimeout(TIMEOUT).createSocket(url);
        ws.addListener(listener);

        try {
            ws.connect();
        } catch (WebSocketException e) {
            throw new IOException("Failed to connect event stream.", e);
        }

        ws.sendText(new JsonObject().add("action", "authenticate").add("accessToken", accessToken).toString());

        try {
            // The latch is released by the first reply or by a disconnect, and a disconnect leaves
            // authenticated false. A timeout, a refusal and a dropped connection all end here.
            if (!listener.answered.await(TIMEOUT, TimeUnit.MILLISECONDS) || !listener.authenticated) {
                ws.disconnect();
                throw new IOException("Event stream authentication failed.");
            }
        } catch (InterruptedException e) {
            ws.disconnect();
            throw new InterruptedIOException();
        }

        // socket is published before opened is set, so close and error callbacks reach the handler
        // only once the stream is usable.
        socket = ws;
        listener.opened = true;
        handler.onOpened(this);
    }

    public void register(Registration registration) {
        socket.sendText(new JsonObject().add("action", "register")
                .add("mountId", registration.mountId).add("path", registration.path).toString());
    }

    public void close() {
        WebSocket ws = socket;

        if (ws != null) {
            ws.disconnect();
        }
    }

    private class Listener extends WebSocketAdapter {
        final CountDownLatch answered = new CountDownLatch(1);
        volatile boolean authenticated;
        volatile boolean opened;

        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            JsonObject message = Json.parse(text).asObject();

            // The first message after connecting is read as the authentication reply; every later
            // one goes to the handler.
            if (answered.getCount() > 0) {
                // A reply without an action field counts as a failure because of the empty
                // default.
                authenticated = message.getString("action", "").equals("authenticated");
                answered.countDown();
            } else {
                handler.onMessage(EventStream.this, message);
            }
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            // Wakes a waiting open so it fails at once instead of running out the timeout.
            answered.countDown();

            // A disconnect during open is not reported, since open throws for it.
            if (opened) {
                handler.onClosed(EventStream.this);
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) {
            if (opened) {
                handler.onError(EventStream.this, cause);
            }
        }
    }

    public static class Registration {
        public String mountId;
        public String path;
    }

    public interface EventHandler {
        void onOpened(EventStream stream);

        void onClosed(EventStream stream);

        void onError(EventStream stream, WebSocketException exception);

        void onMessage(EventStream stream, JsonObject message);
    }
}
