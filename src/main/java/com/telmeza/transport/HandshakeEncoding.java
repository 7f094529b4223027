/*
 * Serializes a handshake's base URL and token into one byte array with a length prefix on each.
 */
package com.telmeza.transport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The wire form of a handshake: a u16 baseUrl length and its UTF-8 bytes, then
 * the same for the token, all big-endian as written by {@link DataOutputStream}.
 */
public final class HandshakeEncoding {

    /**
     * Example: baseUrl "ab" and token "x" give 00 02 61 62 00 01 78; the lengths are UTF-8 byte
     * counts, not character counts.
     */
    public static byte[] encode(final String baseUrl, final String token) {
        final byte[] urlBytes = baseUrl.getBytes(StandardCharsets.UTF_8);
        final byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (final DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeShort(urlBytes.length);
            out.write(urlBytes);
            out.writeShort(tokenBytes.length);
            out.write(tokenBytes);
        } catch (final IOException e) {
            // Writing to an in-memory stream is not expected to fail; the checked exception is
            // rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private HandshakeEncoding() {}
}
