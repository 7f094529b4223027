/*
 * Handshake data that can be built up with named fields and content.
 */
package com.telmeza.shaded.java_websocket.handshake;

public interface HandshakeBuilder extends Handshakedata {
    void setContent(byte[] content);

    void put(String name, String value);
}
