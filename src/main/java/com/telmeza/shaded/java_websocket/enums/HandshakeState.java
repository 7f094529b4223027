/*
 * The two outcomes of a handshake check: matched or not matched.
 */
package com.telmeza.shaded.java_websocket.enums;

public enum HandshakeState {
    MATCHED, NOT_MATCHED
}
