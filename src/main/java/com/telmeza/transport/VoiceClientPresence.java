/*
 * Records connected players with their join times and, separately, which of them have announced a
 * client. The host calls joined on connect, detected when the announcement arrives and remove on
 * disconnect. state and refusable combine the join time with a grace period to judge a player
 * present, absent or not yet known.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The host-side record of which connected players have been heard from as
 * TelmeZa clients (their mod announced itself).
 *
 * <p>Concurrency-safe: backed by concurrent collections.
 */
public final class VoiceClientPresence {
    /** Everybody connected, and when they joined. */
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();

    /** Those that have announced themselves. */
    private final Set<UUID> present = ConcurrentHashMap.newKeySet();

    /** A player connected. Any previous detection does not survive. */
    public void joined(UUID player, long nowMillis) {
        if (player == null) return;
        // A rejoin clears the earlier detection, so each session must announce itself again.
        present.remove(player);
        joinedAt.put(player, nowMillis);
    }

    /** A client announced itself. No-op for a player that is not here. */
    public void detected(UUID player) {
        // Announcements for players not recorded as joined are ignored, so a late one after
        // disconnect is never recorded.
        if (player != null && joinedAt.containsKey(player)) {
            present.add(player);
        }
    }

    /** Whether this player announced a client. */
    public boolean isPresent(UUID player) {
        return player != null && present.contains(player);
    }

    /** A player disconnected. */
    public void remove(UUID player) {
        if (player == null) return;
        joinedAt.remove(player);
        present.remove(player);
    }

    /** Forgets everyone. */
    public void clear() {
        joinedAt.clear();
        present.clear();
    }

    /** How many are known to be voiced. */
    public int presentCount() {
        return present.size();
    }

    /** Where {@code player} stands under a requirement of {@code graceMillis}. */
    public VoiceClientState state(UUID player, long nowMillis, long graceMillis) {
        if (player == null) return VoiceClientState.UNKNOWN;
        // A detected player is present no matter how long ago they joined.
        if (present.contains(player)) return VoiceClientState.PRESENT;
        Long at = joinedAt.get(player);
        if (at == null) return VoiceClientState.UNKNOWN;
        // Joined at 1000 with grace 10000, the player is UNKNOWN at 10999 and ABSENT from 11000
        // on.
        return nowMillis - at >= graceMillis ? VoiceClientState.ABSENT : VoiceClientState.UNKNOWN;
    }

    /**
     * Who should be kicked right now.
     *
     * @param exempt for whom the requirement does not apply
     */
    public List<UUID> refusable(long nowMillis, VoiceClientRequirement requirement,
                                Predicate<UUID> exempt) {
        // A missing or disabled requirement refuses nobody.
        if (requirement == null || !requirement.enabled()) return List.of();
        List<UUID> refused = new ArrayList<>();
        // Iteration over the concurrent key set is weakly consistent; joins or leaves during the
        // loop may or may not be seen.
        for (UUID player : joinedAt.keySet()) {
            if (state(player, nowMillis, requirement.graceMillis())
                    != VoiceClientState.ABSENT) {
                continue;
            }
            // The exemption is consulted only for players already judged absent.
            if (exempt != null && exempt.test(player)) continue;
            refused.add(player);
        }
        return refused;
    }
}
