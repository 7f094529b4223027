/*
 * Turns the range-overrides section of config.yml into an immutable set of per-world and
 * per-region hearing ranges, and answers which range holds at a location. read resolves the worlds
 * first, each inheriting the global range and fade. It then resolves the regions, each inheriting
 * its world's resolved range or else the global one, so every world entry must exist before any
 * region is built. At runtime at and regionAt scan the regions in config order and stop at the
 * first box that contains the location, falling back to the world map; both return null while the
 * section is not enabled. describe turns the same data into message lines for an operator.
 */
package com.telmeza.transport;

import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replaces the one global <strong>hearing-range</strong> in <strong>config.yml</strong>
 * with shorter or longer ranges for worlds, areas inside one world, or both.
 * <p>
 * A region can be any box, for example a dungeon.
 * The first region that contains a location decides its range; outside every region
 * the world's override applies, if there is one.
 * <p>
 * A hearing-range of 0 makes an area silent.
 * <p>
 * Region sections in <strong>config.yml</strong> read as:
 * <pre>
 * range-overrides:
 *   regions:
 *     - name: dungeon
 *       world: world_nether
 *       min: [100, 60, 100]
 *       max: [200, 90, 200]
 *       hearing-range: 12
 * </pre>
 * {@code min} and {@code max} can be inverted.
 */
public record VoiceRangeOverrides(boolean enabled, Map<String, Range> worlds, List<Region> regions) {
  public static final VoiceRangeOverrides DISABLED = new VoiceRangeOverrides(false, Map.of(), List.of());
  public static final String SECTION = "range-overrides";

  /** A range as two numbers: how far voice reaches and where it starts to fall off. */
  public record Range(double hearingRange, double fadeStartDistance) {
    public Range {
      if (!Double.isFinite(hearingRange) || hearingRange < 0) {
        throw new IllegalArgumentException("hearing-range must be 0 or a positive number");
      }
      // When hearingRange is 0 the fade only has to be finite and non-negative, since a silent
      // range never fades; otherwise the fade must stay strictly below the range, so there is
      // always a stretch over which the gain falls.
      if (!Double.isFinite(fadeStartDistance) || fadeStartDistance < 0 || hearingRange > 0 && fadeStartDistance >= hearingRange) {
        throw new IllegalArgumentException("fade-start-distance must be >= 0 and < hearing-range");
      }
    }

    /** A range of zero means voice reaches nobody. */
    public boolean silent() {
      return hearingRange <= 0;
    }
  }

  /**
   * A named box inside a world.
   * Corners are an inclusive minimum and maximum; {@link #read} sorts the corners
   * written in {@code config.yml}, so their order there does not matter.
   */
  public record Region(String name, String world, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, Range range) {
    public Region {
      if (name == null || name.isBlank()) {
        throw new IllegalArgumentException("a region needs a name");
      }
      if (world == null || world.isBlank()) {
        throw new IllegalArgumentException("region '" + name + "' needs a world");
      }
      if (minX > maxX || minY > maxY || minZ > maxZ) {
        throw new IllegalArgumentException("region '" + name + "' has min greater than max");
      }
    }

    /** Whether a location is inside this box. */
    public boolean contains(LocationSource.Location location) {
      // World names are compared exactly and case-sensitively, and every face is inclusive, so in
      // a box spanning 100..200 on x a point at x = 200 counts as inside.
      return location != null
          && world.equals(location.world())
          && location.x() >= minX && location.x() <= maxX
          && location.y() >= minY && location.y() <= maxY
          && location.z() >= minZ && location.z() <= maxZ;
    }
  }

  public VoiceRangeOverrides {
    // The copies make the record immutable and both reject null entries; List.copyOf keeps region
    // order, which decides which of two overlapping regions wins.
    worlds = worlds == null ? Map.of() : Map.copyOf(worlds);
    regions = regions == null ? List.of() : List.copyOf(regions);
  }

  /** Whether overriding is used at all. Two gates: {@code enabled}, and at least one range. */
  public boolean active() {
    // With enabled true but no worlds and no regions this stays false, so
    // VoiceRoutingSettings.gain skips both lookups and uses the global range.
    return enabled && (!worlds.isEmpty() || !regions.isEmpty());
  }

