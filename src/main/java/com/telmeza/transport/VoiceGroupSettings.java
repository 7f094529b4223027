/*
 * Holds the group policy as an immutable record. Its compact constructor clamps the numeric limits
 * and fills in a default type, so every instance, DISABLED and those built by read included, stays
 * within bounds. read fills each field from a ConfigView key with a fallback default. The
 * fallbacks match the values in DISABLED.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceGroupType;

/**
 * The operator-tunable group policy, read from the configuration.
 *
 * <p>{@link #enabled()} defaults to {@code false}.
 *
 * @param maxGroups           cap on concurrent groups
 * @param maxMembers          cap on members per group
 * @param allowPlayerCreated  whether players may create their own groups
 * @param allowPasswords      whether created groups may carry a password
 * @param allowPersistent     whether persistent groups are allowed
 * @param allowInvites        whether group invites are offered at all
 * @param inviteExpirySeconds invite lifetime, clamped to a sane window
 * @param defaultType         type a group gets when none is specified; also the
 *                            fallback when a config value fails to parse
 */
public record VoiceGroupSettings(boolean enabled, int maxGroups, int maxMembers, boolean allowPlayerCreated,
        boolean allowPasswords, boolean allowPersistent, boolean allowInvites, int inviteExpirySeconds,
        VoiceGroupType defaultType) {

    /** Ceiling on concurrent groups. */
    public static final int MAX_GROUPS_LIMIT = 256;
    /** Ceiling on members per group. */
    public static final int MAX_MEMBERS_LIMIT = 256;

    /**
     * These are length caps for group names and passwords. Nothing in this record applies them.
     */
    public static final int MAX_NAME_LENGTH = 24;
    public static final int MAX_PASSWORD_LENGTH = 64;

    /** Concurrent invites held by one target. */
    public static final int MAX_PENDING_INVITES = 8;

    /** Lower bound on the invite expiry window, in seconds. */
    public static final int MIN_INVITE_SECONDS = 15;
    /** Upper bound on the invite expiry window, in seconds. */
    public static final int MAX_INVITE_SECONDS = 900;

    /** All-default policy with groups turned off. */
    public static final VoiceGroupSettings DISABLED =
            new VoiceGroupSettings(false, 32, 16, true, true, false, true, 120, VoiceGroupType.NORMAL);

    public VoiceGroupSettings {
        // Examples of the clamping: maxGroups 0 becomes 1 and 500 becomes 256, while maxMembers 1
        // becomes 2, since a group needs at least two members.
        maxGroups = Math.clamp(maxGroups, 1, MAX_GROUPS_LIMIT);
        maxMembers = Math.clamp(maxMembers, 2, MAX_MEMBERS_LIMIT);
        // An expiry of 5 seconds becomes 15, and 5000 becomes 900.
        inviteExpirySeconds = Math.clamp(inviteExpirySeconds, MIN_INVITE_SECONDS, MAX_INVITE_SECONDS);
        // This replacement guarantees that callers of defaultType() never see null.
        if (defaultType == null) defaultType = VoiceGroupType.NORMAL;
    }

    public static VoiceGroupSettings read(ConfigView config) {
        // A default-type value that cannot be parsed makes parse return null, and the constructor
        // call below then turns that into NORMAL.
        VoiceGroupType type = VoiceGroupType.parse(
                config.getString("groups.default-type", VoiceGroupType.NORMAL.id()));
        return new VoiceGroupSettings(
                config.getBoolean("groups.enabled", false),
                config.getInt("groups.max-groups", 32),
                config.getInt("groups.max-members", 16),
                config.getBoolean("groups.allow-player-created", true),
                config.getBoolean("groups.allow-passwords", true),
                config.getBoolean("groups.allow-persistent", false),
                config.getBoolean("groups.allow-invites", true),
                config.getInt("groups.invite-expiry-seconds", 120),
                type);
    }
}
