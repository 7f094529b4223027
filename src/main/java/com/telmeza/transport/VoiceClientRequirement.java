/*
 * Holds whether players without the client are refused, the grace period in milliseconds and the
 * message shown to them. The compact constructor clamps the grace and fills in a blank message,
 * and read builds an instance from a configuration section with strict type checks.
 */
package com.telmeza.transport;

/**
 * The {@code require-client} configuration: whether the host refuses
 * players whose TelmeZa mod never announces itself.
 *
 * <p><b>Off by default</b>: {@code enabled} defaults to {@code false}.
 *
 * <h2>Absence is certainty only once the client has had its turn</h2>
 *
 * A player is given {@code graceMillis} after joining for the detection to
 * arrive before being judged absent.
 */
public record VoiceClientRequirement(boolean enabled, long graceMillis, String message) {

    /** The configuration section. */
    public static final String SECTION = "require-client";

    /** The default observation window. */
    public static final int DEFAULT_GRACE_SECONDS = 10;

    /** The shortest window allowed. */
    public static final int MIN_GRACE_SECONDS = 1;

    /** The longest window allowed. */
    public static final int MAX_GRACE_SECONDS = 120;

    /** Shown when an operator enables the feature without writing the words. */
    public static final String DEFAULT_MESSAGE =
            "This server requires the TelmeZa voice chat mod.\n" +
                    "Download it at https://modrinth.com/mod/telmeza";

    /** TelmeZa without the requirement. */
    public static final VoiceClientRequirement DISABLED =
            new VoiceClientRequirement(false, DEFAULT_GRACE_SECONDS * 1000L, DEFAULT_MESSAGE);

    /**
     * Clamping bounds the grace to 1000..120000 ms for direct construction; 500 becomes 1000 and
     * 300000 becomes 120000.
     */
    public VoiceClientRequirement {
        graceMillis = Math.clamp(
                graceMillis, MIN_GRACE_SECONDS * 1000L, MAX_GRACE_SECONDS * 1000L);
        // A null or blank message falls back to the default text.
        if (message == null || message.isBlank()) message = DEFAULT_MESSAGE;
    }

    /**
     * Reads the section.
     *
     * @throws IllegalArgumentException when a present key has the wrong
     *     type or the grace is out of range
     */
    public static VoiceClientRequirement read(ConfigView config) {
        // The enclosing section is optional; its absence is not a type error.
        if (!config.contains(SECTION)) return DISABLED;

        // A present value of the wrong type must not silently coerce.
        String enabledKey = SECTION + ".enabled";
        // Checking the type first means a value such as a string is reported as an error instead
        // of being read as the default.
        if (config.contains(enabledKey) && !config.isBoolean(enabledKey)) {
            throw new IllegalArgumentException(enabledKey + " must be true or false");
        }
        String graceKey = SECTION + ".grace-seconds";
        if (config.contains(graceKey) && !config.isInt(graceKey)) {
            throw new IllegalArgumentException(graceKey + " must be an integer");
        }
        // read throws for an out-of-range configured value, unlike the constructor, which clamps
        // it.
        int grace = config.getInt(graceKey, DEFAULT_GRACE_SECONDS);
        if (grace < MIN_GRACE_SECONDS || grace > MAX_GRACE_SECONDS) {
            throw new IllegalArgumentException(
                    graceKey + " must be " + MIN_GRACE_SECONDS + ".." + MAX_GRACE_SECONDS);
        }

        // Enabled defaults to false when the key is absent; seconds become milliseconds, so 10
        // gives 10000.
        return new VoiceClientRequirement(
                config.getBoolean(enabledKey, false),
                grace * 1000L,
                // A literal backslash-n in the configured message becomes a
                // line break.
                config.getString(SECTION + ".message", DEFAULT_MESSAGE).replace("\\n", "\n"));
    }
}
