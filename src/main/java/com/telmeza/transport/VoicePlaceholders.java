/*
 * Answers one placeholder identifier with a string read from a Source at call time. resolve tries
 * the server-wide keys first, then keys about the viewer, then relational keys that name a second
 * player; null means the identifier is none of these, while an empty string means it is ours but
 * has no value, as when there is no viewer or the named player is unknown. Decimal values go
 * through number.
 */
package com.telmeza.transport;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Placeholder values computed from the voice service.
 *
 * <p>Every value is read straight off the live service; no player is iterated anywhere in this file.
 */
public final class VoicePlaceholders {

    /** {@code %socketsvc_<id>%}, without the delimiters. */
    public static final List<String> SERVER_IDENTIFIERS = List.of(
        "version", "running", "port", "url",
        "connected_count", "speaking_count", "deafened_count",
        "hearing_range", "fade_start_distance",
        "spectator_interaction", "visible_players_only", "soundboard_enabled");

    /** Identifiers answered for the viewing player. */
    public static final List<String> PLAYER_IDENTIFIERS = List.of(
        "connected", "speaking", "deafened", "spatial",
        "can_speak", "can_listen", "can_soundboard",
        /*
         * What the player reads: {@code listening}, {@code deafened}, {@code speaking} or
         * {@code disconnected}. Text rather than four booleans, so a scoreboard line can use it without
         * any logic of its own.
         */
        "status");

    /**
     * Identifiers relating the viewer to another player, named after a space
     * ({@code <id> <other>}) or an underscore ({@code <id>_<other>}).
     */
    public static final List<String> RELATIONAL_IDENTIFIERS = List.of("can_hear", "volume", "distance");

    /** The live service, from which every value is read at the moment it is asked for. */
    public interface Source {
        String version();
        boolean listenerRunning();
        int port();
        String publicUrl();
        VoiceRoutingSettings routing();

        boolean connected(UUID player);
        boolean speaking(UUID player);
        boolean deafened(UUID player);
        boolean spatialAudio(UUID player);
        boolean canSpeak(UUID player);
        boolean canListen(UUID player);
        boolean canSoundboard(UUID player);
        int connectedCount();
        int speakingCount();
        int deafenedCount();

        /**
         * resolve treats a gain above 0 as audible and 255 as full volume.
         */
        int audibleGain(UUID speaker, UUID listener);

        /**
         * A negative result is shown as an empty value.
         */
        double distanceBetween(UUID viewer, UUID other);

        UUID playerByName(String name);
    }

    private VoicePlaceholders() { }

    /**
     * @param viewer the player the placeholder is being read for, if any.
     * @return the value, or {@code null} when the identifier is not one of ours - which is how a
     *         placeholder nothing registered is told apart from a value that is legitimately empty.
     */
    public static String resolve(Source source, UUID viewer, String identifier) {
        if (identifier == null) return null;
        String raw = identifier.trim();
        String key = raw.toLowerCase(Locale.ROOT);

        // A relational identifier may carry a name after a space, which is why it is peeled off first.
        String argument = "";
        // For example "Can_Hear Steve" gives key can_hear and argument Steve, the name keeping its
        // case from raw.
        int argumentAt = key.indexOf(' ');
        if (argumentAt >= 0) {
            argument = raw.substring(argumentAt + 1).trim();
            key = key.substring(0, argumentAt);
        }

        // These need no viewer, and any text after a space is ignored: "port 25" answers as port.
        switch (key) {
            case "version": return source.version();
            case "running": return String.valueOf(source.listenerRunning());
            case "port": return String.valueOf(source.port());
            case "url": return source.publicUrl();
            case "connected_count": return String.valueOf(source.connectedCount());
            case "speaking_count": return String.valueOf(source.speakingCount());
            case "deafened_count": return String.valueOf(source.deafenedCount());
            case "hearing_range": return number(source.routing().hearingRange());
            case "fade_start_distance": return number(source.routing().fadeStartDistance());
            case "spectator_interaction": return String.valueOf(source.routing().spectatorInteraction());
            case "visible_players_only": return String.valueOf(source.routing().visiblePlayersOnly());
            case "soundboard_enabled": return String.valueOf(source.routing().soundboardEnabled());
            default: break;
        }

        if (PLAYER_IDENTIFIERS.contains(key)) {
            // The key is ours, so a missing viewer gives an empty value rather than null.
            if (viewer == null) return "";
            return switch (key) {
                case "connected" -> String.valueOf(source.connected(viewer));
                case "speaking" -> String.valueOf(source.speaking(viewer));
                case "deafened" -> String.valueOf(source.deafened(viewer));
                case "spatial" -> String.valueOf(source.spatialAudio(viewer));
                case "can_speak" -> String.valueOf(source.canSpeak(viewer));
                case "can_listen" -> String.valueOf(source.canListen(viewer));
                case "can_soundboard" -> String.valueOf(source.canSoundboard(viewer));
                // status is the only other member of PLAYER_IDENTIFIERS.
                default -> status(source, viewer);
            };
        }

        // For example, volume_Steve matches the underscore form and takes Steve from raw, case
        // kept; "volume Steve" matches the space form; a bare volume returns null.
        for (String id : RELATIONAL_IDENTIFIERS) {
            String name = argument;
            if (key.equals(id)) {
                if (name.isEmpty()) return null;
            } else if (key.startsWith(id + "_")) {
                name = raw.substring(id.length() + 1).trim();
            } else {
                continue;
            }
            // No viewer, or a name that is blank after trimming, gives an empty value.
            if (viewer == null || name.isEmpty()) return "";
            UUID other = source.playerByName(name);
            if (other == null) return "";
            return switch (id) {
                // The other player is passed as speaker and the viewer as listener, so this asks
                // whether the viewer hears them.
                case "can_hear" -> String.valueOf(source.audibleGain(other, viewer) > 0);
                // Scaled from 0–255 to a percentage: 255 gives 100, 128 gives round(50.2) = 50.
                case "volume" -> String.valueOf(Math.round(source.audibleGain(other, viewer) * 100 / 255.0));
                default -> {
                    double distance = source.distanceBetween(viewer, other);
                    yield distance < 0 ? "" : number(distance);
                }
            };
        }

        return null;
    }

    private static String status(Source source, UUID viewer) {
        // Checked in this order, so a deafened player reads as deafened even while speaking.
        if (!source.connected(viewer)) return "disconnected";
        if (source.deafened(viewer)) return "deafened";
        if (source.speaking(viewer)) return "speaking";
        return "listening";
    }

    /** Whole numbers without a decimal point, others to one place; no finite bound reads as unlimited. */
    private static String number(double value) {
        // NaN, infinities and Double.MAX_VALUE itself all read as unlimited.
        if (!Double.isFinite(value) || value >= Double.MAX_VALUE) return "unlimited";
        // Below 1e15 a whole number prints without a decimal, so 48.0 gives 48, while 12.34 gives
        // 12.3.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return String.valueOf((long) value);
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
