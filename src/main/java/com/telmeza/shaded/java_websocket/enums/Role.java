/*
 * Which side of a connection this end plays: client or server.
 */
package com.telmeza.shaded.java_websocket.enums;

public enum Role {
    CLIENT, SERVER
}
