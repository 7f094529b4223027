/*
 * Holds the optional whisper and shout tiers read from the voice-ranges section, each a switch
 * plus an absolute hearing range in metres. VoiceRoutingSettings.scale asks enabled and range,
 * then divides the tier's range by the global one. A tier's range therefore takes the place of the
 * global range and scales any override by the same ratio.
 */
package com.telmeza.transport;

/**
 * Whisper and shout as extra hearing ranges beside the normal one.
 *
 * @param whisperEnabled  whether the client may choose whisper
 * @param whisperRange    the whisper's hearing range, metres
 * @param shoutEnabled    whether the client may choose shout
 * @param shoutRange      the shout's hearing range, metres
 */
public record VoiceRangeTiers(boolean whisperEnabled, double whisperRange,
                              boolean shoutEnabled, double shoutRange) {

  /** All tiers off; its ranges are the defaults for a tier that leaves its range out. */
  public static final VoiceRangeTiers DISABLED = new VoiceRangeTiers(false, 8, false, 96);

  /** The {@code config.yml} section the tiers are read from. */
  public static final String SECTION = "voice-ranges";

  public VoiceRangeTiers {
    // Unlike an override, a tier can never be 0, and both ranges are checked even when their tier
    // is switched off.
    if (!Double.isFinite(whisperRange) || whisperRange <= 0) {
      throw new IllegalArgumentException("whisper hearing-range must be a positive number");
    }
    if (!Double.isFinite(shoutRange) || shoutRange <= 0) {
      throw new IllegalArgumentException("shout hearing-range must be a positive number");
    }
  }

  /** Whether the client may choose this tier. Normal is always available. */
  public boolean enabled(VoiceRange tier) {
    // The switch covers every VoiceRange constant; a null tier throws a NullPointerException here,
    // which is why scale checks for null first.
    return switch (tier) {
      case NORMAL -> true;
      case WHISPER -> whisperEnabled;
      case SHOUT -> shoutEnabled;
    };
  }

  /** Whether any tier besides normal is enabled. */
  public boolean active() {
    return whisperEnabled || shoutEnabled;
  }

  /**
   * The hearing range of a tier.
   *
   * @param normalRange the global range, irrelevant for the two overriding tiers
   */
  public double range(VoiceRange tier, double normalRange) {
    return switch (tier) {
      case NORMAL -> normalRange;
      case WHISPER -> whisperRange;
      case SHOUT -> shoutRange;
    };
  }

  /**
   * Reads the tiers, all off when the config has no {@code voice-ranges} section.
   *
   * @throws IllegalArgumentException when a value is invalid
   */
  public static VoiceRangeTiers read(ConfigView config) {
    if (!config.contains(SECTION)) {
      return DISABLED;
    }
    // A present section that leaves out a tier turns that tier off and gives it the default range
    // of 8 or 96 metres.
    return new VoiceRangeTiers(
        flag(config, "whisper"), distance(config, "whisper", DISABLED.whisperRange()),
        flag(config, "shout"), distance(config, "shout", DISABLED.shoutRange()));
  }

  private static boolean flag(ConfigView config, String tier) {
    String key = SECTION + "." + tier + ".enabled";
    if (config.contains(key) && !config.isBoolean(key)) {
      throw new IllegalArgumentException(key + " must be true or false");
    }
    return config.getBoolean(key, false);
  }

  private static double distance(ConfigView config, String tier, double fallback) {
    String key = SECTION + "." + tier + ".hearing-range";
    if (!config.contains(key)) {
      return fallback;
    }
    double range = config.getDouble(key, Double.NaN);
    // A written value that is not finite, or is 0 or below, fails the read instead of taking the
    // fallback.
    if (!Double.isFinite(range) || range <= 0) {
      throw new IllegalArgumentException(key + " must be a positive number");
    }
    return range;
  }
}
