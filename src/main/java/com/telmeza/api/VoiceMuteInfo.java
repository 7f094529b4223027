/*
 * One voice mute as VoiceMutes keeps it and its file stores it.
 */
package com.telmeza.api;

import java.util.UUID;

/**
 * A mute on one player.
 *
 * @param player          the muted player
 * @param playerName      their name when muted, or null
 * @param issuedAtMillis  when the mute was issued, epoch milliseconds
 * @param expiresAtMillis when it ends, epoch milliseconds; 0 for a mute with no end
 * @param reason          the reason given, or null
 * @param moderator       who issued it, or null
 */
public record VoiceMuteInfo(UUID player, String playerName, long issuedAtMillis, long expiresAtMillis,
                            String reason, String moderator) {
    public boolean permanent() {
        return expiresAtMillis == 0L;
    }

    /** Whether the mute has ended by nowMillis; a permanent one never has. */
    public boolean expiredAt(long nowMillis) {
        return !permanent() && expiresAtMillis <= nowMillis;
    }

    /** Milliseconds left at nowMillis, never below 0; -1 for a permanent mute. */
    public long remainingMillis(long nowMillis) {
        return permanent() ? -1L : Math.max(0L, expiresAtMillis - nowMillis);
    }
}
