/*
 * Keeps voice groups in three concurrent maps: groups by id, each player's group id, and each
 * recipient's pending invitations by group. It also keeps a count of wrong passwords per player
 * and group. Every mutating method is synchronized, re-checks the current settings, updates the
 * maps together and bumps a revision counter that readers can poll for change. The read methods
 * take no lock and rely on the concurrent maps and volatile entry fields. removeFrom is the single
 * exit path from a group, so leaving, kicking, switching and disconnecting all dissolve an empty
 * non-persistent group the same way.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceGroupInfo;
import com.telmeza.api.VoiceGroupType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * The voice groups: who belongs where, how groups may be named, retyped and
 * protected, and the invitations outstanding.
 *
 * <p>Membership is strict (one group at a time), and a group's
 * {@link VoiceGroupType} decides whether outsiders hear in and members hear
 * out. Empty non-persistent groups vanish on their own. {@link #audibility}
 * tells how one listener hears one speaker.
 */
public final class VoiceGroups {

    /** Outcome of a mutating operation. */
    public enum Result {
        /**
         * Only OK counts as success in ok(); every other constant names the first check that
         * failed, since each operation returns at its first refusal.
         */
        OK,
        DISABLED,
        NO_PERMISSION,
        INVALID_NAME,
        INVALID_PASSWORD,
        NAME_TAKEN,
        TOO_MANY_GROUPS,
        NOT_FOUND,
        WRONG_PASSWORD,
        GROUP_FULL,
        ALREADY_IN_GROUP,
        NOT_IN_GROUP,
        TYPE_NOT_ALLOWED,
        PASSWORDS_NOT_ALLOWED,
        PERSISTENT_NOT_ALLOWED,
        INVITES_NOT_ALLOWED,
        NOT_INVITED,
        INVITE_EXPIRED,
        ALREADY_INVITED,
        TOO_MANY_INVITES;

        public boolean ok() {
            return this == OK;
        }
    }

    /** How one listener hears one speaker. */
    public enum Audibility {
        /** Groups keep speaker and listener apart. */
        SILENT,
        /** Ordinary proximity traffic. */
        PROXIMITY,
        /** Speaker and listener share a group. */
        GROUP
    }

    /**
     * One group's mutable state. The scalar fields are volatile and members is a concurrent set
     * because unsynchronized readers such as groupOf, audibility and snapshot read them while a
     * synchronized mutator may be changing them. A null password means an open group, and a null
     * owner means a server-created group.
     */
    private static final class Entry {
        final UUID id;
        volatile String name;
        volatile VoiceGroupType type;
        volatile Password password;
        volatile boolean persistent;
        volatile UUID owner;
        final Set<UUID> members = ConcurrentHashMap.newKeySet();

        Entry(UUID id, String name, VoiceGroupType type, Password password, boolean persistent, UUID owner) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.password = password;
            this.persistent = persistent;
            this.owner = owner;
        }

