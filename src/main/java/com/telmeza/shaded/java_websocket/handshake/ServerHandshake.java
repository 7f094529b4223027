/*
 * Handshake data that also carries an HTTP status code and message.
 */
package com.telmeza.shaded.java_websocket.handshake;

public interface ServerHandshake extends Handshakedata {
    short getHttpStatus();

    String getHttpStatusMessage();
}
