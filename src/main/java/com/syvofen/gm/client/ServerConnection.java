/*
 * Opens a WebSocket to a server, sends a hello command as soon as the socket opens, and queues
 * each complete inbound text message for the render thread to drain through poll(). Listener
 * callbacks run on HTTP client threads, which is why the queue is concurrent and the socket
 * reference and flags are volatile. The socket reference is set only when the asynchronous
 * handshake completes, so sends before then are silently dropped; a close or an error clears the
 * reference and raises the disconnected flag.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.ChatMessage;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.ProtocolJson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Queue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;

/** WebSocket client wrapper — polls inbound JSON for the render thread. */
public class ServerConnection {

    /**
     * Unbounded, and holds one entry per whole message.
     */
    private final Queue<String> inbound = new ConcurrentLinkedQueue<>();

    private volatile WebSocket webSocket;

    /** Token sent in {@link ClientCommand#hello(String)} when set. */
    private volatile String reconnectToken;

    /** Set when the WebSocket handshake fails, closes or hits an error. */
    private volatile boolean disconnected = false;

    /** Call before {@link #connect(String)} to send the token on hello. */
    public void setReconnectToken(String token) {
        this.reconnectToken = token;
    }

    /**
     * Returns at once; success or failure arrives later through whenComplete or the listener.
     */
    public void connect(String endpoint) {
        URI uri = URI.create(endpoint);
        HttpClient.newHttpClient()
                .newWebSocketBuilder()
                .buildAsync(uri, new Listener())
                .whenComplete((ws, err) -> {
                    // A failed handshake leaves webSocket null, so isOpen() stays false while
                    // isDisconnected() turns true.
                    if (err != null) {
                        disconnected = true;
                    } else {
                        this.webSocket = ws;
                    }
                });
    }

    /**
     * Yields null when nothing is queued.
     */
    public String poll() {
        return inbound.poll();
    }

    public boolean isOpen() {
        return webSocket != null;
    }

    /** True when the underlying WebSocket closed or hit an error. */
    public boolean isDisconnected() {
        return disconnected;
    }

    public void send(ClientCommand command) {
        sendJson(ProtocolJson.encode(command));
    }

    public void send(ChatMessage message) {
        sendJson(ProtocolJson.encode(message));
    }

    private void sendJson(String json) {
        // Reads the volatile field once so that a concurrent onClose nulling it cannot slip in
        // between the null check and the send.
        WebSocket ws = this.webSocket;
        if (ws != null) {
            ws.sendText(json, true);
        }
    }

    public void close() {
        WebSocket ws = this.webSocket;
        if (ws != null) {
            // Only sends the close frame; the reference and the flag change later, in onClose or
            // onError.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
        }
    }

    private final class Listener implements WebSocket.Listener {

        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            // Asks for every future message up front, so the listener never has to request more.
            ws.request(Long.MAX_VALUE);
            String token = reconnectToken;
            ClientCommand hello = token != null && !token.isBlank()
                    ? ClientCommand.hello(token)
                    : ClientCommand.hello();
            ws.sendText(ProtocolJson.encode(hello), true);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // A message can arrive in parts: "{\"a\":" with last false, then "1}" with last true,
            // queues the single string "{\"a\":1}".
            buffer.append(data);
            if (last) {
                inbound.add(buffer.toString());
                buffer.setLength(0);
            }
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            webSocket = null;
            disconnected = true;
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            webSocket = null;
            disconnected = true;
        }
    }
}
