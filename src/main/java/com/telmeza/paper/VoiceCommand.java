/*
 * /ssvc-server: each subcommand hands its arguments to the first-commit class that answers it and
 * shows the lines it returns where their messages are placed. Work that waits on the network or a
 * voice client runs off the main thread; its replies come back on it.
 */
package com.telmeza.paper;

import com.telmeza.api.addon.ServerAddon;
import com.telmeza.text.Line;
import com.telmeza.text.Messages;
import com.telmeza.transport.CommandHelp;
import com.telmeza.transport.ServerAddons;
import com.telmeza.transport.ServerSettingsEditor;
import com.telmeza.transport.ServerStatus;
import com.telmeza.transport.VoiceBroadcastAdmin;
import com.telmeza.transport.VoiceConnectionReport;
import com.telmeza.transport.VoiceGroupAdmin;
import com.telmeza.transport.VoiceMuteAdmin;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Routes the first argument, lowercased, to a handler and sends the reply lines it returns to the
 * sender through plugin.deliver; some handlers instead report through a delivery callback and
 * return nothing. Handlers read plugin.listener, plugin.settings and plugin.addons into locals and
 * answer with an offline or unavailable message when one is null. byName and nameOf are handed to
 * the admin helpers to turn typed names into UUIDs and UUIDs back into names. Addon commands reach
 * runAddon either as "addon <id> ..." or through an AddonRootCommand registered under its own
 * name, both behind ADDONS_NODE. Tab completion offers the same subcommand words and filters every
 * option list by the last typed word, ignoring case.
 */
final class VoiceCommand implements CommandExecutor, TabCompleter {
    static final String MUTES_NODE = "telmeza.mutes";
    static final String BROADCAST_NODE = PaperLocations.BROADCAST;
    private static final List<String> SUBCOMMANDS = List.of("help", "status", "reload", "settings", "test",
            "groups", "mute", "unmute", "mutes", "mute-all", "broadcast", "addon", "update");
    static final String ADDONS_NODE = "telmeza.addons";
    /**
     * Passed to testConnection as its timeout in milliseconds, five seconds.
     */
    private static final long TEST_TIMEOUT_MILLIS = 5_000;

    private final TelmeZaPlugin plugin;

    VoiceCommand(TelmeZaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the subcommand is "help" and rest stays the empty array; otherwise
        // rest drops the first word, so "mute Steve" gives sub "mute" and rest ["Steve"].
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        // Read once so each branch's null check and later use refer to the same object.
        var listener = plugin.listener;
        List<Line> replies = switch (sub) {
            case "status" -> status();
            case "reload" -> {
                // Reload reports only through the callback, so this branch leaves nothing for the
                // shared delivery at the end.
                plugin.reload(line -> plugin.deliver(sender, line));
                yield List.of();
            }
            case "settings" -> plugin.settings(rest, label, line -> plugin.deliver(sender, line));
            case "test" -> test(sender, rest, label);
            case "groups" -> {
                if (listener == null) yield List.of(Line.of(Messages.OFFLINE_GROUPS));
                List<Line> lines = VoiceGroupAdmin.run(listener.groups(), rest, this::byName, this::nameOf);
                // Runs after every groups call, including ones that only list or fail.
                listener.publishGroups();
                yield lines;
            }
            case "mute", "unmute", "mutes", "mute-all" -> {
                // The permission check comes before the listener check, so a sender without the
                // node sees the permission message even while offline.
                if (!sender.hasPermission(MUTES_NODE)) yield List.of(Line.of(Messages.NO_PERMISSION_MUTES).with("node", MUTES_NODE));
                if (listener == null) yield List.of(Line.of(Messages.OFFLINE_MUTES));
                // Unlike the other branches this passes the full args with the subcommand word
                // still in it, and all four mute words share this one call.
                yield VoiceMuteAdmin.run(listener.mutes(), args, this::byName, this::nameOf,
                        id -> plugin.locations.isMuteExempt(id), sender.getName());
            }
            case "broadcast" -> {
                if (!sender.hasPermission(BROADCAST_NODE)) {
                    yield List.of(Line.of(Messages.NO_PERMISSION_BROADCAST).with("node", BROADCAST_NODE));
                }
                if (listener == null) yield List.of(Line.of(Messages.OFFLINE_BROADCAST));
                yield VoiceBroadcastAdmin.run(listener, rest, this::byName, this::nameOf);
            }
            case "addon" -> addon(sender, rest, label);
            case "update" -> {
                var settings = plugin.settings;
                // Without loaded settings the update branch stops here; otherwise the updater
                // reports through the callback.
                if (settings == null) yield List.of(Line.of(Messages.RELOAD_UNAVAILABLE));
                plugin.updates.run(rest, label, sender.hasPermission(PaperUpdates.NODE), settings.updates(),
                        line -> plugin.deliver(sender, line));
                yield List.of();
            }
            // Covers "help" and any unknown word; only "help" reads a page number from args[1], so
            // "help 2" asks for page 2 while "foo" shows page 1.
            default -> CommandHelp.page(label, plugin.getDescription().getVersion(),
                    sub.equals("help") ? CommandHelp.pageArgument(args, 1) : 1);
        };
        // Returning true means Bukkit never prints the command's usage text.
        replies.forEach(line -> plugin.deliver(sender, line));
        return true;
    }

