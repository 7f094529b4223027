/*
 * A protocol choice that checks a header, names itself and copies itself.
 */
package com.telmeza.shaded.java_websocket.protocols;

public interface IProtocol {
    boolean acceptProvidedProtocol(String protocolHeader);

    String getProvidedProtocol();

    IProtocol copyInstance();

    @Override
    String toString();
}
