/*
 * Builds and parses the text messages that carry voice-group state and group requests. One side
 * assembles a snapshot with encodeGroups for the group and member rows, then withCapabilities to
 * put the prefix, capability row and invite rows in front; parseSnapshot reverses both and returns
 * null on any malformed row instead of a partial result. Each Verb has an encode method that
 * builds one command string, parseCommand turns such a string back into a Command, and
 * encodeResult and parseResult carry the verb and its outcome the other way. Free text goes
 * through base64 and NONE marks an absent value, so spaces and newlines stay purely structural.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceGroupInfo;
import com.telmeza.api.VoiceGroupType;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The group protocol, spoken in two directions. A snapshot of groups, members,
 * invites and the {@code C} capability row travels prefixed with
 * {@value #SNAPSHOT_PREFIX}. Commands travel under {@value #COMMAND_PREFIX} and
 * results come back under {@value #RESULT_PREFIX}. A space separates fields and
 * free-text fields are base64, so free text can never collide with structure.
 *
 * <p>The commands map one to one onto {@link VoiceGroups}. Anything a parser
 * does not recognize yields {@code null}.
 */
public final class GroupProtocol {

    public static final String HEADER = "X-TelmeZa-Groups";

    public static final String VERSION = "2";

    public static final String EDIT_HEADER = "X-TelmeZa-Group-Edit";

    public static final String EDIT_VERSION = "1";

    /**
     * Ends in a newline, so the first row starts right after it; parseSnapshot strips exactly this
     * many characters before splitting rows.
     */
    public static final String SNAPSHOT_PREFIX = "SSVC_GROUPS_V1\n";

    /**
     * Ends in a space that separates it from the verb name that follows.
     */
    public static final String RESULT_PREFIX = "SSVC_GROUP_RESULT_V1 ";

    /**
     * Ends in a colon with no space, so the verb follows directly, as in SSVC_GROUP_V1:LIST.
     */
    public static final String COMMAND_PREFIX = "SSVC_GROUP_V1:";

    /** Marks an absent optional field. */
    public static final String NONE = "-";

    /** Longest snapshot accepted; anything bigger is rejected. */
    public static final int MAX_MESSAGE_LENGTH = 256 * 1024;

    /** Every command the protocol names. */
    public enum Verb {
        /**
         * The constant names are the wire form: encoders concatenate the enum, whose string is its
         * name, and parseResult uses valueOf, so renaming a constant changes the protocol;
         * parseCommand also accepts lowercase.
         */
        CREATE, JOIN, LEAVE, LIST, REMOVE, TYPE, MOVE, INVITE, ACCEPT, DECLINE,
        RENAME, PASSWORD, PERSIST, KICK, OWNER
    }

    /** Values are null where the verb needs none. */
    public record Command(Verb verb, UUID group, String name, String password,
            VoiceGroupType type, boolean persistent, UUID target) {}

    /**
     * Decoded snapshot: the four flags from the C row, groups in the order their G rows appeared,
     * and pending invites.
     */
    public record Snapshot(boolean canUse, boolean canCreate, boolean canAdmin, boolean canInvite,
            List<VoiceGroupInfo> groups,
            List<VoiceGroups.Invitation> invites) {

        /**
         * Copies both lists into unmodifiable ones, so later changes to the caller's lists cannot
         * alter the snapshot; List.copyOf also rejects null elements.
         */
        public Snapshot {
            groups = List.copyOf(groups);
            invites = List.copyOf(invites);
        }

        /**
         * Every capability false and no groups or invites.
         */
        public static final Snapshot EMPTY = new Snapshot(false, false, false, false, List.of(), List.of());

        /**
         * Linear scan that returns the first group whose member set contains the player, or null
         * if the player is in none.
         */
        public VoiceGroupInfo groupOf(UUID player) {
            for (VoiceGroupInfo group : groups) {
                if (group.contains(player)) {
                    return group;
                }
            }
            return null;
        }

        /**
         * Matches the invite's group id against this snapshot's groups; null when the invite names
         * a group the snapshot lacks.
         */
        public VoiceGroupInfo invitedTo(VoiceGroups.Invitation invite) {
            for (VoiceGroupInfo group : groups) {
                if (group.id().equals(invite.group())) {
                    return group;
                }
            }
            return null;
        }
    }

    private GroupProtocol() {}

