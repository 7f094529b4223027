/*
 * Where the online players are and what they may do, snapshotted on the main thread each tick so
 * the voice threads never touch Bukkit. Visibility comes from canSee; hiddenRevision moves when
 * any pair changes, which makes the listener rebuild its rosters.
 */
package com.telmeza.paper;

import com.telmeza.transport.LocationSource;
import com.telmeza.transport.MicrophoneTapSettings;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Keeps, for each player, a position with a spectator flag and the subset of NODES they hold, plus
 * a set of viewer-target pairs where the viewer cannot see the target. snapshotAll runs on the
 * main thread each tick: it calls snapshot for every online player and rebuilds the hidden set,
 * and hiddenRevision rises only when that set changes. The query methods read only the concurrent
 * maps and the volatile set, so voice threads can call them without Bukkit. remove drops a
 * player's position and permissions, but their hidden pairs stay until the next snapshotAll
 * rebuilds the set without them.
 */
final class PaperLocations implements LocationSource {
    static final String SPEAK = "telmeza.speak";
    static final String LISTEN = "telmeza.listen";
    static final String SOUNDBOARD = "telmeza.soundboard";
    static final String GROUPS_USE = "telmeza.groups.use";
    static final String GROUPS_CREATE = "telmeza.groups.create";
    static final String GROUPS_ADMIN = "telmeza.groups.admin";
    static final String BROADCAST = "telmeza.broadcast";
    static final String MUTE_EXEMPT = "telmeza.mute.exempt";
    /**
     * Only these nodes are tested in each snapshot, so has returns false for any other node, even
     * one the player holds.
     */
    private static final List<String> NODES = List.of(SPEAK, LISTEN, SOUNDBOARD, GROUPS_USE, GROUPS_CREATE,
            GROUPS_ADMIN, BROADCAST, MUTE_EXEMPT, MicrophoneTapSettings.PERMISSION);

    private final Map<UUID, Location> positions = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();
    /** "viewer target" pairs where the viewer cannot see the target. */
    private volatile Set<String> hidden = Set.of();
    private final AtomicLong hiddenRevision = new AtomicLong();

    /** Takes one player's position and permissions; main thread. */
    void snapshot(Player player) {
        var at = player.getLocation();
        positions.put(player.getUniqueId(), new Location(at.getWorld().getName(), at.getX(), at.getY(), at.getZ(),
                player.getGameMode() == GameMode.SPECTATOR));
        // The whole set is replaced on each snapshot, so a permission taken away is gone by the
        // next tick.
        granted.put(player.getUniqueId(), NODES.stream().filter(player::hasPermission).collect(Collectors.toSet()));
    }

    /** Takes every online player; main thread, once a tick. */
    void snapshotAll(Collection<? extends Player> online) {
        Set<String> nowHidden = new HashSet<>();
        for (Player player : online) {
            snapshot(player);
            for (Player other : online) {
                // The check skips a player paired with themselves, which makes n*(n-1) canSee
                // calls a tick; 50 players give 2450.
                if (other != player && !player.canSee(other)) {
                    // The key is the viewer's id, one space, then the target's id; isHiddenFrom
                    // builds its key in the same order.
                    nowHidden.add(player.getUniqueId() + " " + other.getUniqueId());
                }
            }
        }
        // When visibility is the same as last tick, neither the set nor the revision changes, so
        // rosters are not rebuilt for nothing.
        if (!nowHidden.equals(hidden)) {
            // The new immutable set is stored before the revision rises, so a thread that reads
            // the new revision also sees this set.
            hidden = Set.copyOf(nowHidden);
            hiddenRevision.incrementAndGet();
        }
    }

    @Override
    public Location get(UUID player) {
        return positions.get(player);
    }

    @Override
    public void remove(UUID player) {
        positions.remove(player);
        granted.remove(player);
    }

    boolean has(UUID player, String node) {
        Set<String> nodes = granted.get(player);
        // A player never snapshotted, or already removed, has no set and is denied every node.
        return nodes != null && nodes.contains(node);
    }

    @Override
    public boolean canSpeak(UUID player) {
        return has(player, SPEAK);
    }

    @Override
    public boolean canListen(UUID player) {
        return has(player, LISTEN);
    }

    @Override
    public boolean canSoundboard(UUID player) {
        return has(player, SOUNDBOARD);
    }

    @Override
    public boolean isVisibleTo(UUID target, UUID viewer) {
        return !isHiddenFrom(target, viewer);
    }

    @Override
    public boolean isHiddenFrom(UUID player, UUID viewer) {
        // The parameters run target then viewer, but the key puts the viewer first, matching how
        // snapshotAll builds it.
        return hidden.contains(viewer + " " + player);
    }

    @Override
    public long hiddenRevision() {
        return hiddenRevision.get();
    }

    @Override
    public boolean isMuteExempt(UUID player) {
        return has(player, MUTE_EXEMPT);
    }

    @Override
    public boolean canUseGroups(UUID player) {
        return has(player, GROUPS_USE);
    }

    @Override
    public boolean canCreateGroups(UUID player) {
        return has(player, GROUPS_CREATE);
    }

    @Override
    public boolean canAdministerGroups(UUID player) {
        return has(player, GROUPS_ADMIN);
    }

    @Override
    public boolean canBroadcast(UUID player) {
        return has(player, BROADCAST);
    }

    @Override
    public boolean canBridge(UUID player) {
        return has(player, MicrophoneTapSettings.PERMISSION);
    }
}
