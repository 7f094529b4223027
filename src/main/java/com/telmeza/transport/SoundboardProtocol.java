/*
 * Fixed values of the soundboard stream protocol: the version header, the accepted versions, the
 * tag values for the payload's leading byte and the trigger limits.
 */
package com.telmeza.transport;

/**
 * Soundboard stream protocol constants.
 *
 * <p>The payload tag multiplexes mic and soundboard packets on one stream.
 */
public final class SoundboardProtocol {

    /** Header carrying the soundboard protocol version. */
    public static final String HEADER = "X-TelmeZa-Soundboard";

    /** Current soundboard protocol version. */
    public static final String VERSION = "2";

    /** Older protocol version that is still accepted. */
    public static final String LEGACY_VERSION = "1";

    public static boolean supports(final String version) {
        // Exact, case-sensitive match against either version; null or any other text is
        // unsupported, so a missing header fails.
        return VERSION.equals(version) || LEGACY_VERSION.equals(version);
    }

    /** Payload tags: one leading byte tells mic from soundboard on a shared stream. */
    public static final int MIC = 0;
    public static final int SOUNDBOARD = 1;

    /** Floor between one stream's start and the next. */
    public static final long MIN_TRIGGER_INTERVAL_MILLIS = 300;

    /** Most soundboard streams playing at once. */
    public static final int MAX_CONCURRENT_STREAMS = 10;

    /**
     * Only constants and a static check, so it is never instantiated.
     */
    private SoundboardProtocol() {}
}
