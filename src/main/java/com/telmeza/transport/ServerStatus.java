/*
 * Builds the rows of the status command as lines, in a fixed order, from values the platform layer
 * passes in. Header, listener address, reloading flag, public URL and client count always appear;
 * a null listener shows as offline with 0 clients, and every routing, traffic, addon, tier,
 * override, mute and group row is then left out. Lines from the caller are appended last as plain
 * text in both cases. Nothing is stored; each call reads the listener's current counters and
 * routing settings.
 */
package com.telmeza.transport;

import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * The platform-neutral lines of the status command.
 */
public final class ServerStatus {

    private ServerStatus() {}

    /**
     * listener, publicUrl, presence, addons, updateLines and the two addon lists may be null.
     * requirement and the routing values are read without a null check whenever listener is
     * present.
     */
    public static List<Line> lines(final String platform, final AbstractVoiceServer listener,
            final boolean reloading, final String publicUrl,
            final VoiceClientRequirement requirement, final VoiceClientPresence presence,
            final List<String> advertisedAddons, final List<String> requiredAddons,
            final ServerAddons addons, final List<String> updateLines,
            final Function<UUID, String> nameOf) {
        final var out = new ArrayList<Line>();
        // The first rows appear whether or not a listener exists.
        out.add(Line.of(Messages.STATUS_HEADER).with("platform", platform));
        out.add(Line.of(Messages.STATUS_LISTENER)
                .with("value", listener == null
                        ? Line.of(Messages.OFFLINE)
                        : String.valueOf(listener.getAddress())));
        out.add(Line.of(Messages.STATUS_RELOADING).with("value", Line.bool(reloading)));
        out.add(Line.of(Messages.STATUS_PUBLIC_URL)
                .with("value", publicUrl == null ? Line.of(Messages.UNSET) : publicUrl));
        out.add(Line.of(Messages.STATUS_CLIENTS).with("value", listener == null ? 0 : listener.getConnectedCount()));

        if (listener != null) {
            // One routing snapshot feeds the range, fade, toggle, tier, override and group rows
            // below.
            final var routing = listener.getRoutingSettings();
            out.add(Line.of(Messages.STATUS_RANGE).with("value", blocks(routing.hearingRange())));
            out.add(Line.of(Messages.STATUS_RELAY_DROPS).with("value", listener.getRelayDropped()));
            // nameOf turns ids into names for this row.
            out.add(Line.of(Messages.STATUS_BROADCASTING).with("value", VoiceBroadcastAdmin.names(listener, nameOf)));
            out.add(Line.of(Messages.STATUS_LOSING).with("value", listOrNone(listener.losingListeners())));

            // Bytes per second: index 0 is inbound, index 1 outbound.
            final var traffic = listener.trafficPerSecond();
            // The message takes outbound first although the array holds inbound at index 0.
            out.add(Line.of(Messages.STATUS_TRAFFIC)
                    .with("value", Line.of(Messages.TRAFFIC_RATE)
                            .with("out", TrafficMeter.bytes(traffic[1]))
                            .with("in", TrafficMeter.bytes(traffic[0]))));
            out.add(Line.of(Messages.STATUS_FADE).with("value", blocks(routing.fadeStartDistance())));
            out.add(Line.of(Messages.STATUS_SPECTATORS).with("value", Line.bool(routing.spectatorInteraction())));
            out.add(Line.of(Messages.STATUS_VISIBLE_ONLY).with("value", Line.bool(routing.visiblePlayersOnly())));
            out.add(Line.of(Messages.STATUS_SOUNDBOARD).with("value", Line.bool(routing.soundboardEnabled())));
            // The grace period is divided by 1000 for the seconds placeholder.
            out.add(Line.of(Messages.STATUS_REQUIRE_CLIENT).with("value", requirement.enabled()
                    ? Line.of(Messages.REQUIRE_CLIENT_ON).with("seconds", requirement.graceMillis() / 1000)
                    : Line.of(Messages.REQUIRE_CLIENT_OFF)));
            // With no presence tracker the count shows as 0.
            out.add(Line.of(Messages.STATUS_PRESENCE).with("value", presence == null ? 0 : presence.presentCount()));

            // Advertised, required and loaded addons, each on its own row.
            out.add(Line.of(Messages.STATUS_ADDONS_ADVERTISED).with("value", listOrNone(advertisedAddons)));
            out.add(Line.of(Messages.STATUS_ADDONS_REQUIRED).with("value", listOrNone(requiredAddons)));
            out.add(Line.of(Messages.STATUS_ADDONS_LOADED)
                    .with("value", listOrNone(addons == null ? List.of() : addons.ids())));

            // One row per addon problem.
            if (addons != null) {
                // Problems add rows in the order addons.problems() gives them; a null registry
                // adds none.
                addons.problems().forEach(problem -> out.add(
                        Line.of(Messages.STATUS_ADDON_PROBLEM).with("value", problem)));
            }

            final var tiers = routing.tiers();
            out.add(Line.of(Messages.STATUS_WHISPER)
                    .with("value", tier(routing, tiers.whisperEnabled(), tiers.whisperRange(),
                            VoiceRange.WHISPER)));
            out.add(Line.of(Messages.STATUS_SHOUT)
                    .with("value", tier(routing, tiers.shoutEnabled(), tiers.shoutRange(),
                            VoiceRange.SHOUT)));

            // Shown even when disabled, with counts if overrides are configured but off.
            final var overrides = routing.rangeOverrides();
            // Matters only while overrides are off: configured entries show their counts, and with
            // none the row is plain OFF.
            final var configured = !overrides.worlds().isEmpty() || !overrides.regions().isEmpty();
            out.add(Line.of(Messages.STATUS_RANGE_OVERRIDES)
                    .with("value", overrides.enabled()
                            ? Line.of(Messages.RANGE_OVERRIDES_ON)
                                    .with("worlds", overrides.worlds().size())
                                    .with("regions", overrides.regions().size())
                            : configured
                                    ? Line.of(Messages.RANGE_OVERRIDES_CONFIGURED_OFF)
                                            .with("worlds", overrides.worlds().size())
                                            .with("regions", overrides.regions().size())
                                    : Line.of(Messages.OFF)));
            // Per-world and per-region rows follow the status row.
            out.addAll(overrides.describe());

            // Mute count and the everyone flag come straight from the listener.
            out.add(Line.of(Messages.STATUS_MUTES)
                    .with("value", Line.of(Messages.MUTES_COUNT)
                            .with("count", listener.mutes().count())
                            .with("everyone", listener.mutes().isEveryoneMuted(), Line.of(Messages.MUTES_EVERYONE))));

            final var groups = routing.groups();
            // Live group and member counts come from the listener, while the maximum and default
            // type come from the routing config; disabled groups show DISABLED.
            out.add(Line.of(Messages.STATUS_GROUPS)
                    .with("value", groups.enabled()
                            ? Line.of(Messages.GROUPS_ON)
                                    .with("count", listener.groups().groupCount())
                                    .with("max", groups.maxGroups())
                                    .with("members", listener.groups().memberCount())
                                    .with("type", groups.defaultType().id())
                            : Line.of(Messages.DISABLED)));
        }

        // The update rows run last.
        if (updateLines != null) updateLines.forEach(line -> out.add(Line.text(line)));
        return out;
    }

    private static Line blocks(final double value) {
        // Wraps a distance in the blocks message.
        return Line.of(Messages.BLOCKS).with("value", value);
    }

    /**
     * Returns either a message line or a plain string, hence Object. Null and empty both give
     * NONE, and otherwise the values are comma-joined in the given order.
     */
    private static Object listOrNone(final List<String> values) {
        return values == null || values.isEmpty()
                ? Line.of(Messages.NONE)
                : String.join(", ", values);
    }

    /** One tier as the status row carries it: range, and its scale rounded to two places. */
    private static Line tier(final VoiceRoutingSettings routing, final boolean enabled,
            final double range, final VoiceRange tier) {
        // A disabled tier shows OFF with no range.
        if (!enabled) return Line.of(Messages.OFF);
        return Line.of(Messages.TIER)
                .with("range", range)
                .with("scale", String.valueOf(Math.round(routing.scale(tier) * 100.0) / 100.0));
    }
}