    /** The G and M rows only; the C capability row and the invite rows are
     * emitted by {@link #withCapabilities}. */
    public static String encodeGroups(List<VoiceGroupInfo> groups) {
        // Each group yields its G row before its M rows, which parseSnapshot requires, since it
        // rejects a member of an undeclared group.
        StringBuilder out = new StringBuilder();
        for (VoiceGroupInfo group : groups) {
            // G id type password persistent owner name; a null owner is written as NONE.
            out.append("G ").append(group.id()).append(' ')
                .append(group.type().id()).append(' ').append(group.passwordProtected() ? '1' : '0')
                .append(' ').append(group.persistent() ? '1' : '0').append(' ')
                .append(group.owner() == null ? NONE : group.owner().toString()).append(' ')
                .append(Base64.getEncoder().encodeToString(group.name().getBytes(StandardCharsets.UTF_8)))
                .append('\n');
            // Sorted, so equal states serialize identically.
            for (UUID member : new TreeSet<>(group.members())) {
                out.append("M ").append(group.id()).append(' ').append(member).append('\n');
            }
        }
        return out.toString();
    }

    public static String withCapabilities(String body, boolean canUse, boolean canCreate,
            boolean canAdmin, boolean canInvite, List<VoiceGroups.Invitation> invites) {
        StringBuilder head = new StringBuilder(SNAPSHOT_PREFIX)
            .append("C ").append(canUse ? '1' : '0').append(' ')
            .append(canCreate ? '1' : '0').append(' ').append(canAdmin ? '1' : '0')
            .append(' ').append(canInvite ? '1' : '0').append('\n');
        // Expiry is a countdown: remaining seconds, at least one, not a deadline.
        for (VoiceGroups.Invitation invite : invites) {
            head.append("I ").append(invite.group()).append(' ')
                .append(invite.from()).append(' ')
                .append(Math.max(1, invite.secondsLeft())).append('\n');
        }
        return head.append(body).toString();
    }

    public static String encodeResult(Verb verb, VoiceGroups.Result result) {
        // Produces the prefix, the verb name, a space and the result name, which parseResult
        // splits back into exactly two tokens.
        return RESULT_PREFIX + verb.name() + " " + result.name();
    }

    public static Snapshot parseSnapshot(String message) {
        // The cap counts chars, not bytes: at most 262,144 characters.
        if (message == null || !message.startsWith(SNAPSHOT_PREFIX)
                || message.length() > MAX_MESSAGE_LENGTH) {
            return null;
        }
        boolean canUse = false;
        boolean canCreate = false;
        boolean canAdmin = false;
        boolean canInvite = false;
        boolean seenCapabilities = false;
        // Groups keep their order; member rows must name a group declared earlier.
        List<UUID> order = new ArrayList<>();
        List<VoiceGroups.Invitation> invites = new ArrayList<>();
        // Group fields held by id until all rows are read, in the VoiceGroupInfo constructor order
        // after the id: name, type, password flag, persistent flag, owner or null.
        Map<UUID, Object[]> pending = new HashMap<>();
        // Member sets per group id; a repeated M row for the same member collapses, and a group
        // with no M rows gets an empty set below.
        Map<UUID, Set<UUID>> members = new HashMap<>();
        // Empty rows, including the one after the final newline, are skipped.
        for (String row : message.substring(SNAPSHOT_PREFIX.length()).split("\n")) {
            if (row.isEmpty()) {
                continue;
            }
            String[] parts = row.split(" ");
            // Only a row made entirely of spaces splits into zero parts, because split drops
            // trailing empty strings.
            if (parts.length == 0) {
                return null;
            }
            try {
                // Any unknown row tag rejects the whole snapshot.
                switch (parts[0]) {
                    case "C":
                        {
                            if (parts.length != 5) {
                                return null;
                            }
                            // Any value other than "1" reads as false, and a later C row
                            // overwrites an earlier one.
                            canUse = "1".equals(parts[1]);
                            canCreate = "1".equals(parts[2]);
                            canAdmin = "1".equals(parts[3]);
                            canInvite = "1".equals(parts[4]);
                            seenCapabilities = true;
                            break;
                        }
                    case "G":
                        {
                            if (parts.length != 7) {
                                return null;
                            }
                            UUID id = UUID.fromString(parts[1]);
                            VoiceGroupType type = VoiceGroupType.parse(parts[2]);
                            // A second G row with an id already seen rejects the snapshot instead
                            // of replacing the first.
                            if (type == null || pending.containsKey(id)) {
                                return null;
                            }
                            String name = new String(Base64.getDecoder().decode(parts[6]),
                                StandardCharsets.UTF_8);
                            // The decoded name must pass VoiceGroups.validName, or the whole
                            // snapshot is rejected.
                            if (!VoiceGroups.validName(name)) {
                                return null;
                            }
                            pending.put(id, new Object[] {
                                name, type, "1".equals(parts[3]), "1".equals(parts[4]),
                                NONE.equals(parts[5]) ? null : UUID.fromString(parts[5])
                            });
                            order.add(id);
                            break;
                        }
                    case "I":
                        {
                            if (parts.length != 4) {
                                return null;
                            }
                            // A non-numeric count throws NumberFormatException, which is an
                            // IllegalArgumentException, so the catch below returns null.
                            int secondsLeft = Integer.parseInt(parts[3]);
                            if (secondsLeft <= 0) {
                                return null;
                            }
                            invites.add(new VoiceGroups.Invitation(UUID.fromString(parts[1]),
                                UUID.fromString(parts[2]), secondsLeft));
                            break;
                        }
                    case "M":
                        {
                            if (parts.length != 3) {
                                return null;
                            }
                            UUID group = UUID.fromString(parts[1]);
                            // A member row fails here if its G row comes later, not only if it
                            // never appears.
                            if (!pending.containsKey(group)) {
                                return null;
                            }
                            members.computeIfAbsent(group, ignored -> new LinkedHashSet<>())
                                .add(UUID.fromString(parts[2]));
                            break;
                        }
                    default:
                        return null;
                }
            } catch (IllegalArgumentException malformed) {
                // The one catch covers bad UUIDs, bad base64 and bad integers alike.
                return null;
            }
        }
        // A body without a capability row is malformed.
        if (!seenCapabilities) {
            return null;
        }
        List<VoiceGroupInfo> groups = new ArrayList<>(order.size());
        for (UUID id : order) {
            Object[] fields = pending.get(id);
            // Rebuilds groups in first-seen order; the casts follow the layout stored in pending.
            groups.add(new VoiceGroupInfo(id, (String) fields[0], (VoiceGroupType) fields[1],
                    (boolean) fields[2], (boolean) fields[3], (UUID) fields[4], members.getOrDefault(id, Set.of())));
        }
        return new Snapshot(canUse, canCreate, canAdmin, canInvite, groups, invites);
    }

