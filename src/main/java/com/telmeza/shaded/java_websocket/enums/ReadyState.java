/*
 * Connection states: not yet connected, open, closing and closed.
 */
package com.telmeza.shaded.java_websocket.enums;

public enum ReadyState {
    NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED
}
