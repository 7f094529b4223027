/*
 * Client handshake data whose resource descriptor can also be set.
 */
package com.telmeza.shaded.java_websocket.handshake;

public interface ClientHandshakeBuilder extends HandshakeBuilder, ClientHandshake {
    void setResourceDescriptor(String resourceDescriptor);
}
