/*
 * Turns a text command's arguments into reply lines: run dispatches on the first word to a handler
 * that reads or changes a VoiceMutes instance and builds Line messages from named values. The
 * caller supplies the name and UUID lookups, the exemption test and the moderator's name, and a
 * null lookup behaves as one that finds no one. parseDuration serves timed mutes, and its three
 * kinds of answer (milliseconds, 0 for permanent, -1 for not a duration) decide where a mute's
 * reason begins in the argument array.
 */
package com.telmeza.transport;

import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Editing of the mute list: the {@code mute}, {@code unmute}, {@code mutes} and {@code mute-all}
 * subcommands, answered as lines of text.
 */
public final class VoiceMuteAdmin {

    /** The {@code mute} subcommands. */
    public static final List<String> SUBCOMMANDS = List.of("mute", "unmute", "mutes", "mute-all");

    /**
     * Longest a timed mute may run (10 years). A longer duration is cut down to this, and a sum
     * that overflows a long lands here instead of turning negative.
     */
    private static final long MAX_DURATION_MILLIS = 315_360_000_000L;

    private VoiceMuteAdmin() {}

    /**
     * Runs one {@code mute} subcommand; anything else, or nothing at all, answers with the usage.
     */
    public static List<Line> run(VoiceMutes mutes, String[] args,
                                 Function<String, UUID> byName,
                                 Function<UUID, String> nameOf,
                                 Predicate<UUID> exempt, String moderator) {
        // An empty array becomes the empty action, which falls through to the usage line;
        // Locale.ROOT keeps the match the same whatever the default locale.
        var action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        return switch (action) {
            case "mute" -> mute(mutes, args, byName, exempt, moderator);
            case "unmute" -> unmute(mutes, args, byName);
            case "mutes" -> list(mutes, nameOf);
            case "mute-all" -> muteAll(mutes, args);
            default -> List.of(usage());
        };
    }

    public static Line usage() {
        return Line.of(Messages.MUTES_USAGE);
    }

