/*
 * An unchecked exception with no members beyond its serialization version identifier.
 */
package com.telmeza.shaded.java_websocket.exceptions;

public class WebsocketNotConnectedException extends RuntimeException {
    private static final long serialVersionUID = -785314021592982715L;
}
