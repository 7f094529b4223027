/*
 * Reduces the microphone-tap config section to a single enabled flag. A missing section counts as
 * disabled, and a non-boolean enabled value is rejected.
 */
package com.telmeza.transport;

/**
 * The parsed form of the {@code microphone-tap} config section.
 *
 * <p>The tap is disabled unless the section exists and {@code enabled: true}.</p>
 *
 * @param enabled whether subscriptions can deliver microphone audio
 */
public record MicrophoneTapSettings(boolean enabled) {

    public static final String SECTION = "microphone-tap";
    public static final String PERMISSION = "telmeza.bridge";
    /**
     * MicrophoneTaps.subscribe refuses new subscriptions once this many are open.
     */
    public static final int MAX_SUBSCRIPTIONS = 8;

    public static final MicrophoneTapSettings DISABLED = new MicrophoneTapSettings(false);

    /**
     * Validates and reads the section.
     *
     * @param config the config view
     * @return the settings; {@link #DISABLED} when the section is absent
     * @throws IllegalArgumentException when {@code enabled} is present but is not a boolean
     */
    public static MicrophoneTapSettings read(ConfigView config) {
        // A missing section returns the shared DISABLED instance.
        if (!config.contains(SECTION)) return DISABLED;
        String enabledKey = SECTION + ".enabled";
        // A missing enabled key is allowed and falls back to false below; only a key that is
        // present but not a boolean is an error.
        if (config.contains(enabledKey) && !config.isBoolean(enabledKey)) {
            throw new IllegalArgumentException(enabledKey + " must be true or false");
        }
        return new MicrophoneTapSettings(config.getBoolean(enabledKey, false));
    }
}
