/*
 * Callbacks for socket connection results, new, delivered and read messages, and typing state.
 */
package com.bellerex.activities;

public interface SocketDelegate {
    void connectSuccess();

    void connectError();

    void newMessage(Object... args);

    void messageDelivered(Object... args);

    void messageReceivedOnServer(Object... args);

    void messageRead();

    void typing();

    void stopTyping();
}