    private List<Line> status() {
        var settings = plugin.settings;
        var listener = plugin.listener;
        // Each value whose source is missing goes in as null, and the addon values are passed only
        // while the listener is present.
        return ServerStatus.lines(plugin.getServer().getName() + " " + plugin.getServer().getVersion(), listener,
                plugin.reloading, settings == null ? null : settings.server().publicUrl(),
                settings == null ? null : settings.requirement(), plugin.presence,
                listener == null ? null : listener.advertisedAddons(), listener == null ? null : listener.requiredAddons(),
                listener == null ? null : plugin.addons, plugin.updates.statusLines(settings == null ? null : settings.updates()), this::nameOf);
    }

    /** /ssvc-server addon: the loaded addons, or one addon's command. */
    private List<Line> addon(CommandSender sender, String[] rest, String label) {
        // Checks run in order: permission, then offline, then whether an addon id was given.
        if (!sender.hasPermission(ADDONS_NODE)) return List.of(Line.of(Messages.NO_PERMISSION_ADDONS).with("node", ADDONS_NODE));
        var listener = plugin.listener;
        ServerAddons loaded = plugin.addons;
        if (listener == null || loaded == null) return List.of(Line.of(Messages.OFFLINE_ADDONS));
        // A given id runs that addon with the remaining words; with no id the loaded addons are
        // listed.
        if (rest.length > 0) return runAddon(rest[0], Arrays.copyOfRange(rest, 1, rest.length));
        if (loaded.ids().isEmpty()) return List.of(Line.of(Messages.ADDONS_NONE).with("dir", loaded.folder().toString()));
        List<Line> out = new ArrayList<>();
        out.add(Line.of(Messages.ADDONS_HEADER).with("count", loaded.ids().size()));
        for (ServerAddon addon : loaded.addons()) {
            // Each entry carries the command text "/" + label + " addon " + id + " ", e.g.
            // "/ssvc-server addon clock ", and falls back to ADDONS_NO_DESCRIPTION when the
            // description is null.
            out.add(Line.of(Messages.ADDONS_ENTRY)
                    .with("command", new Line.Trusted("/" + label + " addon " + addon.id() + " "))
                    .with("detail", Line.of(Messages.ADDONS_ENTRY_HOVER).with("name", addon.name()).with("version", addon.version()))
                    .with("id", addon.id())
                    .with("description", addon.description() == null ? Line.of(Messages.ADDONS_NO_DESCRIPTION) : addon.description()));
        }
        return out;
    }

    /** Runs one addon's command against the live cinema, then sends clients the screens. */
    private List<Line> runAddon(String id, String[] arguments) {
        var listener = plugin.listener;
        ServerAddons loaded = plugin.addons;
        // Ids are looked up lowercased; a null addon set gives not-found, which is checked before
        // offline.
        ServerAddon addon = loaded == null ? null : loaded.addon(id.toLowerCase(Locale.ROOT));
        if (addon == null) return List.of(Line.of(Messages.ADDONS_NOT_FOUND).with("id", id));
        if (listener == null) return List.of(Line.of(Messages.OFFLINE_ADDONS));
        List<String> lines;
        try {
            lines = addon.command(listener.cinema(), List.of(arguments));
        } catch (Exception | LinkageError failure) {
            return List.of(Line.of(Messages.ADDONS_FAILED).with("id", addon.id())
                    .with("error", failure.getMessage() == null ? failure.toString() : failure.getMessage()));
        }
        // A null list yields ADDONS_NO_COMMANDS; an empty list counts as success and still
        // publishes screens.
        if (lines == null) return List.of(Line.of(Messages.ADDONS_NO_COMMANDS).with("id", addon.id()));
        // Screens are published only after the addon's command returned without throwing.
        listener.publishScreensNow();
        return lines.stream().map(Line::text).toList();
    }

