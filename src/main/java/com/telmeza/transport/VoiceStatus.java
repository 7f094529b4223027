/*
 * Defines the prefixes and header names of text status messages, and encodes and parses two kinds:
 * single broadcast updates and a multi-row player roster. Parsing never throws on bad input; it
 * returns null or an empty set. A roster is read row by row, with each row prefix below selecting
 * one set of players from the same text.
 */
package com.telmeza.transport;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class VoiceStatus {
  public static final String HEADER = "X-TelmeZa-Status";
  public static final String VERSION = "1";
  public static final String DEAFEN = "SSVC_DEAFEN_V1:";
  public static final String ROSTER_ROW = "SSVC_DEAFENED_V1 ";
  public static final String WHISPERING_ROW = "SSVC_WHISPERING_V1 ";
  public static final String SHOUTING_ROW = "SSVC_SHOUTING_V1 ";
  public static final String BROADCASTING_ROW = "SSVC_BROADCASTING_V1 ";
  /** Prefix of broadcast admin messages. */
  public static final String BROADCAST_ADMIN = "SSVC_BROADCAST_ADMIN_V1:";
  /** Header name for the broadcast UI. */
  public static final String BROADCAST_UI_HEADER = "X-TelmeZa-Broadcast-UI";
  public static final String BROADCAST = "SSVC_BROADCAST_V1:";

  /** One player's broadcast state. Off is sent as well as on. */
  public static String encodeBroadcast(UUID player, boolean on) {
    // The result is the prefix, the UUID's 36-character text, a colon, then 1 or 0.
    return BROADCAST + player + ":" + (on ? 1 : 0);
  }

  /**
   * Reads one broadcast update, or {@code null} for anything else.
   *
   * <p>An update is exactly a 36-character player UUID and {@code 1} or {@code 0},
   * separated by one colon.
   */
  public static Map.Entry<UUID, Boolean> parseBroadcast(String message) {
    if (message == null || !message.startsWith(BROADCAST)) {
      return null;
    }
    // The -1 limit keeps trailing empty parts, so a message ending in an extra colon has three
    // parts and is refused rather than trimmed.
    String[] parts = message.substring(BROADCAST.length()).split(":", -1);
    // The 36-character check is needed because UUID.fromString also accepts shorter dash-separated
    // forms.
    if (parts.length != 2 || parts[0].length() != 36
        || !(parts[1].equals("1") || parts[1].equals("0"))) {
      return null;
    }
    try {
      return Map.entry(UUID.fromString(parts[0]), parts[1].equals("1"));
    } catch (IllegalArgumentException malformed) {
      return null;
    }
  }

  /**
   * Reads the deafened players out of a roster, or an empty set.
   *
   * <p>Ids that do not fit are skipped one by one, so one bad id does not drop the rest.
   */
  public static Set<UUID> parseRoster(String roster) {
    return parseRow(roster, ROSTER_ROW);
  }

  /** Reads one row of a roster, or an empty set for a missing, oversized or unknown roster. */
  public static Set<UUID> parseRow(String roster, String prefix) {
    // A roster over 262,144 characters, or one that does not open with the SSVC_PLAYERS_V1 header
    // line, is ignored whole.
    if (roster == null || roster.length() > 256 * 1024
        || !roster.startsWith("SSVC_PLAYERS_V1\n")) {
      return Set.of();
    }
    Set<UUID> result = new HashSet<>();
    for (String row : roster.split("\n")) {
      // Every prefix ends in a space, so a row is taken only when its whole tag matches, and all
      // matching rows are merged into one set.
      if (!row.startsWith(prefix)) {
        continue;
      }
      for (String id : row.substring(prefix.length()).split(",")) {
        try {
          if (id.length() == 36) {
            result.add(UUID.fromString(id));
          }
        } catch (IllegalArgumentException ignored) {
          // Skip a malformed id
        }
      }
    }
    // The returned set is unmodifiable.
    return Set.copyOf(result);
  }

  private VoiceStatus() {}
}
