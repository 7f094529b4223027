/*
 * Fixed values for the voice stream: the header and version that mark it, and the size limits on
 * what a client may send, for an Opus packet, the sequence field and a whole message.
 */
package com.telmeza.transport;

/**
 * Constants of the voice protocol.
 */
public final class VoiceProtocol {

    /** The header that marks a voice stream. */
    public static final String HEADER = "X-TelmeZa-Audio";

    /** The only version spoken. */
    public static final String VERSION = "2";

    /** The largest Opus packet a client may send. */
    public static final int OPUS_MAX = 1275;

    /** Length of the sequence field, in bytes. */
    public static final int SEQUENCE_BYTES = 16;

    /** The most a client may send in one message. */
    public static final int CLIENT_MAX = 1292;

    private VoiceProtocol() {
    }
}