    /** A root command of an addon's own, as addons.root-commands names it. */
    final class AddonRootCommand extends Command {
        /**
         * Addon id this root command runs, passed unchanged to runAddon, which lowercases it.
         */
        private final String id;

        AddonRootCommand(String name, String id) {
            super(name);
            this.id = id;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The same node as the addon subcommand guards this; args are passed whole because the
            // label itself names the addon.
            List<Line> replies = !sender.hasPermission(ADDONS_NODE)
                    ? List.of(Line.of(Messages.NO_PERMISSION_ADDONS).with("node", ADDONS_NODE))
                    : runAddon(id, args);
            replies.forEach(line -> plugin.deliver(sender, line));
            return true;
        }
    }

    private List<Line> test(CommandSender sender, String[] rest, String label) {
        // Exactly one word, the player name, is accepted.
        if (rest.length != 1) return List.of(Line.of(Messages.TEST_USAGE).with("label", label));
        Player target = plugin.getServer().getPlayerExact(rest[0]);
        if (target == null) return List.of(Line.of(Messages.NO_ONLINE_PLAYER).with("name", rest[0]));
        var listener = plugin.listener;
        if (listener == null) return List.of(Line.of(Messages.OFFLINE_TEST));
        // The pinging line is returned at once; the report arrives later on the future and is
        // delivered on the main thread through onMain.
        listener.testConnection(target.getUniqueId(), target.getName(), TEST_TIMEOUT_MILLIS)
                .whenComplete((report, failure) -> plugin.onMain(() -> {
                    List<Line> lines = failure == null ? report.lines()
                            : List.of(Line.of(Messages.TEST_FAILED).with("error", String.valueOf(failure.getMessage())));
                    lines.forEach(line -> plugin.deliver(sender, line));
                }));
        return List.of(Line.of(Messages.TEST_PINGING).with("player", target.getName()));
    }

    /** An online player by name, or any player by UUID text. */
    UUID byName(String name) {
        // An online player's exact name wins; otherwise the text is parsed as a UUID, and anything
        // else, such as an offline player's name, gives null.
        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        try {
            return UUID.fromString(name);
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    /** An online player's name, else the name a mute recorded, else the id. */
    String nameOf(UUID id) {
        Player online = plugin.getServer().getPlayer(id);
        if (online != null) return online.getName();
        var listener = plugin.listener;
        // Mutes are consulted only while the listener exists, and a recorded mute with no name
        // falls through to the id text.
        var mute = listener == null ? null : listener.mutes().mute(id);
        return mute != null && mute.playerName() != null ? mute.playerName() : id.toString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The first word completes against all subcommands, and with nothing typed every one is
        // offered.
        if (args.length <= 1) return matching(SUBCOMMANDS, args.length == 0 ? "" : args[0]);
        String sub = args[0].toLowerCase(Locale.ROOT);
        String last = args[args.length - 1];
        List<String> options = switch (sub) {
            // The settings editor gets the words after the subcommand and completes from the
            // current config.
            case "settings" -> plugin.settings == null ? List.of()
                    : ServerSettingsEditor.complete(List.of(args).subList(1, args.length), plugin.settings.config());
            // The second word offers group subcommands; every later word offers online player
            // names.
            case "groups" -> args.length == 2 ? VoiceGroupAdmin.SUBCOMMANDS : players();
            case "test", "mute", "unmute", "broadcast" -> args.length == 2 ? players() : List.of();
            case "addon" -> args.length == 2 && plugin.addons != null ? plugin.addons.ids() : List.of();
            // These fixed words are offered at any position after the subcommand, e.g. "mute-all
            // on o" still suggests "on" and "off".
            case "mute-all" -> List.of("on", "off");
            case "update" -> List.of("confirm", "list");
            case "help" -> List.of("1", "2", "3");
            default -> List.of();
        };
        // Only the last word filters, so earlier words never narrow the options.
        return matching(options, last);
    }

    private List<String> players() {
        List<String> names = new ArrayList<>();
        plugin.getServer().getOnlinePlayers().forEach(player -> names.add(player.getName()));
        return names;
    }

    private static List<String> matching(List<String> options, String prefix) {
        // Matching is by prefix ignoring case, so "MU" gives mute, mutes and mute-all but not
        // unmute.
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }
}
