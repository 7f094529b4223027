/*
 * Resolves the host of a URI to one InetAddress, failing with UnknownHostException.
 */
package com.telmeza.shaded.java_websocket.client;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

public interface DnsResolver {
    InetAddress resolve(URI uri) throws UnknownHostException;
}
