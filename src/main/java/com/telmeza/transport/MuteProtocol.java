/*
 * Encodes and parses the one-line mute state sent to clients. The line is the prefix, a kind
 * digit, the seconds left or "-", and the UTF-8 reason in Base64 or "-". encode picks 1 for a
 * personal mute, 2 for a server-wide mute on a non-exempt player and 0 otherwise, and a personal
 * mute takes precedence over the everyone-mute. signature gives a key that changes when the line
 * would change apart from the countdown. parse turns a line back into a State and returns null for
 * malformed lines.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceMuteInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * The wire contract of the mute state line. The reason travels Base64-encoded.
 */
public final class MuteProtocol {

    /** Marks a line as mute state. */
    public static final String PREFIX = "SSVC_MUTE_V1 ";

    /** Stands where a field carries nothing. */
    public static final String NONE = "-";

    /** What a client may act on. */
    public enum Kind {
        /** Not muted. */
        NONE,
        /** An individual, time-bounded or permanent mute. */
        PLAYER,
        /** The whole-server mute. */
        SERVER
    }

    /**
     * One parsed line.
     *
     * @param kind             what applies
     * @param remainingSeconds whole seconds left, or -1 for a permanent mute
     * @param reason           the mute reason, or null
     */
    public record State(Kind kind, long remainingSeconds, String reason) {

        /**
         * remainingSeconds is -1 here, so permanent() is also true for the unmuted state.
         */
        public static final State NONE = new State(Kind.NONE, -1, null);

        /** @return whether anything applies to this player */
        public boolean muted() {
            return kind != Kind.NONE;
        }

        /** @return whether the mute will ever end on its own */
        public boolean permanent() {
            return remainingSeconds < 0;
        }
    }

    private MuteProtocol() {
    }

    /**
     * Serializes one player's state.
     *
     * @param mutes    the registry
     * @param player   the speaker
     * @param exempt   whether they are exempt from the everyone-mute
     * @param nowMillis the instant countdowns are computed against
     * @return the line to send
     */
    public static String encode(VoiceMutes mutes, UUID player, boolean exempt, long nowMillis) {
        VoiceMuteInfo mute = mutes.mute(player);
        if (mute == null) {
            // A server-wide mute carries neither a countdown nor a reason.
            if (mutes.isEveryoneMuted() && !exempt) return PREFIX + "2 " + NONE + " " + NONE;
            return PREFIX + "0 " + NONE + " " + NONE;
        }
        long remaining = mute.remainingMillis(nowMillis);
        return PREFIX + "1 "
                + (remaining < 0 ? NONE : Long.toString(remaining / 1000))
                + " " + (mute.reason() == null
                        ? NONE
                        : Base64.getEncoder().encodeToString(mute.reason().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A comparison key for what {@link #encode} would produce, without computing a countdown.
     *
     * @param mutes  the registry
     * @param player the speaker
     * @param exempt whether they are exempt from the everyone-mute
     * @return a comparison key, which is never parsed
     */
    public static String signature(VoiceMutes mutes, UUID player, boolean exempt) {
        VoiceMuteInfo mute = mutes.mute(player);
        if (mute == null) return mutes.isEveryoneMuted() && !exempt ? "2" : "0";
        // The expiry instant is used instead of the remaining time, so the key stays the same
        // while a countdown ticks; a null reason appears as "null".
        return "1/" + mute.expiresAtMillis() + "/" + mute.reason();
    }

    /**
     * Parses a received line.
     *
     * @param message the message text
     * @return the state, or null when the message is not a valid mute line
     */
    public static State parse(String message) {
        if (message == null || !message.startsWith(PREFIX)) return null;
        // The limit of 3 keeps the reason column whole; for example, "1 90 aGk=" splits into "1",
        // "90" and "aGk=".
        String[] columns = message.substring(PREFIX.length()).split(" ", 3);
        if (columns.length != 3) return null;
        Kind kind = switch (columns[0]) {
            case "0" -> Kind.NONE;
            case "1" -> Kind.PLAYER;
            case "2" -> Kind.SERVER;
            default -> null;
        };
        if (kind == null) return null;
        long remaining = -1;
        if (!NONE.equals(columns[1])) {
            try {
                // Negative counts clamp to 0 rather than becoming permanent, so "-5" parses as 0.
                remaining = Math.max(0, Long.parseLong(columns[1]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        String reason = null;
        if (!NONE.equals(columns[2])) {
            try {
                reason = new String(Base64.getDecoder().decode(columns[2]), StandardCharsets.UTF_8);
                // A blank reason or one over 200 characters is dropped, but the state is still
                // returned.
                if (reason.isBlank() || reason.length() > VoiceMutes.MAX_REASON_LENGTH) reason = null;
            } catch (IllegalArgumentException e) {
                // Invalid Base64 drops only the reason, not the whole line.
                reason = null;
            }
        }
        return new State(kind, remaining, reason);
    }
}