    /**
     * Returns a two-element array of Verb then VoiceGroups.Result, or null when the prefix is
     * missing, there are not exactly two tokens, or either name is unknown; names match
     * case-sensitively here, unlike parseCommand.
     */
    public static Object[] parseResult(String message) {
        if (message == null || !message.startsWith(RESULT_PREFIX)) {
            return null;
        }
        String[] parts = message.substring(RESULT_PREFIX.length()).split(" ");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new Object[] { Verb.valueOf(parts[0]), VoiceGroups.Result.valueOf(parts[1]) };
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public static String encodeCreate(String name, String password, VoiceGroupType type, boolean persistent) {
        // Example: name "Team", no password and not persistent give CREATE, the type id, 0,
        // VGVhbQ== and - after the prefix, separated by spaces. An empty password is sent as NONE,
        // the same as null.
        return COMMAND_PREFIX + Verb.CREATE + " " + type.id() + " "
                + (persistent ? '1' : '0') + " " + base64(name) + " "
                + ((password == null || password.isEmpty()) ? NONE : base64(password));
    }

    public static String encodeJoin(UUID group, String password) {
        return COMMAND_PREFIX + Verb.JOIN + " " + group + " "
                + ((password == null || password.isEmpty()) ? NONE : base64(password));
    }

    public static String encodeLeave() {
        return COMMAND_PREFIX + Verb.LEAVE;
    }

    public static String encodeList() {
        return COMMAND_PREFIX + Verb.LIST;
    }

    public static String encodeRemove(UUID group) {
        return COMMAND_PREFIX + Verb.REMOVE + " " + group;
    }

    public static String encodeType(UUID group, VoiceGroupType type) {
        return COMMAND_PREFIX + Verb.TYPE + " " + group + " " + type.id();
    }

    public static String encodeMove(UUID player, UUID group) {
        // A null group is sent as NONE, and parseCommand turns that back into a Command whose
        // group is null.
        return COMMAND_PREFIX + Verb.MOVE + " " + player + " "
                + (group == null ? NONE : group.toString());
    }

    public static String encodeInvite(UUID target) {
        return COMMAND_PREFIX + Verb.INVITE + " " + target;
    }

    public static String encodeAccept(UUID group) {
        return COMMAND_PREFIX + Verb.ACCEPT + " " + group;
    }

    public static String encodeDecline(UUID group) {
        return COMMAND_PREFIX + Verb.DECLINE + " " + group;
    }

    public static String encodeRename(UUID group, String name) {
        return COMMAND_PREFIX + Verb.RENAME + " " + group + " " + base64(name);
    }

    public static String encodePassword(UUID group, String password) {
        // A null or empty password becomes NONE, which parseCommand yields as a null password.
        return COMMAND_PREFIX + Verb.PASSWORD + " " + group + " "
                + ((password == null || password.isEmpty()) ? NONE : base64(password));
    }

    public static String encodePersist(UUID group, boolean persistent) {
        return COMMAND_PREFIX + Verb.PERSIST + " " + group + " "
                + (persistent ? '1' : '0');
    }

    public static String encodeKick(UUID group, UUID player) {
        return COMMAND_PREFIX + Verb.KICK + " " + group + " " + player;
    }

    public static String encodeOwner(UUID group, UUID player) {
        return COMMAND_PREFIX + Verb.OWNER + " " + group + " " + player;
    }

    public static Command parseCommand(String message) {
        // Commands are capped at 1024 characters, far below the snapshot cap.
        if (message == null || !message.startsWith(COMMAND_PREFIX)
                || message.length() > 1024) {
            return null;
        }
        String[] parts = message.substring(COMMAND_PREFIX.length()).split(" ");
        // There are zero parts only when everything after the prefix is spaces.
        if (parts.length == 0) {
            return null;
        }
        Verb verb;
        try {
            // Verbs are matched case-insensitively.
            verb = Verb.valueOf(parts[0].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        try {
            // Each branch checks the exact token count, verb included, and yields null on a
            // mismatch; bad UUIDs and bad base64 throw and are caught below.
            return switch (verb) {
                case CREATE -> {
                    if (parts.length != 5) {
                        yield null;
                    }
                    VoiceGroupType type = VoiceGroupType.parse(parts[1]);
                    String name = unbase64(parts[3]);
                    String password = unbase64(parts[4]);
                    // A null password passes only when the field is literally NONE; a null from
                    // invalid UTF-8 rejects the command.
                    yield type != null && name != null && (password != null || NONE.equals(parts[4]))
                            ? new Command(verb, null, name, password, type, "1".equals(parts[2]),
                            null) : null;
                }
                // The password is decoded without that check, so NONE and invalid UTF-8 both give
                // a null password.
                case JOIN -> parts.length == 3
                        ? new Command(verb, UUID.fromString(parts[1]), null, unbase64(parts[2]),
                        null, false, null) : null;
                case LEAVE, LIST -> parts.length == 1
                        ? new Command(verb, null, null, null, null, false, null) : null;
                case REMOVE, ACCEPT, DECLINE -> parts.length == 2
                        ? new Command(verb, UUID.fromString(parts[1]), null, null, null, false, null) : null;
                case TYPE -> {
                    if (parts.length != 3) {
                        yield null;
                    }
                    VoiceGroupType type = VoiceGroupType.parse(parts[2]);
                    yield type == null ? null
                            : new Command(verb, UUID.fromString(parts[1]), null, null, type, false, null);
                }
                // The player goes in target and the destination in group, the reverse of their
                // token order.
                case MOVE -> parts.length == 3
                        ? new Command(verb, NONE.equals(parts[2]) ? null : UUID.fromString(parts[2]), null, null, null, false, UUID.fromString(parts[1]))
                        : null;
                // The invited player goes in target; no group is carried.
                case INVITE -> parts.length == 2
                        ? new Command(verb, null, null, null, null, false, UUID.fromString(parts[1])) : null;
                case RENAME -> {
                    if (parts.length != 3) {
                        yield null;
                    }
                    String name = unbase64(parts[2]);
                    yield name == null ? null
                            : new Command(verb, UUID.fromString(parts[1]), name, null, null, false, null);
                }
                case PASSWORD -> {
                    if (parts.length != 3) {
                        yield null;
                    }
                    String password = unbase64(parts[2]);
                    yield password == null && !NONE.equals(parts[2]) ? null
                            : new Command(verb, UUID.fromString(parts[1]), null, password, null, false, null);
                }
                // Only 0 or 1 is accepted for the flag.
                case PERSIST -> parts.length == 3 && ("1".equals(parts[2]) || "0".equals(parts[2]))
                        ? new Command(verb, UUID.fromString(parts[1]), null, null, null, "1".equals(parts[2]), null) : null;
                // The group comes first, then the player, who goes in target.
                case KICK, OWNER -> parts.length == 3
                        ? new Command(verb, UUID.fromString(parts[1]), null, null, null, false, UUID.fromString(parts[2])) : null;
            };
        } catch (IllegalArgumentException malformed) {
            // bad base64 or bad UUID
            return null;
        }
    }

    /**
     * UTF-8, then standard base64, whose alphabet has neither a space nor a hyphen, so the result
     * never splits a field and never equals NONE.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null for NONE and for bytes that are not valid UTF-8, because a fresh decoder
     * reports malformed input instead of replacing it; invalid base64 throws
     * IllegalArgumentException to the caller.
     */
    private static String unbase64(String encoded) {
        if (encoded == null || NONE.equals(encoded)) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(encoded);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException invalid) {
            return null;
        }
    }
}
