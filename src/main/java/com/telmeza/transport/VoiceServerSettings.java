/*
 * Validates the top-level voice server keys of a config view and builds the listener binding, the
 * public WebSocket URL and the routing settings. read checks every key's type before reading any
 * value. It derives the URL from public-host and port when no public-url is written, then reads
 * the other sections only so that an invalid value fails here. Routing is read last.
 * plaintextWarning and sameBinding work on a finished settings record.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceGroupType;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The voice server's listener address, port, public URL and routing settings.
 */
public record VoiceServerSettings(String bindAddress, int port, String publicUrl,
                                  VoiceRoutingSettings routing) {
  /**
   * Reads and validates the voice server settings without writing defaults back.
   *
   * @throws IllegalArgumentException when a value is invalid
   */
  public static VoiceServerSettings read(ConfigView config) {
    // Type checks come first, so a wrongly typed key fails with its own message before any getter
    // below reads it.
    for (String key : List.of("bind-address", "public-url", "public-host")) {
      if (config.contains(key) && !config.isString(key)) {
        throw new IllegalArgumentException(key + " must be text");
      }
    }
    for (String key : List.of("spectator-interaction", "visible-players-only",
        "soundboard-enabled", "broadcast-enabled", "groups.enabled", "groups.allow-player-created",
        "groups.allow-passwords", "groups.allow-persistent")) {
      if (config.contains(key) && !config.isBoolean(key)) {
        throw new IllegalArgumentException(key + " must be true or false");
      }
    }
    for (String key : List.of("groups.max-groups", "groups.max-members")) {
      if (config.contains(key) && !config.isInt(key)) {
        throw new IllegalArgumentException(key + " must be an integer");
      }
    }
    if (config.contains("groups.default-type")
        && VoiceGroupType.parse(config.getString("groups.default-type", "")) == null) {
      throw new IllegalArgumentException("groups.default-type must be isolated, normal or open");
    }
    if (config.contains("port") && !config.isInt("port")) {
      throw new IllegalArgumentException("port must be an integer");
    }
    int port = config.getInt("port", 24455);
    if (port < 1 || port > 65_535) {
      throw new IllegalArgumentException("port must be 1..65535");
    }
    String bind = config.getString("bind-address", "0.0.0.0").trim();
    if (bind.isEmpty()) {
      throw new IllegalArgumentException("bind-address must not be blank");
    }
    // Trailing slashes are stripped; an empty result means no URL was written, and one is built
    // from public-host instead.
    String url = config.getString("public-url", "").trim().replaceAll("/+$", "");
    if (url.isEmpty()) {
      String host = config.getString("public-host", "localhost").trim();
      // Slashes, @, ?, # and whitespace are refused because they would add a path, user info,
      // query or fragment to the URL built below, or break it.
      if (host.isEmpty() || host.matches(".*[/@?#\\s].*")) {
        throw new IllegalArgumentException("Invalid public-host");
      }
      if (host.contains(":") && !host.startsWith("[")) {
        host = "[" + host + "]";
      }
      url = "ws://" + host + ":" + port;
    }
    URI uri = URI.create(url);
    // A URL without a port gives getPort -1 and passes with the scheme's default. An explicit 0 or
    // a port above 65535 fails, as do user info, a query, a fragment, a missing host or more than
    // 4096 UTF-8 bytes; URI.create itself throws IllegalArgumentException on bad syntax.
    if (!("ws".equalsIgnoreCase(uri.getScheme()) || "wss".equalsIgnoreCase(uri.getScheme()))
        || uri.getHost() == null || uri.getUserInfo() != null
        || uri.getQuery() != null || uri.getFragment() != null
        || uri.getPort() == 0 || uri.getPort() > 65_535
        || url.getBytes(StandardCharsets.UTF_8).length > 4096) {
      throw new IllegalArgumentException("Invalid public WebSocket URL");
    }
    // Validate the other sections here so an invalid value fails on read
    VoiceClientRequirement.read(config);
    MicrophoneTapSettings.read(config);
    AddonProtocol.read(config);
    AddonProtocol.readRequired(config);
    // The section reads above keep nothing; their results are discarded, and only the routing
    // settings are stored in this record.
    return new VoiceServerSettings(bind, port, url, routing(config));
  }

  /**
   * Reads the hearing model and the routing switches.
   */
  public static VoiceRoutingSettings routing(ConfigView config) {
    double range = config.getDouble("hearing-range", 48);
    // A hearing-range that is not a positive number turns positional voice off
    if (!Double.isFinite(range) || range <= 0) {
      range = 0;
    }
    // The default fade starts at 70% of the range
    double legacyFade = range * 0.7;
    double fade = config.containsExplicit("fade-start-distance")
        ? config.getDouble("fade-start-distance", Double.NaN) : legacyFade;
    // Unlike a fade written for a world or region, an invalid global fade never throws. Because
    // the test is fade >= range, a range of 0 always ends with fade 0.
    if (!Double.isFinite(fade) || fade < 0 || fade >= range) {
      // An invalid fade falls back to the default
      fade = legacyFade;
    }
    // The overrides receive the already cleaned range and fade, so worlds and regions inherit
    // these values rather than the raw keys.
    return new VoiceRoutingSettings(range, fade,
        config.getBoolean("spectator-interaction", false),
        config.getBoolean("visible-players-only", false),
        config.getBoolean("soundboard-enabled", true),
        VoiceGroupSettings.read(config),
        VoiceRangeOverrides.read(config, range, fade),
        VoiceRangeTiers.read(config),
        config.getBoolean("broadcast-enabled", true));
  }

  /**
   * A warning when the public URL is plain {@code ws://} to a host other than this
   * machine, else {@code null}.
   */
  public String plaintextWarning() {
    URI uri = URI.create(publicUrl);
    if (!"ws".equalsIgnoreCase(uri.getScheme())) {
      return null;
    }
    // read guarantees a host, and getHost keeps the brackets of an IPv6 literal, which is why
    // loopback is matched as [::1].
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
      // Loopback traffic does not leave this machine
      return null;
    }
    return "Voice is sent unencrypted: public-url is " + publicUrl + ". Each player's voice token "
        + "and their audio can be read by anyone on the network between them and this server. "
        + "Put a TLS reverse proxy (Caddy, nginx, Cloudflare) in front of port " + port
        + " and set public-url to wss://...";
  }

  /** Whether two settings bind the same listener address and port. */
  public boolean sameBinding(VoiceServerSettings other) {
    // Addresses are compared as text, and the public URL and routing are ignored, so settings that
    // differ only in those count as the same binding.
    return port == other.port && bindAddress.equals(other.bindAddress);
  }
}
