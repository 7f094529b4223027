/*
 * The three kinds of close handshake: none, one-way and two-way.
 */
package com.telmeza.shaded.java_websocket.enums;

public enum  CloseHandshakeType {
    NONE, ONEWAY, TWOWAY;
}
