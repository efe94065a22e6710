/*
 * Wraps a Socket.IO connection for chat events and forwards them to a SocketDelegate. The
 * constructor builds the socket with the stored JWT as a token query. connect registers every
 * listener and opens the connection, and disconnect removes the same listener instances and closes
 * it. The delegate is held only through a weak reference, so events arriving after it is collected
 * are dropped. A transport listener captures the first Set-Cookie value from the server and
 * replays it as a Cookie header on later transport requests.
 */
package com.bellerex.managers;

import android.text.TextUtils;

import com.bellerex.activities.SocketDelegate;
import com.bellerex.config.Config;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SocketManager {

    private Socket socket;
    private WeakReference<SocketDelegate> socketDelegateRef;
    /**
     * Joined with the stored JWT to form the query, e.g. a JWT of abc gives token=abc.
     */
    private String SOCKET_SERVER_TOKEN_KEY = "token=";

    /**
     * The name=value part of the first Set-Cookie seen; null until then and never replaced
     * afterwards.
     */
    private String herokuAffinityCookie;

    public SocketManager() {
        IO.Options opts = new IO.Options();

        opts.query = SOCKET_SERVER_TOKEN_KEY + SharedPrefManager.INSTANCE.getStringSharedPreference(SharedPrefManager.INSTANCE.getJWT());

        try {
            // If the URL is rejected the socket stays null, and connect, disconnect, isConnected
            // and emit then throw NullPointerException.
            socket = IO.socket(Config.INSTANCE.getSOCKET_SERVER_URL(), opts);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void connect(SocketDelegate socketDelegate) {
        // Replaces any delegate from an earlier connect.
        socketDelegateRef = new WeakReference<>(socketDelegate);

        // Listeners are added before connect so the connect event reaches onConnectSuccess; a
        // second connect without a disconnect in between adds each listener again, so every event
        // is delivered twice.
        registerSocketEvents(socket);
        socket.connect();
    }

    public void disconnect() {
        // off needs the very listener objects that were passed to on, which is why the listeners
        // are kept as fields.
        unregisterSocketEvents(socket);
        socket.disconnect();
    }

    public boolean isConnected() {
        return socket.connected();
    }

    public void emit(String eventName, Object... args) {
        socket.emit(eventName, args);
    }

    /* LISTENERS */

    private Emitter.Listener onConnectSuccess = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The reference is null before the first connect, and get() returns null once the
            // delegate has been collected.
            if (socketDelegateRef != null && socketDelegateRef.get() != null) {
                socketDelegateRef.get().connectSuccess();
            }
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (socketDelegateRef != null && socketDelegateRef.get() != null) {
                socketDelegateRef.get().connectError();
            }
        }
    };

    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (socketDelegateRef != null && socketDelegateRef.get() != null) {
                // Only the message-carrying events (new message, received on server, delivered)
                // pass args on; the typing, stop typing and read handlers drop them.
                socketDelegateRef.get().newMessage(args);
            }
        }
    };

    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (socketDelegateRef != null && socketDelegateRef.get() != null) {
                socketDelegateRef.get().typing();
            }
        }
    };

    private Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (socketDelegateRef != null && socketDelegateRef.get() != null) {
                socketDelegateRef.get().stopTyping();
            }
        }
    };

    private Emitter.Listener onMessageRead = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (socketDelegateRef != null && socketDelegateRef.get() != null) {
                socketDelegateRef.get().messageRead();
            }
        }
    };

    private Emitter.Listener onMessageReceivedOnServer = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (socketDelegateRef != null && socketDelegateRef.get() != null) {
                socketDelegateRef.get().messageReceivedOnServer(args);
            }
        }
    };

    private Emitter.Listener onMessageDelivered = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (socketDelegateRef != null && socketDelegateRef.get() != null) {
                socketDelegateRef.get().messageDelivered(args);
            }
        }
    };

    private void registerSocketEvents(Socket socket) {
        socket.on(Socket.EVENT_CONNECT, onConnectSuccess);
        socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        // A timeout goes to the same handler as an error, so the delegate sees both as
        // connectError.
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.on("new message", onNewMessage);
        socket.on("typing", onTyping);
        socket.on("stop typing", onStopTyping);
        socket.on("read messages", onMessageRead);
        socket.on("message received on server", onMessageReceivedOnServer);
        socket.on("message delivered", onMessageDelivered);
        // Registered on the Manager rather than the socket because it fires each time a new
        // transport is created, so each transport gets the cookie hooks below.
        socket.io().on(Manager.EVENT_TRANSPORT, onTransport);
    }

    private void unregisterSocketEvents(Socket socket) {
        socket.off(Socket.EVENT_CONNECT, onConnectSuccess);
        socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.off("new message", onNewMessage);
        socket.off("typing", onTyping);
        socket.off("stop typing", onStopTyping);
        socket.off("read messages", onMessageRead);
        socket.off("message received on server", onMessageReceivedOnServer);
        socket.off("message delivered", onMessageDelivered);
        socket.io().off(Manager.EVENT_TRANSPORT, onTransport);
    }

    private Emitter.Listener onTransport = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            // The Manager passes the new Transport as the first argument.
            Transport transport = (Transport) args[0];

            transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    @SuppressWarnings("unchecked")
                    Map<String, List<String>> headers = (Map<String, List<String>>) args[0];

                    // Mutates the outgoing header map in place; put replaces any Cookie list
                    // already there.
                    if (herokuAffinityCookie != null && headers != null) {
                        headers.put("Cookie", Collections.singletonList(herokuAffinityCookie));
                    }
                }
            });

            transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    @SuppressWarnings("unchecked")
                    Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                    // Only the first Set-Cookie value is considered.
                    if (headers != null &&
                            headers.get("Set-Cookie") != null &&
                            headers.get("Set-Cookie").get(0) != null) {

                        String cookieHeader = headers.get("Set-Cookie").get(0);
                        if (TextUtils.isEmpty(herokuAffinityCookie)) {
                            // Keeps the part before the first semicolon and appends one, e.g. a=b;
                            // Path=/; HttpOnly becomes a=b;.
                            herokuAffinityCookie = cookieHeader.split(";")[0] + ";";
                        }
                    }
                }
            });
        }
    };
}
