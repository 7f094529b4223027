/*
 * Defines the two range text messages. The offer tells clients whether the whisper and shout tiers
 * are enabled, as two 0/1 flags, and the command selects a tier by its id. Each encoder has a
 * matching parser, and the parsers return null for text without the expected prefix or with
 * malformed content.
 */
package com.telmeza.transport;

/**
 * Wire conventions for the range tier messages.
 */
public final class RangeProtocol {

    /** Prefix of the advertisement of which tiers are enabled. */
    public static final String OFFER_PREFIX = "SSVC_RANGES_V1 ";

    /** Prefix of a range tier command. */
    public static final String COMMAND_PREFIX = "SSVC_RANGE_V1:";

    /** Minimum interval between range commands. */
    public static final long COMMAND_INTERVAL_NANOS = 100_000_000L;

    private RangeProtocol() {}

    /**
     * Renders the command selecting {@code tier}.
     *
     * @param tier the tier being selected
     * @return the command string
     */
    public static String encodeCommand(VoiceRange tier) {
        return COMMAND_PREFIX + tier.id();
    }

    /**
     * Decodes a range command.
     *
     * @param message the message text
     * @return the requested tier, or null when the message is not a range command
     */
    public static VoiceRange parseCommand(String message) {
        if (message == null || !message.startsWith(COMMAND_PREFIX)) return null;
        // Everything after the prefix is handed to VoiceRange.parse, and its result is returned as
        // is.
        return VoiceRange.parse(message.substring(COMMAND_PREFIX.length()));
    }

    /** @return the advertisement describing which tiers are enabled */
    public static String encodeOffer(VoiceRangeTiers tiers) {
        // Example: whisper on and shout off gives "SSVC_RANGES_V1 1 0".
        return OFFER_PREFIX + (tiers.whisperEnabled() ? '1' : '0') + ' ' + (tiers.shoutEnabled() ? '1' : '0');
    }

    /**
     * Decodes the advertisement.
     *
     * @param message the message text
     * @return {@code {whisper, shout}} enabled flags, or null when the message is not an advertisement
     */
    public static boolean[] parseOffer(String message) {
        if (message == null || !message.startsWith(OFFER_PREFIX)) return null;
        // The limit of 2 leaves any extra text in the second part, so "1 0 x" fails the flag check
        // and is rejected.
        String[] parts = message.substring(OFFER_PREFIX.length()).split(" ", 2);
        if (parts.length != 2) return null;
        Boolean whisper = flag(parts[0]);
        Boolean shout = flag(parts[1]);
        // Only exactly "1" or "0" is accepted for each flag.
        if (whisper == null || shout == null) return null;
        return new boolean[]{whisper, shout};
    }

    private static Boolean flag(String token) {
        if ("1".equals(token)) return Boolean.TRUE;
        if ("0".equals(token)) return Boolean.FALSE;
        return null;
    }
}
