/*
 * Routes admin group subcommands from a raw argument array to handlers, and every path returns
 * message lines instead of throwing. Each handler first checks how many arguments it got. It then
 * turns player and group arguments into UUIDs, calls the matching VoiceGroups operation and maps
 * its Result to a success line or a failure reason. Groups are found through resolve, which
 * accepts a UUID or a name in any letter case. Players are looked up through the caller's byName
 * function, and nameOf is used only to label members in the listing.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceGroupInfo;
import com.telmeza.api.VoiceGroupType;
import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

/**
 * Handles the group admin subcommands. Players are resolved to UUIDs through the
 * supplied {@code byName} function, and member names are rendered through {@code nameOf}.
 */
public final class VoiceGroupAdmin {

    /** Recognised subcommands. */
    public static final List<String> SUBCOMMANDS = List.of("list", "create", "remove", "type", "add", "kick");

    private VoiceGroupAdmin() {}

    public static List<Line> run(VoiceGroups groups, String[] args, Function<String, UUID> byName,
            Function<UUID, String> nameOf) {
        // When groups are disabled, every subcommand, list included, returns the disabled message
        // before the arguments are read.
        if (!groups.enabled()) return List.of(Line.of(Messages.GROUPS_DISABLED));
        // An empty argument array means list. Lowercasing with Locale.ROOT makes "LIST" match
        // under any default locale, including ones with special casing rules such as Turkish.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "list" -> list(groups, nameOf);
            case "create" -> create(groups, args);
            case "remove" -> remove(groups, args);
            case "type" -> type(groups, args);
            case "add" -> add(groups, args, byName);
            case "kick" -> kick(groups, args, byName);
            // Any unrecognised subcommand falls back to the usage line.
            default -> List.of(usage());
        };
    }

    public static Line usage() {
        return Line.of(Messages.GROUPS_USAGE);
    }

    /**
     * Output order is a header with the group count against maxGroups and the total member count,
     * then three lines per group: an entry, an id and, only when the group has members, a members
     * line. An empty snapshot yields the header plus the empty message.
     */
    private static List<Line> list(VoiceGroups groups, Function<UUID, String> nameOf) {
        List<VoiceGroupInfo> all = groups.snapshot();
        List<Line> out = new ArrayList<>();
        out.add(Line.of(Messages.GROUPS_LIST_HEADER)
                .with("count", all.size())
                .with("max", groups.settings().maxGroups())
                .with("members", groups.memberCount()));
        if (all.isEmpty()) {
            out.add(Line.of(Messages.GROUPS_LIST_EMPTY));
            return out;
        }
        for (VoiceGroupInfo group : all) {
            out.add(Line.of(Messages.GROUPS_LIST_ENTRY)
                    .with("name", group.name())
                    .with("type", group.type().id())
                    .with("password", group.passwordProtected(), Line.of(Messages.GROUPS_FLAG_PASSWORD))
                    .with("persistent", group.persistent(), Line.of(Messages.GROUPS_FLAG_PERSISTENT))
                    .with("count", group.memberCount())
                    .with("max", groups.settings().maxMembers()));
            out.add(Line.of(Messages.GROUPS_LIST_ID).with("id", group.id()));
            if (!group.members().isEmpty()) {
                out.add(Line.of(Messages.GROUPS_LIST_MEMBERS).with("names", names(group, nameOf)));
            }
        }
        return out;
    }

    /**
     * A member whose nameOf is null or returns null is shown as its UUID string. Sorting ignores
     * case, so members "bob" and "Alice" join as "Alice, bob".
     */
    private static String names(VoiceGroupInfo group, Function<UUID, String> nameOf) {
        List<String> names = new ArrayList<>();
        for (UUID member : group.members()) {
            String name = nameOf == null ? null : nameOf.apply(member);
            names.add(name == null ? member.toString() : name);
        }
        names.sort(String::compareToIgnoreCase);
        return String.join(", ", names);
    }

    private static List<Line> create(VoiceGroups groups, String[] args) {
        // The accepted form is create <name> [type] [password], which is two to four arguments.
        if (args.length < 2 || args.length > 4) return List.of(usage());
        VoiceGroupType type =
                args.length >= 3 ? VoiceGroupType.parse(args[2]) : groups.settings().defaultType();
        // Only parse can produce a null type, because defaultType is never null once
        // VoiceGroupSettings has been built. So args[2] exists here.
        if (type == null) return List.of(Line.of(Messages.GROUPS_UNKNOWN_TYPE).with("type", args[2]));
        // The password is present only in the four-argument form, and the created message flags it
        // based on that.
        String password = args.length == 4 ? args[3] : null;
        VoiceGroups.Result result = groups.create(null, args[1], password, type, true);
        return List.of(result.ok()
                ? Line.of(Messages.GROUPS_CREATED)
                        .with("group", args[1])
                        .with("type", type.id())
                        .with("password", password != null, Line.of(Messages.GROUPS_FLAG_PASSWORD))
                : Line.of(Messages.GROUPS_CREATE_FAILED).with("reason", explain(result)));
    }

    private static List<Line> remove(VoiceGroups groups, String[] args) {
        if (args.length != 2) return List.of(usage());
        // A group that cannot be matched returns not-found, and groups.remove is never called.
        UUID id = resolve(groups, args[1]);
        if (id == null) return List.of(notFound(args[1]));
        VoiceGroups.Result result = groups.remove(id);
        return List.of(result.ok()
                ? Line.of(Messages.GROUPS_DISBANDED).with("group", args[1])
                : Line.of(Messages.GROUPS_DISBAND_FAILED).with("reason", explain(result)));
    }

    private static List<Line> type(VoiceGroups groups, String[] args) {
        // The form is type <group> <type>. The group is resolved before the type is parsed, so an
        // unknown group is reported ahead of an unknown type.
        if (args.length != 3) return List.of(usage());
        UUID id = resolve(groups, args[1]);
        if (id == null) return List.of(notFound(args[1]));
        VoiceGroupType type = VoiceGroupType.parse(args[2]);
        if (type == null) return List.of(Line.of(Messages.GROUPS_UNKNOWN_TYPE).with("type", args[2]));
        VoiceGroups.Result result = groups.setType(id, type);
        return List.of(result.ok()
                ? Line.of(Messages.GROUPS_TYPE_CHANGED).with("group", args[1]).with("type", type.id())
                : Line.of(Messages.GROUPS_TYPE_FAILED).with("reason", explain(result)));
    }

    private static List<Line> add(VoiceGroups groups, String[] args, Function<String, UUID> byName) {
        if (args.length != 3) return List.of(usage());
        // The form is add <player> <group>. A missing byName function is reported the same way as
        // a player who is not online.
        UUID player = byName == null ? null : byName.apply(args[1]);
        if (player == null) return List.of(Line.of(Messages.NO_ONLINE_PLAYER).with("name", args[1]));
        UUID id = resolve(groups, args[2]);
        if (id == null) return List.of(notFound(args[2]));
        VoiceGroups.Result result = groups.join(player, id, null, true);
        return List.of(result.ok()
                ? Line.of(Messages.GROUPS_ADDED).with("player", args[1]).with("group", args[2])
                : Line.of(Messages.GROUPS_ADD_FAILED).with("reason", explain(result)));
    }

    private static List<Line> kick(VoiceGroups groups, String[] args, Function<String, UUID> byName) {
        // kick takes only a player, because the leave call needs no group id.
        if (args.length != 2) return List.of(usage());
        UUID player = byName == null ? null : byName.apply(args[1]);
        if (player == null) return List.of(Line.of(Messages.NO_ONLINE_PLAYER).with("name", args[1]));
        VoiceGroups.Result result = groups.leave(player);
        return List.of(result.ok()
                ? Line.of(Messages.GROUPS_KICKED).with("player", args[1])
                : Line.of(Messages.GROUPS_KICK_FAILED).with("reason", explain(result)));
    }

    private static Line notFound(String group) {
        return Line.of(Messages.GROUPS_NOT_FOUND).with("group", group);
    }

    /** Resolves a group argument as a name or a full UUID; null if neither matches. */
    public static UUID resolve(VoiceGroups groups, String nameOrId) {
        // Null or blank input matches nothing.
        if (nameOrId == null || nameOrId.isBlank()) return null;
        try {
            // The UUID form is tried first. A malformed string throws IllegalArgumentException,
            // which is ignored. A well-formed UUID that matches no group also falls through to
            // name matching.
            UUID asId = UUID.fromString(nameOrId);
            if (groups.group(asId) != null) return asId;
        } catch (IllegalArgumentException ignored) {
        }
        // Name matching ignores case and returns the first match in snapshot order.
        for (VoiceGroupInfo group : groups.snapshot()) {
            if (group.name().equalsIgnoreCase(nameOrId)) return group.id();
        }
        return null;
    }

    /**
     * Every mutating handler builds its failure reason here from the Result, through
     * Messages.groupReason.
     */
    public static Line explain(VoiceGroups.Result result) {
        return Line.of(Messages.groupReason(result));
    }
}