    private static List<Line> mute(VoiceMutes mutes, String[] args, Function<String, UUID> byName,
                                   Predicate<UUID> exempt, String moderator) {
        if (args.length < 2) return List.of(usage());
        UUID player = byName == null ? null : byName.apply(args[1]);
        if (player == null) {
            return List.of(Line.of(Messages.MUTES_NO_PLAYER).with("name", args[1]));
        }
        // The duration is optional: args[2] is read as a duration if it parses as one (90s),
        // otherwise the whole tail is the reason.
        long durationMillis = args.length >= 3 ? parseDuration(args[2]) : 0L;
        // For example, [mute, Alex, 90s, spam] parses 90000 and starts the reason at index 3;
        // [mute, Alex, being, rude] gets -1, so the reason starts at index 2 as "being rude";
        // [mute, Alex, perm] gets 0, which still uses up args[2] and leaves no reason.
        int reasonStart = durationMillis >= 0 && args.length >= 3 ? 3 : 2;
        if (durationMillis < 0) durationMillis = 0L; // not a duration, so the reason starts at once
        // With no words left after the duration slot the reason is null, not an empty string.
        String reason = args.length > reasonStart
            ? String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length)) : null;
        // A null predicate exempts nobody; the flag is handed to VoiceMutes.mute, which answers
        // EXEMPT rather than muting.
        boolean exemptPlayer = exempt != null && exempt.test(player);
        // A switch expression over the enum must name every Result, so a new Result constant will
        // not compile until it gets a reply here.
        return switch (mutes.mute(player, args[1], durationMillis, reason, moderator, exemptPlayer)) {
            // A duration of 0 reads as permanent; any other goes through formatDuration, which
            // rounds down, so 90s is reported as 1m.
            case OK -> List.of(Line.of(Messages.MUTES_MUTED).with("player", args[1])
                .with("how", durationMillis == 0
                    ? Line.of(Messages.MUTES_HOW_PERMANENT)
                    : Line.of(Messages.MUTES_HOW_FOR).with("duration",
                        VoiceMutes.formatDuration(durationMillis)))
                .with("why", reason == null
                    ? Line.of(Messages.MUTES_WHY_NONE)
                    : Line.of(Messages.MUTES_WHY_REASON).with("reason", reason)));
            case ALREADY_MUTED -> List.of(Line.of(Messages.MUTES_ALREADY).with("player", args[1]));
            case EXEMPT -> List.of(Line.of(Messages.MUTES_EXEMPT).with("player", args[1]));
            case INVALID_REASON -> List.of(
                Line.of(Messages.MUTES_INVALID_REASON).with("max", VoiceMutes.MAX_REASON_LENGTH));
            case NOT_MUTED -> List.of(Line.of(Messages.MUTES_FAILED));
        };
    }

    private static List<Line> unmute(VoiceMutes mutes, String[] args, Function<String, UUID> byName) {
        if (args.length != 2) return List.of(usage());
        UUID player = byName == null ? null : byName.apply(args[1]);
        if (player == null) {
            return List.of(Line.of(Messages.MUTES_NO_PLAYER_UNMUTE).with("name", args[1]));
        }
        // A failed unmute means the player had no entry; the everyone line is passed along with
        // whether the everyone-mute is on, since that may be what still keeps them silent.
        if (!mutes.unmute(player).ok()) {
            return List.of(Line.of(Messages.MUTES_NOT_MUTED).with("player", args[1])
                .with("everyone", mutes.isEveryoneMuted(), Line.of(Messages.MUTES_NOT_MUTED_EVERYONE)));
        }
        return List.of(Line.of(Messages.MUTES_UNMUTED).with("player", args[1]));
    }

    private static List<Line> list(VoiceMutes mutes, Function<UUID, String> nameOf) {
        // snapshot drops expired mutes first, so the header count and the entries below agree.
        var all = mutes.snapshot();
        var lines = new ArrayList<Line>();
        lines.add(Line.of(Messages.MUTES_LIST_HEADER)
            .with("count", all.size())
            .with("everyone", mutes.isEveryoneMuted(), Line.of(Messages.MUTES_LIST_EVERYONE)));
        // With the everyone-mute on but no single mutes, the header alone is returned and the
        // empty-list line is left out.
        if (all.isEmpty() && !mutes.isEveryoneMuted()) {
            lines.add(Line.of(Messages.MUTES_LIST_EMPTY));
            return lines;
        }
        long now = System.currentTimeMillis();
        for (var mute : all) {
            String name = nameOf == null ? null : nameOf.apply(mute.player());
            // Fall back to the name stored with the mute, so an offline player still reads as a
            // name instead of a UUID.
            if (name == null) name = mute.playerName();
            long remaining = mute.remainingMillis(now);
            lines.add(Line.of(Messages.MUTES_LIST_ENTRY)
                .with("player", name == null ? mute.player().toString() : name)
                .with("remaining", remaining < 0
                    ? Line.of(Messages.MUTES_LIST_PERMANENT)
                    : Line.of(Messages.MUTES_LIST_LEFT).with("duration",
                        VoiceMutes.formatDuration(remaining)))
                .with("by", mute.moderator() != null,
                    Line.of(Messages.MUTES_LIST_BY).with("moderator", mute.moderator()))
                .with("reason", mute.reason() != null,
                    Line.of(Messages.MUTES_LIST_REASON).with("reason", mute.reason())));
            if (name != null) {
                // A name was shown in place of the ID, so the ID is listed on a line of its own.
                lines.add(Line.of(Messages.MUTES_LIST_ID).with("id", mute.player()));
            }
        }
        return lines;
    }

    private static List<Line> muteAll(VoiceMutes mutes, String[] args) {
        // Bare `mute-all` reports the state instead of changing it.
        if (args.length != 2) {
            // Any count other than two words, extra words included, gets the current state and
            // then the usage.
            return List.of(Line.of(Messages.MUTE_ALL_STATE)
                .with("state", Line.bool(mutes.isEveryoneMuted())), usage());
        }
        Boolean on = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on", "true", "enable", "enabled" -> Boolean.TRUE;
            case "off", "false", "disable", "disabled" -> Boolean.FALSE;
            default -> null;
        };
        // An unrecognised word changes nothing and is answered with its own prompt line.
        if (on == null) return List.of(Line.of(Messages.MUTE_ALL_SAY));
        // Asking for the state already in force changes nothing and says so.
        if (!mutes.setEveryoneMuted(on)) {
            return List.of(Line.of(Messages.MUTE_ALL_UNCHANGED).with("state", Line.bool(on)));
        }
        return List.of(Line.of(on ? Messages.MUTE_ALL_ON : Messages.MUTE_ALL_OFF));
    }

    /**
     * Reads a duration such as {@code 90s}, {@code 5m}, {@code 2h}, {@code 3d}, {@code 1w}
     * or several of them back to back ({@code 1h30m}). Bare {@code permanent}/{@code perm}/
     * {@code forever} means a mute with no end.
     *
     * @return milliseconds, {@code 0} for a permanent mute, {@code -1} when the text is not a duration
     */
    public static long parseDuration(String text) {
        if (text == null || text.isEmpty()) return -1L;
        String value = text.toLowerCase(Locale.ROOT);
        if (value.equals("perm") || value.equals("permanent") || value.equals("forever")) return 0L;

        // total holds the finished parts and pending the digits read since the last unit. For
        // 1h30m: 1 then h adds 3_600_000; 30 then m adds 1_800_000; the text ends on a unit,
        // so 5_400_000 is returned.
        long total = 0;
        long pending = 0;
        boolean haveDigits = false;
        boolean have = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                if (pending > MAX_DURATION_MILLIS) return -1L; // one more digit cannot fit it
                pending = pending * 10 + (c - '0');
                haveDigits = true;
                continue;
            }
            // A unit with no digits before it, as in h or 1hh, makes the whole text not a
            // duration.
            if (!haveDigits) return -1L; // a unit with nothing to measure
            long multiplier = switch (c) {
                case 's' -> 1000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                case 'w' -> 604_800_000L;
                default -> -1L;
            };
            // Any other character, a space included, makes the text not a duration, so 1h 30m
            // gives -1.
            if (multiplier < 0) return -1L;
            // For example 2h adds 2 × 3_600_000 = 7_200_000; 4000d would add 345_600_000_000, past
            // the ceiling, so the cap 315_360_000_000 is returned at once.
            total += pending * multiplier;
            // A negative is the multiplication having wrapped; past the ceiling is the sum having not.
            if (total < 0 || total > MAX_DURATION_MILLIS) return MAX_DURATION_MILLIS;
            pending = 0;
            haveDigits = false;
            have = true;
        }
        // A trailing number with no unit (1h30) is not a duration.
        return have && !haveDigits ? total : -1L;
    }

}
