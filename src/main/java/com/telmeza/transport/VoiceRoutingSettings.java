/*
 * Bundles the distance model with the admin switches and the override and tier settings, and turns
 * a speaker-to-listener distance into a gain from 0 to 255. Each shorter constructor fills the
 * next missing component with its DISABLED value, and broadcast defaults to on. The canonical
 * constructor replaces any null component the same way, so gain and scale never meet a null. The
 * location-aware gain first picks a range from the overrides, then scales it by the tier, then
 * applies the linear fall-off.
 */
package com.telmeza.transport;

/**
 * The distance model and the admin switches that can change who is heard.
 *
 * @param hearingRange        metres from the speaker at which their voice is silent;
 *                            {@link Double#MAX_VALUE} is unlimited
 * @param fadeStartDistance   metres from the speaker up to which the voice stays at full
 *                            gain. Between this and {@link #hearingRange} the gain falls
 *                            linearly to zero.
 * @param spectatorInteraction whether spectators hear players, and players hear spectators
 * @param visiblePlayersOnly  whether only visible players are heard
 * @param soundboardEnabled   whether the soundboard is enabled
 */
public record VoiceRoutingSettings(double hearingRange, double fadeStartDistance,
                                   boolean spectatorInteraction, boolean visiblePlayersOnly,
                                   boolean soundboardEnabled, VoiceGroupSettings groups,
                                   VoiceRangeOverrides rangeOverrides, VoiceRangeTiers tiers,
                                   boolean broadcastEnabled) {
  public VoiceRoutingSettings(double hearingRange, double fadeStartDistance,
                              boolean spectatorInteraction, boolean visiblePlayersOnly,
                              boolean soundboardEnabled) {
    this(hearingRange, fadeStartDistance, spectatorInteraction, visiblePlayersOnly, soundboardEnabled,
        VoiceGroupSettings.DISABLED);
  }

  public VoiceRoutingSettings(double hearingRange, double fadeStartDistance,
                              boolean spectatorInteraction, boolean visiblePlayersOnly,
                              boolean soundboardEnabled, VoiceGroupSettings groups) {
    this(hearingRange, fadeStartDistance, spectatorInteraction, visiblePlayersOnly, soundboardEnabled,
        groups, VoiceRangeOverrides.DISABLED);
  }

  public VoiceRoutingSettings(double hearingRange, double fadeStartDistance,
                              boolean spectatorInteraction, boolean visiblePlayersOnly,
                              boolean soundboardEnabled, VoiceGroupSettings groups,
                              VoiceRangeOverrides rangeOverrides) {
    this(hearingRange, fadeStartDistance, spectatorInteraction, visiblePlayersOnly, soundboardEnabled, groups,
        rangeOverrides, VoiceRangeTiers.DISABLED);
  }

  public VoiceRoutingSettings(double hearingRange, double fadeStartDistance,
                              boolean spectatorInteraction, boolean visiblePlayersOnly,
                              boolean soundboardEnabled, VoiceGroupSettings groups,
                              VoiceRangeOverrides rangeOverrides, VoiceRangeTiers tiers) {
    // Callers that do not pass broadcastEnabled get true.
    this(hearingRange, fadeStartDistance, spectatorInteraction, visiblePlayersOnly, soundboardEnabled, groups,
        rangeOverrides, tiers, true);
  }

  /**
   * Only null components are replaced; ranges are not checked here, and gain treats a non-positive
   * range as silence.
   */
  public VoiceRoutingSettings {
    if (groups == null) {
      groups = VoiceGroupSettings.DISABLED;
    }
    if (rangeOverrides == null) {
      rangeOverrides = VoiceRangeOverrides.DISABLED;
    }
    if (tiers == null) {
      tiers = VoiceRangeTiers.DISABLED;
    }
  }

  /** Unlimited, flat hearing. */
  public static VoiceRoutingSettings flat(boolean soundboardEnabled) {
    // With both distances at Double.MAX_VALUE, every finite distance below that is at or under
    // fadeStart, so gain returns 255; spectators hear players.
    return new VoiceRoutingSettings(Double.MAX_VALUE, Double.MAX_VALUE, true, false, soundboardEnabled);
  }

  /**
   * The relative gain of this model on a 0-255 scale.
   *
   * <p>Gain is {@code 255} up to the fade-start distance and declines in a straight line
   * to zero at the hearing-range.
   */
  public int gain(double distance) {
    return gain(distance, hearingRange, fadeStartDistance);
  }

  private static int gain(double distance, double range, double fadeStart) {
    // distance >= range makes the edge itself silent: with range 48, a distance of exactly 48
    // gives 0.
    if (!Double.isFinite(distance) || distance < 0 || range <= 0 || distance >= range) {
      // Invalid distance, no range, or out of range: silent
      return 0;
    }
    // Checking this before the division keeps the divisor range - fadeStart positive, since
    // reaching the formula means fadeStart < distance < range.
    if (distance <= fadeStart) {
      return 255;
    }
    // Between fade-start and the edge: fall from 255 to 0, linearly
    return (int) Math.round(255.0 * (range - distance) / (range - fadeStart));
  }

  /**
   * The relative gain from the speaker to the listener at the normal tier, honoring
   * range overrides.
   */
  public int gain(LocationSource.Location speaker, LocationSource.Location listener, double distance) {
    return gain(speaker, listener, distance, VoiceRange.NORMAL);
  }

  /**
   * The relative gain for a speaker using a voice range tier.
   *
   * <p>A range override applies first; the tier then scales both the range and its
   * fade-start by the same factor, so the shape of the fall-off is kept.
   */
  public int gain(LocationSource.Location speaker, LocationSource.Location listener, double distance, VoiceRange tier) {
    double range = hearingRange;
    double fade = fadeStartDistance;
    if (rangeOverrides.active()) {
      // Both ends are looked up, so a region affects a pair even when only one of them is inside
      // it.
      VoiceRangeOverrides.Range from = rangeOverrides.at(speaker);
      VoiceRangeOverrides.Range to = rangeOverrides.at(listener);
      if (from != null) {
        range = from.hearingRange();
        fade = from.fadeStartDistance();
      }
      // The listener's override decides when it is shorter
      if (to != null && to.hearingRange() < range) {
        range = to.hearingRange();
        fade = to.fadeStartDistance();
      }
    }
    double scale = scale(tier);
    // Example: global 48, whisper 8, and a speaker in a region with range 12 and fade 8.4. The
    // scale is 8 / 48, so the whisper reaches 2 metres, at full gain up to 1.4.
    return gain(distance, range * scale, fade * scale);
  }

  /**
   * The factor a tier scales the hearing range by: its range over the global one.
   * {@code 1} for normal, for no tier, for a tier that is not enabled, or when the
   * global range is not a positive number.
   */
  public double scale(VoiceRange tier) {
    if (tier == null || tier == VoiceRange.NORMAL || !tiers.enabled(tier)
        || !Double.isFinite(hearingRange) || hearingRange <= 0) {
      return 1;
    }
    // The ratio is taken against the global range, not the override, so a tier keeps its
    // proportion inside an overridden area: shout 96 over a global 48 doubles any range.
    return tiers.range(tier, hearingRange) / hearingRange;
  }
}
