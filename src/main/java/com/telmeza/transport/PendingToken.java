/*
 * Holds a player's pending token with a wall-clock expiry; isExpired compares against the current
 * time and is still false during the exact expiry millisecond.
 */
package com.telmeza.transport;

import java.util.UUID;

/**
 * A pending token for a player.
 *
 * @param playerUuid      the player this token belongs to
 * @param expiresAtMillis wall-clock instant after which the token is expired
 */
public record PendingToken(UUID playerUuid, long expiresAtMillis) {

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAtMillis;
    }
}