  /**
   * The range in force at a location: a region when one contains it,
   * else the location's world, else {@code null}.
   */
  public Range at(LocationSource.Location location) {
    if (!enabled || location == null) {
      return null;
    }
    // Order matters here: of two overlapping regions, the one listed first in config.yml wins, and
    // any containing region beats the world's override.
    for (Region region : regions) {
      if (region.contains(location)) {
        return region.range();
      }
    }
    // Null when the world has no override, which VoiceRoutingSettings.gain treats as keeping the
    // global range.
    return worlds.get(location.world());
  }

  /** The first region a location sits in, or {@code null}. */
  public Region regionAt(LocationSource.Location location) {
    if (!enabled || location == null) {
      return null;
    }
    for (Region region : regions) {
      if (region.contains(location)) {
        return region;
      }
    }
    return null;
  }

  /**
   * Reads {@code range-overrides} from the config.
   * The global {@code hearing-range} and {@code fade-start-distance} work as defaults
   * so a world or region only writes what differs.
   *
   * @throws IllegalArgumentException when a value is invalid
   */
  public static VoiceRangeOverrides read(ConfigView config, double globalRange, double globalFade) {
    if (!config.contains(SECTION)) {
      return DISABLED;
    }
    if (config.contains(SECTION + ".enabled") && !config.isBoolean(SECTION + ".enabled")) {
      throw new IllegalArgumentException(SECTION + ".enabled must be true or false");
    }
    // If the section exists but enabled is absent, everything below is still parsed and validated,
    // so errors surface, yet the result stays inactive because enabled defaults to false.
    boolean enabled = config.getBoolean(SECTION + ".enabled", false);

    // A LinkedHashMap keeps config order while building; all worlds must be in it before the
    // region loop below, because each region looks up its world's resolved range here.
    Map<String, Range> worlds = new LinkedHashMap<>();
    for (String world : config.keys(SECTION + ".worlds")) {
      String path = SECTION + ".worlds." + world;
      // A world that leaves a value out inherits the global one.
      worlds.put(world, range(
          config.getDouble(path + ".hearing-range", Double.NaN),
          config.contains(path + ".fade-start-distance") ? config.getDouble(path + ".fade-start-distance", Double.NaN) : Double.NaN,
          globalRange, globalFade, "world '" + world + "'"));
    }

    List<Region> regions = new ArrayList<>();
    // Names are compared ignoring case, so Dungeon and dungeon count as duplicates and fail the
    // whole read.
    List<String> seen = new ArrayList<>();
    for (Object entry : config.list(SECTION + ".regions")) {
      if (!(entry instanceof Map<?, ?> row)) {
        throw new IllegalArgumentException(SECTION + ".regions must be a list of regions");
      }
      ConfigView view = ConfigView.of(row);
      String name = view.getString("name", "").trim();
      String world = view.getString("world", "").trim();
      if (name.isEmpty()) {
        throw new IllegalArgumentException("every region needs a name");
      }
      if (seen.stream().anyMatch(other -> other.equalsIgnoreCase(name))) {
        throw new IllegalArgumentException("two regions are both named '" + name + "'");
      }
      seen.add(name);
      double[] min = corner(view, "min", name);
      double[] max = corner(view, "max", name);
      // A region that sets neither keeps the world's range rather than the global one,
      // so a region is a change to what the world already promises.
      Range range = range(
          view.getDouble("hearing-range", Double.NaN),
          view.contains("fade-start-distance") ? view.getDouble("fade-start-distance", Double.NaN) : Double.NaN,
          worldRange(worlds, world, globalRange), worldFade(worlds, world, globalFade),
          "region '" + name + "'");
      // Corners are sorted per axis. For example, min [200, 90, 200] with max [100, 60, 100]
      // yields the box 100..200, 60..90, 100..200, which passes the Region constructor's min <=
      // max check; a blank world still fails in that constructor.
      regions.add(new Region(name, world,
          Math.min(min[0], max[0]), Math.min(min[1], max[1]), Math.min(min[2], max[2]),
          Math.max(min[0], max[0]), Math.max(min[1], max[1]), Math.max(min[2], max[2]), range));
    }
    return new VoiceRangeOverrides(enabled, worlds, regions);
  }

