/*
 * Handshake data that also exposes the resource descriptor a client requests.
 */
package com.telmeza.shaded.java_websocket.handshake;

public interface ClientHandshake extends Handshakedata {
    String getResourceDescriptor();
}
