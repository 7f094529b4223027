/*
 * The subscription a MicrophoneTap gets back; closing it stops delivery.
 */
package com.telmeza.api;

/** An open microphone subscription. */
public interface MicrophoneTapHandle extends AutoCloseable {
    @Override
    void close();

    boolean isClosed();
}
