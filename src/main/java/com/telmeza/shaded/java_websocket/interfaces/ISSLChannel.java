/*
 * Gives access to the SSLEngine that a channel uses for TLS.
 */
package com.telmeza.shaded.java_websocket.interfaces;

import javax.net.ssl.SSLEngine;

public interface ISSLChannel {
    SSLEngine getSSLEngine();
}