  /**
   * Returns x, y, z of one corner. The list must have exactly three entries, each already a
   * Number, so a quoted "100" is rejected, as are NaN and infinities.
   */
  private static double[] corner(ConfigView view, String key, String region) {
    List<Object> values = view.list(key);
    if (values.size() != 3) {
      throw new IllegalArgumentException("region '" + region + "' needs " + key + " as three numbers, e.g. " + key + ": [100, 60, 100]");
    }
    double[] corner = new double[3];
    for (int i = 0; i < 3; i++) {
      if (!(values.get(i) instanceof Number number) || !Double.isFinite(number.doubleValue())) {
        throw new IllegalArgumentException("region '" + region + "' has a non-numeric " + key);
      }
      corner[i] = number.doubleValue();
    }
    return corner;
  }

  /**
   * NaN in rawRange or rawFade means the key was not written and the inherited value is used.
   * Example: with a global 48 and fade 33.6, a region that writes only hearing-range 12 inherits
   * fade 33.6, which is at least 12, so the fade is shrunk to 12 * 0.7 = 8.4. Writing
   * fade-start-distance 15 in that region would throw instead.
   */
  private static Range range(double rawRange, double rawFade, double inheritRange, double inheritFade, String where) {
    double range = Double.isNaN(rawRange) ? inheritRange : rawRange;
    if (!Double.isFinite(range) || range < 0) {
      throw new IllegalArgumentException(where + " has an invalid hearing-range (use 0 for no voice)");
    }
    double fade = Double.isNaN(rawFade) ? inheritFade : rawFade;
    if (!Double.isFinite(fade) || fade < 0) {
      // An invalid inherited fade falls back to 0; an invalid written one is an error.
      if (!Double.isNaN(rawFade)) {
        throw new IllegalArgumentException(where + " has an invalid fade-start-distance");
      }
      fade = 0;
    }
    if (range > 0 && fade >= range) {
      // An inherited fade may not fit a shorter range and is shrunk; only a written one is an error.
      if (!Double.isNaN(rawFade)) {
        throw new IllegalArgumentException(where + " has fade-start-distance " + fade + " at or beyond its hearing-range " + range);
      }
      fade = range * 0.7;
    }
    // A silent range always carries fade 0, whatever was inherited.
    return new Range(range, range > 0 ? fade : 0);
  }

  /** The range a region can inherit: its world's override, else the global one. */
  private static double worldRange(Map<String, Range> worlds, String world, double fallback) {
    Range override = worlds.get(world);
    return override == null ? fallback : override.hearingRange();
  }

  /**
   * Counterpart of worldRange for the fade: a region that writes only hearing-range starts from
   * its world's fade, and range may then shrink it to fit.
   */
  private static double worldFade(Map<String, Range> worlds, String world, double fallback) {
    Range override = worlds.get(world);
    return override == null ? fallback : override.fadeStartDistance();
  }

  // ---- describing it to an operator ----

  /** The configured overrides as lines. */
  public List<Line> describe() {
    List<Line> lines = new ArrayList<>();
    // Each world and then each region becomes one line, and its value is the nested line built by
    // describe(Range).
    for (Map.Entry<String, Range> world : worlds.entrySet()) {
      lines.add(Line.of(Messages.RANGE_OVERRIDE_WORLD)
          .with("world", world.getKey()).with("value", describe(world.getValue())));
    }
    for (Region region : regions) {
      lines.add(Line.of(Messages.RANGE_OVERRIDE_REGION)
          .with("region", region.name()).with("world", region.world())
          .with("value", describe(region.range())));
    }
    return lines;
  }

  private static Line describe(Range range) {
    // Silent ranges get their own message instead of 0.0; Locale.ROOT keeps a dot as the decimal
    // separator, so 8.4 never prints as 8,4.
    return range.silent()
        ? Line.of(Messages.RANGE_SILENT)
        : Line.of(Messages.RANGE_VALUE)
            .with("range", String.format(Locale.ROOT, "%.1f", range.hearingRange()))
            .with("fade", String.format(Locale.ROOT, "%.1f", range.fadeStartDistance()));
  }
}