        VoiceGroupInfo info() {
            // Copies the member set, so the returned info does not change as players later come
            // and go.
            return new VoiceGroupInfo(id, name, type, password != null, persistent, owner, Set.copyOf(members));
        }
    }

    /** A salted SHA-256 of a password: single round, but lockouts throttle guessing. */
    private record Password(byte[] salt, byte[] hash) {
        /**
         * Null or empty input yields no Password at all, which callers store as an open group.
         * Each call draws a fresh 16-byte random salt, so setting the same password twice produces
         * different hashes.
         */
        static Password of(String password) {
            if (password == null || password.isEmpty()) {
                return null;
            }
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            return new Password(salt, VoiceGroups.hash(password, salt));
        }

        boolean matches(String attempt) {
            // Re-hashes the attempt with the stored salt and compares digests. A null attempt
            // never matches, so joining a protected group without a password fails and counts as a
            // wrong guess.
            return attempt != null && MessageDigest.isEqual(hash, VoiceGroups.hash(attempt, salt));
        }
    }

    /** One recorded invitation and when it expires. */
    private record Pending(UUID from, long expiresAtNanos) { }

    /** A live invitation as seen by its recipient. */
    public record Invitation(UUID group, UUID from, int secondsLeft) { }

    /**
     * Source of truth for whether a group exists; membership and invitations are only honoured
     * when their group id is still a key here.
     */
    private final Map<UUID, Entry> groups = new ConcurrentHashMap<>();
    /**
     * Player id to group id; together with Entry.members this is kept in step by removeFrom, join,
     * create and remove.
     */
    private final Map<UUID, UUID> membership = new ConcurrentHashMap<>();
    /**
     * Recipient id to a map of group id to invitation; keying the inner map by group allows at
     * most one invitation per group per recipient.
     */
    private final Map<UUID, Map<UUID, Pending>> invites = new ConcurrentHashMap<>();
    private final AtomicLong revision = new AtomicLong();
    private volatile VoiceGroupSettings settings = VoiceGroupSettings.DISABLED;

    public VoiceGroupSettings settings() {
        return settings;
    }

    public boolean enabled() {
        return settings.enabled();
    }

    /** Bumped on every lasting change. */
    public long revision() {
        return revision.get();
    }

    /** Adopts new settings; turning groups off empties them. */
    public synchronized void setSettings(VoiceGroupSettings updated) {
        VoiceGroupSettings previous = settings;
        settings = Objects.requireNonNull(updated);
        // Only a switch from enabled to disabled bumps the revision, through clear(). Staying
        // disabled wipes the maps without a bump. Any update that leaves groups enabled bumps the
        // revision without touching existing groups; new limits are checked only by later
        // operations.
        if (!updated.enabled() && previous.enabled()) {
            clear();
        } else if (!updated.enabled()) {
            groups.clear();
            membership.clear();
            invites.clear();
        } else {
            revision.incrementAndGet();
        }
    }

    /** Forgets every group, membership and invitation. */
    public synchronized void clear() {
        groups.clear();
        membership.clear();
        invites.clear();
        revision.incrementAndGet();
    }

    /** The group a player belongs to, or {@code null} when they stand alone. */
    public VoiceGroupInfo groupOf(UUID player) {
        // Reads without locking, so the result may reflect a state that a concurrent mutation is
        // about to change.
        UUID id = membership.get(player);
        Entry entry = id == null ? null : groups.get(id);
        return entry == null ? null : entry.info();
    }

    /** The id of a player's group, or {@code null}. */
    public UUID groupIdOf(UUID player) {
        UUID id = membership.get(player);
        // A recorded group id whose group no longer exists reads as standing alone.
        return id != null && groups.containsKey(id) ? id : null;
    }

    public VoiceGroupInfo group(UUID id) {
        Entry entry = id == null ? null : groups.get(id);
        return entry == null ? null : entry.info();
    }

    /** All groups, ordered by name then id. */
    public List<VoiceGroupInfo> snapshot() {
        List<VoiceGroupInfo> all = new ArrayList<>(groups.size());
        for (Entry entry : groups.values()) {
            all.add(entry.info());
        }
        // The id tie-break keeps the order total even if two names compare equal ignoring case.
        all.sort((a, b) -> {
            int byName = a.name().compareToIgnoreCase(b.name());
            return byName != 0 ? byName : a.id().compareTo(b.id());
        });
        return List.copyOf(all);
    }

    /**
     * How a listener hears a speaker. With groups disabled everything is
     * plain proximity traffic.
     */
    public Audibility audibility(UUID speaker, UUID listener) {
        // The checks run in this order. Group ids whose groups are gone are discarded. Two
        // ungrouped players hear by proximity, players in the same group hear as GROUP, and
        // players in different groups are silent. A lone grouped side's type decides the rest.
        if (!settings.enabled()) {
            return Audibility.PROXIMITY;
        }
        UUID speakerGroup = membership.get(speaker);
        UUID listenerGroup = membership.get(listener);
        if (speakerGroup != null && !groups.containsKey(speakerGroup)) {
            speakerGroup = null;
        }
        if (listenerGroup != null && !groups.containsKey(listenerGroup)) {
            listenerGroup = null;
        }
        if (speakerGroup == null && listenerGroup == null) {
            return Audibility.PROXIMITY;
        }
        if (speakerGroup != null && speakerGroup.equals(listenerGroup)) {
            return Audibility.GROUP;
        }
        if (speakerGroup != null && listenerGroup != null) {
            return Audibility.SILENT;
        }
        // Only the listener is grouped, so the listener's group type decides whether outside
        // speech comes in. A listener whose group does not hear outsiders gets SILENT from an
        // ungrouped speaker standing right beside them.
        if (listenerGroup != null) {
            Entry entry = groups.get(listenerGroup);
            return entry != null && entry.type.hearsOutsiders() ? Audibility.PROXIMITY : Audibility.SILENT;
        }
        // Only the speaker is grouped, so the speaker's group type decides whether outsiders hear
        // it.
        Entry entry = groups.get(speakerGroup);
        return entry != null && entry.type.heardByOutsiders() ? Audibility.PROXIMITY : Audibility.SILENT;
    }

    /**
     * Creates a group, optionally moving its creator into it. Player-created
     * groups need the relevant grants; server callers ({@code creator == null})
     * bypass the grant checks. Names are unique ignoring case.
     */
    public synchronized Result create(UUID creator, String name, String password, VoiceGroupType type, boolean persistent) {
        // One snapshot of the policy serves every check in this call.
        VoiceGroupSettings policy = settings;
        if (!policy.enabled()) {
            return Result.DISABLED;
        }
        boolean byPlayer = creator != null;
        if (byPlayer && !policy.allowPlayerCreated()) {
            return Result.NO_PERMISSION;
        }
        // The stored name is stripped, so " Lobby " is saved as "Lobby" and clashes with an
        // existing "lobby".
        String trimmed = name == null ? "" : name.strip();
        if (!validName(trimmed)) {
            return Result.INVALID_NAME;
        }
        // An empty password means no password, so it is neither validated nor subject to the
        // password grant.
        boolean hasPassword = password != null && !password.isEmpty();
        if (hasPassword && !validPassword(password)) {
            return Result.INVALID_PASSWORD;
        }
        if (hasPassword && byPlayer && !policy.allowPasswords()) {
            return Result.PASSWORDS_NOT_ALLOWED;
        }
        if (persistent && byPlayer && !policy.allowPersistent()) {
            return Result.PERSISTENT_NOT_ALLOWED;
        }
        // The group cap applies to server callers as well as players.
        if (groups.size() >= policy.maxGroups()) {
            return Result.TOO_MANY_GROUPS;
        }
        for (Entry entry : groups.values()) {
            if (entry.name.equalsIgnoreCase(trimmed)) {
                return Result.NAME_TAKEN;
            }
        }
        UUID id = UUID.randomUUID();
        // A null type falls back to the policy default, and the creator, possibly null, becomes
        // the owner.
        Entry entry = new Entry(id, trimmed, type == null ? policy.defaultType() : type,
                hasPassword ? Password.of(password) : null, persistent, creator);
        groups.put(id, entry);
        // Server-created groups start with no members. Since groups dissolve on emptiness only
        // inside removeFrom, such a group stays until it is removed or until someone joins and
        // everyone then leaves.
        if (creator != null) {
            // The creator leaves any earlier group first, which may dissolve that group if it
            // becomes empty and is not persistent.
            removeFrom(creator);
            entry.members.add(creator);
            membership.put(creator, id);
        }
        revision.incrementAndGet();
        return Result.OK;
    }

    /** {@link #create} followed by a lookup, for callers that need the new id. */
    public synchronized UUID createAndGetId(UUID creator, String name, String password, VoiceGroupType type, boolean persistent) {
        // The nested create runs under this same lock, so no other create can slip in between.
        // Because names are unique ignoring case, the case-insensitive lookup finds exactly the
        // new group. A null name has already failed create, so name.strip() only ever sees a
        // non-null name.
        if (!create(creator, name, password, type, persistent).ok()) {
            return null;
        }
        for (Entry entry : groups.values()) {
            if (entry.name.equalsIgnoreCase(name.strip())) {
                return entry.id;
            }
        }
        return null;
    }

    /**
     * Moves a player into a group, leaving the group they were in first. Wrong
     * passwords are cumulative: after the free tries, every failure locks the
     * player out of that group for an exponentially growing wait.
     */
    public synchronized Result join(UUID player, UUID groupId, String password, boolean bypassPassword) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Entry entry = groups.get(groupId);
        if (entry == null) {
            return Result.NOT_FOUND;
        }
        // This check comes before the fullness check, so rejoining a full group one already sits
        // in reports ALREADY_IN_GROUP rather than GROUP_FULL.
        if (groupId.equals(membership.get(player))) {
            return Result.ALREADY_IN_GROUP;
        }
        if (entry.members.size() >= settings.maxMembers()) {
            return Result.GROUP_FULL;
        }
        Password required = entry.password;
        // Accepting an invitation passes bypassPassword, which skips this whole block, lockout
        // included.
        if (required != null && !bypassPassword) {
            PasswordAttempts attempts = passwordAttempts.get(new AttemptKey(player, groupId));
            long now = clock.getAsLong();
            // While a lockout lasts the guess is not compared at all, so even a correct password
            // is refused and the failure count does not grow.
            if (attempts != null && now < attempts.lockedUntil) {
                return Result.WRONG_PASSWORD;
            }
            if (!required.matches(password)) {
                failedPassword(new AttemptKey(player, groupId), attempts, now);
                return Result.WRONG_PASSWORD;
            }
            // A correct password forgets all earlier failures for this player and group.
            passwordAttempts.remove(new AttemptKey(player, groupId));
        }
        // The old group is left only after every check has passed, so a refused join never costs
        // the player their current group.
        removeFrom(player);
        entry.members.add(player);
        membership.put(player, groupId);
        revision.incrementAndGet();
        return Result.OK;
    }

    /** One wrong guess: after the free tries the wait doubles until sixty minutes per try. */
    private void failedPassword(AttemptKey key, PasswordAttempts attempts, long now) {
        // Pruning runs only once the table holds more than 10,000 entries. It drops records whose
        // last failure is over an hour old, and since a lockout lasts at most an hour, none of
        // those is still locked.
        if (passwordAttempts.size() > 10_000) {
            passwordAttempts.values().removeIf(old -> now - old.lastFailure > MAX_LOCKOUT_NANOS);
        }
        if (attempts == null) {
            passwordAttempts.put(key, attempts = new PasswordAttempts());
        }
        attempts.failures++;
        attempts.lastFailure = now;
        // The fifth failure gives over = 0 and a 60 s lock. The sixth gives 120 s and the seventh
        // 240 s. The eleventh (over = 6) computes 64 minutes, which is capped to 60. Later
        // failures stay at 60 minutes because the shift stops at 6.
        int over = attempts.failures - FREE_PASSWORD_ATTEMPTS;
        if (over >= 0) {
            long lockout = FIRST_LOCKOUT_NANOS << Math.min(over, 6);
            attempts.lockedUntil = now + Math.min(lockout, MAX_LOCKOUT_NANOS);
        }
    }

    /**
     * Record equality lets freshly built keys find the same map entry.
     */
    private record AttemptKey(UUID player, UUID group) { }

    /**
     * Mutated in place. Every access to these records and to their map happens inside synchronized
     * methods of this class.
     */
    private static final class PasswordAttempts {
        int failures;
        long lockedUntil;
        long lastFailure;
    }

    /**
     * Keyed per player and group, so failures against one group never lock the player out of
     * another.
     */
    private final Map<AttemptKey, PasswordAttempts> passwordAttempts = new HashMap<>();

    /**
     * Failures are counted from one, so the fifth failure is the first to set a lock.
     */
    private static final int FREE_PASSWORD_ATTEMPTS = 5;
    /**
     * One minute in nanoseconds, the length of the first lockout.
     */
    private static final long FIRST_LOCKOUT_NANOS = 60_000_000_000L;
    /**
     * One hour in nanoseconds, both the lockout ceiling and the age after which failure records
     * may be pruned.
     */
    private static final long MAX_LOCKOUT_NANOS = 3_600_000_000_000L;

    /** Time source for the password lockout schedule. */
    LongSupplier clock = System::nanoTime;

    /**
     * Asks another player to join the inviter's group.
     *
     * <p>Accepting is judged against the group as it then is. Inviting a
     * player who already holds a live invitation to the same group is refused,
     * and so is inviting a player who already holds eight live invitations.
     */
    public synchronized Result invite(UUID from, UUID target) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        if (!settings.allowInvites()) {
            return Result.INVITES_NOT_ALLOWED;
        }
        // Null ids and self-invitations are reported as NOT_FOUND.
        if (from == null || target == null || from.equals(target)) {
            return Result.NOT_FOUND;
        }
        // Invitations always point at the inviter's current group, so an inviter standing alone
        // has nothing to invite to.
        UUID groupId = membership.get(from);
        Entry entry = groupId == null ? null : groups.get(groupId);
        if (entry == null) {
            return Result.NOT_IN_GROUP;
        }
        if (groupId.equals(membership.get(target))) {
            return Result.ALREADY_IN_GROUP;
        }
        // Fullness is checked here and again by join when the invitation is accepted.
        if (entry.members.size() >= settings.maxMembers()) {
            return Result.GROUP_FULL;
        }
        // Invitation timing reads System.nanoTime directly; the clock field governs only password
        // lockouts.
        long now = System.nanoTime();
        Map<UUID, Pending> inbox = invites.computeIfAbsent(target, ignored -> new ConcurrentHashMap<>());
        // Expired invitations are purged first, so they neither block a fresh invitation to the
        // same group nor count toward the cap of eight.
        inbox.values().removeIf(pending -> now >= pending.expiresAtNanos());
        // The inbox is keyed by group, not by inviter, so a second member of the same group gets
        // ALREADY_INVITED.
        if (inbox.containsKey(groupId)) {
            return Result.ALREADY_INVITED;
        }
        if (inbox.size() >= VoiceGroupSettings.MAX_PENDING_INVITES) {
            return Result.TOO_MANY_INVITES;
        }
        // With an expiry of 60 seconds, the invitation expires 60,000,000,000 ns from now.
        inbox.put(groupId, new Pending(from, now + settings.inviteExpirySeconds() * 1_000_000_000L));
        revision.incrementAndGet();
        return Result.OK;
    }

    /** Accepts a live invitation by joining without the password. */
    public synchronized Result acceptInvitation(UUID player, UUID groupId) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Map<UUID, Pending> inbox = invites.get(player);
        Pending pending = inbox == null ? null : inbox.get(groupId);
        if (pending == null) {
            return Result.NOT_INVITED;
        }
        // An expired invitation is removed and the revision is bumped, since the inbox changed.
        if (System.nanoTime() >= pending.expiresAtNanos()) {
            forget(player, groupId);
            revision.incrementAndGet();
            return Result.INVITE_EXPIRED;
        }
        // Joins with the password bypassed; join still checks, at this moment, that the group
        // exists, has room and does not already hold the player.
        Result result = join(player, groupId, null, true);
        // The invitation is kept when join fails, for example with GROUP_FULL, so the player can
        // try again until it expires.
        if (result.ok()) {
            forget(player, groupId);
        }
        return result;
    }

    /** Declines (or simply withdraws) an invitation without touching membership. */
    public synchronized Result declineInvitation(UUID player, UUID groupId) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Map<UUID, Pending> inbox = invites.get(player);
        if (inbox == null || !inbox.containsKey(groupId)) {
            return Result.NOT_INVITED;
        }
        forget(player, groupId);
        revision.incrementAndGet();
        return Result.OK;
    }

    /** Live invitations for one player, longest remaining first. */
    public List<Invitation> invitationsFor(UUID player) {
        Map<UUID, Pending> inbox = invites.get(player);
        if (inbox == null || inbox.isEmpty()) {
            return List.of();
        }
        long now = System.nanoTime();
        List<Invitation> live = new ArrayList<>(inbox.size());
        for (Map.Entry<UUID, Pending> entry : inbox.entrySet()) {
            long remaining = entry.getValue().expiresAtNanos() - now;
            // Expired invitations and invitations to vanished groups are skipped here but left in
            // the inbox.
            if (remaining <= 0 || !groups.containsKey(entry.getKey())) {
                continue;
            }
            // Seconds are rounded down but never shown as zero: 2.7 s left shows 2, and 0.4 s
            // shows 1.
            live.add(new Invitation(entry.getKey(), entry.getValue().from(),
                    (int) Math.max(1, remaining / 1_000_000_000L)));
        }
        live.sort((a, b) -> Integer.compare(b.secondsLeft(), a.secondsLeft()));
        return List.copyOf(live);
    }

    /** Whether a live invitation to this group sits with the player. */
    public boolean isInvited(UUID player, UUID groupId) {
        Map<UUID, Pending> inbox = invites.get(player);
        Pending pending = inbox == null ? null : inbox.get(groupId);
        return pending != null && System.nanoTime() < pending.expiresAtNanos();
    }

    private void forget(UUID player, UUID groupId) {
        Map<UUID, Pending> inbox = invites.get(player);
        if (inbox == null) {
            return;
        }
        inbox.remove(groupId);
        if (inbox.isEmpty()) {
            // The two-argument remove deletes the inbox only while this same map is still the one
            // stored for the player.
            invites.remove(player, inbox);
        }
    }

    /** Disbanding a group must not leave a door open to a group that no longer is. */
    private void dropInvitationsTo(UUID groupId) {
        // Strips the group from every inbox, then drops inboxes left empty so the outer map does
        // not keep empty maps.
        invites.values().forEach(inbox -> inbox.remove(groupId));
        invites.values().removeIf(Map::isEmpty);
    }

    /** Drops a player from their group; returns {@code NOT_IN_GROUP} when alone. */
    public synchronized Result leave(UUID player) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        if (membership.get(player) == null) {
            return Result.NOT_IN_GROUP;
        }
        // removeFrom may dissolve the group the player leaves.
        removeFrom(player);
        revision.incrementAndGet();
        return Result.OK;
    }

    /** Disbands a group, ejecting its members. */
    public synchronized Result remove(UUID groupId) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Entry entry = groups.remove(groupId);
        if (entry == null) {
            return Result.NOT_FOUND;
        }
        // Scans the whole membership map to unhook every member. The entry is already out of
        // groups, and invitations to it are discarded next.
        membership.entrySet().removeIf(member -> member.getValue().equals(groupId));
        dropInvitationsTo(groupId);
        revision.incrementAndGet();
        return Result.OK;
    }

    public synchronized Result setType(UUID groupId, VoiceGroupType type) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Entry entry = groups.get(groupId);
        if (entry == null) {
            return Result.NOT_FOUND;
        }
        if (type == null) {
            return Result.TYPE_NOT_ALLOWED;
        }
        // No revision bump when the type is unchanged.
        if (entry.type != type) {
            entry.type = type;
            revision.incrementAndGet();
        }
        return Result.OK;
    }

    public synchronized Result rename(UUID groupId, String name) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Entry entry = groups.get(groupId);
        if (entry == null) {
            return Result.NOT_FOUND;
        }
        String trimmed = name == null ? "" : name.strip();
        if (!validName(trimmed)) {
            return Result.INVALID_NAME;
        }
        // Skipping the entry itself lets a case-only rename such as "lobby" to "Lobby" pass. The
        // exact comparison below then sees a change and stores it.
        for (Entry other : groups.values()) {
            if (other != entry && other.name.equalsIgnoreCase(trimmed)) {
                return Result.NAME_TAKEN;
            }
        }
        if (!entry.name.equals(trimmed)) {
            entry.name = trimmed;
            revision.incrementAndGet();
        }
        return Result.OK;
    }

    /** Sets or clears a password; {@code byPlayer} applies the password permission. */
    public synchronized Result setPassword(UUID groupId, String password, boolean byPlayer) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Entry entry = groups.get(groupId);
        if (entry == null) {
            return Result.NOT_FOUND;
        }
        boolean setting = password != null && !password.isEmpty();
        if (setting && !validPassword(password)) {
            return Result.INVALID_PASSWORD;
        }
        if (setting && byPlayer && !settings.allowPasswords()) {
            return Result.PASSWORDS_NOT_ALLOWED;
        }
        // Clearing a password that is not set changes nothing and does not bump the revision.
        if (!setting && entry.password == null) {
            return Result.OK;
        }
        // Setting even the same password again re-salts it. Any change also wipes every player's
        // failure record for this group, lifting active lockouts.
        entry.password = setting ? Password.of(password) : null;
        passwordAttempts.keySet().removeIf(key -> key.group().equals(groupId));
        revision.incrementAndGet();
        return Result.OK;
    }

    public synchronized Result setPersistent(UUID groupId, boolean persistent, boolean byPlayer) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Entry entry = groups.get(groupId);
        if (entry == null) {
            return Result.NOT_FOUND;
        }
        if (persistent && byPlayer && !settings.allowPersistent()) {
            return Result.PERSISTENT_NOT_ALLOWED;
        }
        if (entry.persistent == persistent) {
            return Result.OK;
        }
        entry.persistent = persistent;
        // Turning persistence off on an empty group disbands it at once. Otherwise it would linger
        // until someone joined and left, because only removeFrom dissolves empty groups.
        if (!persistent && entry.members.isEmpty() && groups.remove(groupId, entry)) {
            dropInvitationsTo(groupId);
        }
        revision.incrementAndGet();
        return Result.OK;
    }

    /** Ejects a target, but only from the group it actually sits in. */
    public synchronized Result kick(UUID groupId, UUID target) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        if (!groups.containsKey(groupId)) {
            return Result.NOT_FOUND;
        }
        // A target who sits in a different group gets NOT_IN_GROUP, so a kick aimed at one group
        // never removes the player from another.
        if (target == null || !groupId.equals(membership.get(target))) {
            return Result.NOT_IN_GROUP;
        }
        removeFrom(target);
        revision.incrementAndGet();
        return Result.OK;
    }

    /** Hands the group to another member. */
    public synchronized Result setOwner(UUID groupId, UUID newOwner) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        Entry entry = groups.get(groupId);
        if (entry == null) {
            return Result.NOT_FOUND;
        }
        // The new owner must currently be a member. Ownership changes only here; removeFrom leaves
        // owner untouched when that player leaves.
        if (newOwner == null || !entry.members.contains(newOwner)) {
            return Result.NOT_IN_GROUP;
        }
        if (!newOwner.equals(entry.owner)) {
            entry.owner = newOwner;
            revision.incrementAndGet();
        }
        return Result.OK;
    }

    /** A dropped connection leaves the group and discards the player's invitations. */
    public synchronized void disconnected(UUID player) {
        // Drops only the player's own inbox; invitations this player sent to others remain.
        boolean hadInvites = invites.remove(player) != null;
        // The revision is bumped once, whether membership, invitations or both changed.
        if (membership.containsKey(player)) {
            removeFrom(player);
            revision.incrementAndGet();
        } else if (hadInvites) {
            revision.incrementAndGet();
        }
    }

    /** Whether a player is the owner of a group. */
    public boolean isOwner(UUID player, UUID groupId) {
        Entry entry = groups.get(groupId);
        return entry != null && player != null && player.equals(entry.owner);
    }

    /**
     * Callers bump the revision themselves. When the last member of a non-persistent group leaves,
     * the group and its invitations disappear. A persistent group stays with zero members.
     */
    private void removeFrom(UUID player) {
        UUID previous = membership.remove(player);
        if (previous == null) {
            return;
        }
        Entry entry = groups.get(previous);
        if (entry == null) {
            return;
        }
        entry.members.remove(player);
        // The conditional remove deletes the group only while this same entry is still stored
        // under its id.
        if (entry.members.isEmpty() && !entry.persistent && groups.remove(previous, entry)) {
            dropInvitationsTo(previous);
        }
    }

    /** Group names: short, non-blank, and free of control, format or section-sign characters. */
    public static boolean validName(String name) {
        // The limit of 24 counts UTF-16 units, so a character outside the Basic Multilingual Plane
        // uses two of them. The surrogate range test catches only unpaired surrogates, since
        // codePoints() merges valid pairs into one code point.
        if (name == null || name.isBlank() || name.length() > VoiceGroupSettings.MAX_NAME_LENGTH) {
            return false;
        }
        return name.codePoints().noneMatch(c -> Character.isISOControl(c)
                || Character.getType(c) == Character.FORMAT
                || c == 0x00A7
                || c >= 0xD800 && c <= 0xDFFF);
    }

    /** Passwords may hold any printable text up to 64 characters. */
    public static boolean validPassword(String password) {
        // Unlike names, passwords may hold format characters and the section sign. The limit of 64
        // again counts UTF-16 units.
        if (password == null || password.isEmpty()
                || password.length() > VoiceGroupSettings.MAX_PASSWORD_LENGTH) {
            return false;
        }
        return password.codePoints().noneMatch(c -> Character.isISOControl(c)
                || c >= 0xD800 && c <= 0xDFFF);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt is fed in before the UTF-8 password bytes, and Password.matches relies on
            // that same order.
            digest.update(salt);
            digest.update(password.getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required by the Java platform", impossible);
        }
    }

    /** Whether a group already carries this name, ignoring case. */
    public boolean nameTaken(String name) {
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale. The
        // candidate is stripped, like the names create stores.
        String needle = name == null ? "" : name.strip().toLowerCase(Locale.ROOT);
        for (Entry entry : groups.values()) {
            if (entry.name.toLowerCase(Locale.ROOT).equals(needle)) {
                return true;
            }
        }
        return false;
    }

    /** Total members across all groups. */
    public int memberCount() {
        // Counts players with a recorded group.
        return membership.size();
    }

    /** How many groups exist. */
    public int groupCount() {
        return groups.size();
    }
}
