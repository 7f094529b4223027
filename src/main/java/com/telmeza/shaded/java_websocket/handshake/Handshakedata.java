/*
 * Read access to a handshake: its HTTP fields, looked up by name, and its raw byte content.
 */
package com.telmeza.shaded.java_websocket.handshake;

import java.util.Iterator;

public interface Handshakedata {
    Iterator<String> iterateHttpFields();

    String getFieldValue(String name);

    boolean hasFieldValue(String name);

    byte[] getContent();
}
