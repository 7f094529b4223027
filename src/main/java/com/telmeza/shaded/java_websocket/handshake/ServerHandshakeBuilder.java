/*
 * Server handshake data whose HTTP status and message can be set.
 */
package com.telmeza.shaded.java_websocket.handshake;

public interface ServerHandshakeBuilder extends HandshakeBuilder, ServerHandshake {
    void setHttpStatus(short status);

    void setHttpStatusMessage(String message);
}
