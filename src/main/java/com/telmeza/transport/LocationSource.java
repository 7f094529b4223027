/*
 * Gives the transport a player's last position and the per-player permission and visibility
 * answers without tying it to the platform. Implementations must answer position lookup and
 * removal, speaking, listening, soundboard use and visibility. The default methods hide nobody,
 * exempt nobody from muting, and let everyone use and create groups. They refuse group
 * administration, broadcasting and bridging, so an implementation overrides only what its platform
 * grants.
 */
package com.telmeza.transport;

import java.util.UUID;

/**
 * Where players are and what they may do, behind an interface so the transport layer does not depend
 * on the plugin platform.
 */
public interface LocationSource {

    /**
     * A player's position as the transport needs it.
     *
     * @param world      the world name
     * @param x          the X coordinate
     * @param y          the Y coordinate
     * @param z          the Z coordinate
     * @param spectator  whether the player is a spectator
     */
    record Location(String world, double x, double y, double z, boolean spectator) {

        /**
         * Builds a non-spectator position.
         */
        public Location(String world, double x, double y, double z) {
            this(world, x, y, z, false);
        }

        /**
         * The distance to another position; {@link Double#MAX_VALUE} across worlds.
         *
         * @param other the position to measure to
         * @return the straight-line distance
         */
        public double distanceTo(Location other) {
            // world must be non-null, since equals is called on it; across worlds Double.MAX_VALUE
            // makes any comparison against a finite range fail.
            if (!world.equals(other.world)) return Double.MAX_VALUE;
            double dx = x - other.x, dy = y - other.y, dz = z - other.z;
            // Euclidean distance; for example, (0,0,0) to (3,4,0) in the same world is 5.
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /**
     * The last known position of a player.
     *
     * @param player the player
     * @return their position
     */
    Location get(UUID player);

    /**
     * Forgets a player's position.
     *
     * @param player the player
     */
    void remove(UUID player);

    /**
     * Whether the player may speak.
     *
     * @param player the player
     * @return true when the player may speak
     */
    boolean canSpeak(UUID player);

    /**
     * Whether the player may listen.
     *
     * @param player the player
     * @return true when the player may listen
     */
    boolean canListen(UUID player);

    /**
     * Whether the player may use the soundboard.
     *
     * @param player the player
     * @return true when the player may use the soundboard
     */
    boolean canSoundboard(UUID player);

    /**
     * Whether a viewer may see a target player.
     *
     * @param target the player whose visibility is in question
     * @param viewer the player who would (or would not) receive their audio
     * @return true when the viewer may see the target
     */
    boolean isVisibleTo(UUID target, UUID viewer);

    /**
     * Whether a player is hidden from a viewer.
     *
     * @param player the player whose visibility is in question
     * @param viewer the viewer
     * @return true when the player is hidden from the viewer
     */
    default boolean isHiddenFrom(UUID player, UUID viewer) {
        // By default nobody is hidden from anyone.
        return false;
    }

    /**
     * A value that changes when the answer to {@link #isHiddenFrom} may have changed.
     *
     * @return the current revision
     */
    default long hiddenRevision() {
        // The constant 0 pairs with the default isHiddenFrom, whose answer never changes.
        return 0L;
    }

    /**
     * Whether a player is excused from being muted.
     *
     * @param player the player
     * @return true when an everyone-mute must not affect them
     */
    default boolean isMuteExempt(UUID player) {
        // By default nobody is exempt, so an everyone-mute reaches every player.
        return false;
    }

    /**
     * Whether a player may use voice groups.
     *
     * @param player the player
     * @return true when the player may use groups
     */
    default boolean canUseGroups(UUID player) {
        // Group use is allowed by default.
        return true;
    }

    /**
     * Whether a player may create a new group.
     *
     * @param player the player
     * @return true when the player may create groups
     */
    default boolean canCreateGroups(UUID player) {
        // Group creation is allowed by default.
        return true;
    }

    /**
     * Whether a player may administer groups.
     *
     * @param player the player
     * @return true when the player may administer groups
     */
    default boolean canAdministerGroups(UUID player) {
        // Refused by default, as are broadcasting and bridging below, so these need an
        // implementation that grants them.
        return false;
    }

    /**
     * Whether a player may broadcast.
     *
     * @param player the player
     * @return true when the player may broadcast
     */
    default boolean canBroadcast(UUID player) {
        return false;
    }

    /**
     * Whether a player's audio may reach the bridge.
     *
     * @param player the player
     * @return true when the player may use the bridge
     */
    default boolean canBridge(UUID player) {
        return false;
    }
}
