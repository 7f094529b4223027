/*
 * Turns an operator's argument array into reply lines that either list the current broadcasters or
 * change one player's broadcasting flag on an AbstractVoiceServer. run resolves the player through
 * the supplied name lookup. It then decides the target state, either from the current flag or from
 * an explicit on/off word. Before calling setBroadcasting, it checks the server's routing settings
 * and the player's connection. names and list read the server's broadcaster set and render it
 * sorted, and every outcome is a Line keyed by a Messages constant.
 */
package com.telmeza.transport;

import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

/**
 * Operator control of broadcasting.
 *
 * <p>Forms:
 * <ul>
 *   <li>no arguments — list the broadcasters,
 *   <li>{@code <player>} — toggle,
 *   <li>{@code <player> on|off} — set explicitly.
 * </ul>
 *
 * <p>Enabling refuses while the feature is disabled or the player has no
 * live connection — an operator is never told a grant happened that could
 * not have an effect.
 */
public final class VoiceBroadcastAdmin {
    /** The one subcommand the host registers; the three forms are resolved inside it. */
    public static final String COMMAND = "broadcast";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private VoiceBroadcastAdmin() {}

    /**
     * @param args arguments after the subcommand name
     * @param byName resolves a player name to a local UUID; {@code null}
     *               never resolves
     * @param nameOf names broadcasters for the listing
     */
    public static List<Line> run(AbstractVoiceServer server, String[] args,
                                 Function<String, UUID> byName, Function<UUID, String> nameOf) {
        // With no arguments nothing is resolved and the reply is the listing alone.
        if (args.length == 0) return List.of(list(server, nameOf));
        // Three or more arguments are rejected before any lookup, so a stray extra word never
        // changes state.
        if (args.length > 2) return List.of(usage());

        // A null resolver is handled like an unknown name, giving the no-player reply instead of a
        // NullPointerException.
        UUID id = byName == null ? null : byName.apply(args[0]);
        if (id == null) {
            return List.of(Line.of(Messages.BROADCAST_NO_PLAYER).with("name", args[0]));
        }

        boolean turningOn;
        if (args.length == 1) {
            // Toggling inverts the current flag; a player who is broadcasting now gets turningOn =
            // false.
            turningOn = !server.isBroadcasting(id);
        } else {
            // Lower-casing with the root locale makes "ON" and "Off" match whatever the default
            // locale is; any other word yields the usage line.
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "on" -> turningOn = true;
                case "off" -> turningOn = false;
                default -> { return List.of(usage()); }
            }
        }

        // These checks apply only when turning on, so a grant can always be withdrawn even while
        // the feature is disabled or the player is offline.
        if (turningOn && !server.getRoutingSettings().broadcastEnabled()) {
            return List.of(Line.of(Messages.BROADCAST_DISABLED));
        }
        if (turningOn && !server.isConnected(id)) {
            // A grant that could not have an effect is refused.
            return List.of(Line.of(Messages.BROADCAST_NOT_CONNECTED).with("player", args[0]));
        }
        // A false return from setBroadcasting is reported as the player already being in the
        // requested state rather than as a change.
        if (!server.setBroadcasting(id, turningOn)) {
            return List.of(Line.of(turningOn ? Messages.BROADCAST_ALREADY_ON : Messages.BROADCAST_ALREADY_OFF)
                    .with("player", args[0]));
        }
        return List.of(Line.of(turningOn ? Messages.BROADCAST_ON : Messages.BROADCAST_OFF)
                .with("player", args[0]));
    }

    /**
     * The one usage line.
     */
    public static Line usage() {
        return Line.of(Messages.BROADCAST_USAGE);
    }

    /**
     * Comma-separated broadcaster names.
     *
     * <p>Returns a {@link Line} when there are none, and plain text for an
     * actual list.
     */
    public static Object names(AbstractVoiceServer server, Function<UUID, String> nameOf) {
        // Names are sorted case-insensitively after resolution, so players shown by UUID sort
        // among the names by their text.
        List<String> names = server.broadcasters().stream()
                .map(id -> {
                    String name = nameOf == null ? null : nameOf.apply(id);
                    // A broadcaster whose name cannot be resolved here is
                    // shown by UUID rather than hidden.
                    return name != null ? name : id.toString();
                })
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        // The return type is Object because it is either a Line or a String; both are passed on
        // through Line.with as the value.
        return names.isEmpty() ? Line.of(Messages.NONE) : String.join(", ", names);
    }

    private static Line list(AbstractVoiceServer server, Function<UUID, String> nameOf) {
        return Line.of(Messages.BROADCAST_LIST).with("value", names(server, nameOf));
    }
}
