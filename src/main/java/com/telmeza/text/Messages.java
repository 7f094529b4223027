/*
 * Defines, as static constants, every chat, kick and action-bar text the server side sends. Each
 * one is a ServerMessage built from a dotted key and a tag-marked template, with angle-bracket
 * slots such as <player> left to be filled when it is sent. All constants are created in
 * declaration order while the class initialises, and a static block part-way down adds one reason
 * message per VoiceGroups.Result. Most templates go straight to ServerMessage.chat, and status
 * rows go through row so they share one label-and-value layout. Voice notices go through notice,
 * which wraps English fallback text in a client translation tag for the action bar; clientKey
 * reads that translation key back out, and groupReason looks up a group-result message.
 */
package com.telmeza.text;

import com.telmeza.transport.VoiceGroups;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every line of text the commands and the voice notices send, each defined under its own key.
 */
public final class Messages {

	/**
	 * The class is never instantiated; it only holds static constants and helpers.
	 */
	private Messages() {}

	// Calling this is enough to initialise the class and define every message below.
	static void load() {}

	/**
	 * Unlike every other message here, the template has no tags and no slots, so it renders as
	 * nothing.
	 */
	public static final ServerMessage EMPTY = ServerMessage.chat("internal.empty", "");

	/** The "[TelmeZa]" chat prefix. */
	public static final ServerMessage PREFIX = ServerMessage.chat(
			"prefix", "<dark_aqua>[TelmeZa]</dark_aqua> ");

	/** A bare text placeholder, inserted without styling. */
	public static final ServerMessage TEXT = ServerMessage.chat("text", "<text>");

	/** Words reused to complete other lines. */
	public static final ServerMessage ON = ServerMessage.chat("value.on", "<green>on");
	/**
	 * Each value word opens with its own colour tag, so it shows in that colour wherever it is
	 * inserted, such as after a row's <white>.
	 */
	public static final ServerMessage OFF = ServerMessage.chat("value.off", "<red>off");
	public static final ServerMessage NONE = ServerMessage.chat("value.none", "<gray>none");
	public static final ServerMessage OFFLINE = ServerMessage.chat("value.offline", "<red>offline");
	/**
	 * UNSET and NONE are grey, like the row labels, while OFF, OFFLINE and DISABLED are red, so a
	 * missing value and a switched-off feature look different.
	 */
	public static final ServerMessage UNSET = ServerMessage.chat("value.unset", "<gray>unset");
	public static final ServerMessage DISABLED = ServerMessage.chat("value.disabled", "<red>disabled");

	// ------------------------------------------------------------------
	// Refusals shared by several command families.

	public static final ServerMessage NO_ONLINE_PLAYER = ServerMessage.chat(
			"command.no-online-player", "<prefix><red>No online player named '<name>'.");
	/** Refusals while the voice listener is not running. */
	public static final ServerMessage OFFLINE_GROUPS = ServerMessage.chat(
			"command.offline.groups",
			"<prefix><red>The voice listener is not running; there are no groups to manage.");
	/**
	 * The listener-down refusals share one opening and differ only in the last clause, which names
	 * what that command family cannot do.
	 */
	public static final ServerMessage OFFLINE_ADDONS = ServerMessage.chat(
			"command.offline.addons",
			"<prefix><red>The voice listener is not running; no addons are loaded.");
	public static final ServerMessage OFFLINE_MUTES = ServerMessage.chat(
			"command.offline.mutes",
			"<prefix><red>The voice listener is not running; there is nobody to mute.");
	public static final ServerMessage OFFLINE_TEST = ServerMessage.chat(
			"command.offline.test",
			"<prefix><red>The voice listener is not running; nobody can be connected.");

	// Refusals naming the missing permission node.
	public static final ServerMessage NO_PERMISSION_ADDONS = ServerMessage.chat(
			"command.no-permission.addons",
			"<prefix><red>You do not have permission to run TelmeZa addon commands (<node>).");
	public static final ServerMessage NO_PERMISSION_MUTES = ServerMessage.chat(
			"command.no-permission.mutes",
			"<prefix><red>You do not have permission to manage TelmeZa voice mutes (<node>).");
	/**
	 * This one sits among the permission refusals but keeps a command.offline.* key, so its key
	 * groups it with the other listener-down refusals whatever its position here.
	 */
	public static final ServerMessage OFFLINE_BROADCAST = ServerMessage.chat(
			"command.offline.broadcast",
			"<prefix><red>The voice listener is not running; nobody can broadcast.");
	public static final ServerMessage NO_PERMISSION_BROADCAST = ServerMessage.chat(
			"command.no-permission.broadcast",
			"<prefix><red>You do not have permission to make players broadcast (<node>).");
	/**
	 * As with the lines above, <node> is meant to receive the exact node the sender lacks, so the
	 * refusal tells an admin what to grant.
	 */
	public static final ServerMessage NO_PERMISSION_UPDATES = ServerMessage.chat(
			"command.no-permission.updates",
			"<prefix><red>You do not have permission to manage TelmeZa updates (<node>).");

	// ------------------------------------------------------------------
	// /<label> help -- lines sent to whoever ran the command.

	public static final ServerMessage HELP_TITLE = ServerMessage.chat(
			"help.title", "<gold><bold>TelmeZa");
	/**
	 * <version> is only a slot here; nothing in this class supplies the version text.
	 */
	public static final ServerMessage HELP_VERSION = ServerMessage.chat(
			"help.version", "<gray>Version: <white><version>");
	/**
	 * A single space rather than the empty template of EMPTY, giving a blank-looking line between
	 * the title block and the command list.
	 */
	public static final ServerMessage HELP_SPACER = ServerMessage.chat("help.spacer", " ");
	/**
	 * The two slots read as a fraction: page 2 of 3 shows as (2/3).
	 */
	public static final ServerMessage HELP_HEADER = ServerMessage.chat(
			"help.header", "<gold>TelmeZa commands <yellow>(<page>/<pages>)");
	/** Clicking suggests the command; hovering shows its detail. */
	public static final ServerMessage HELP_ENTRY = ServerMessage.chat(
			"help.entry",
			"<dark_gray>▪ </dark_gray><click:suggest_command:'<command>'><hover:show_text:'<detail>'><yellow>"
					+ "<usage></yellow></hover></click> <dark_gray>-</dark_gray> <white><description>");
	/**
	 * The key marks this as the hover for help.entry. It is a template itself, so its own <usage>
	 * must be filled before the result can go into HELP_ENTRY's <detail>.
	 */
	public static final ServerMessage HELP_ENTRY_HOVER = ServerMessage.chat(
			"help.entry.hover", "<yellow><usage><newline><gray>Click to put it in the chat box.");
	/** Spaces keep the two page links apart. */
	public static final ServerMessage HELP_NAVIGATION = ServerMessage.chat(
			"help.navigation", "<previous>   <next>");
	/**
	 * run_command executes on click, whereas the entries use suggest_command, which only fills the
	 * chat box. So <command> must be the complete command for the target page, and <page> is that
	 * page's number, shown on hover.
	 */
	public static final ServerMessage HELP_PREVIOUS = ServerMessage.chat(
			"help.previous",
			"<click:run_command:'<command>'><hover:show_text:'<gray>Page <page>'><aqua>« Previous");
	/**
	 * The _NONE forms keep the label but have no click or hover and are dark grey. They can stand
	 * in a navigation slot when there is no page in that direction.
	 */
	public static final ServerMessage HELP_PREVIOUS_NONE = ServerMessage.chat(
			"help.previous.none", "<dark_gray>« Previous");
	public static final ServerMessage HELP_NEXT = ServerMessage.chat(
			"help.next",
			"<click:run_command:'<command>'><hover:show_text:'<gray>Page <page>'><aqua>Next »");
	public static final ServerMessage HELP_NEXT_NONE = ServerMessage.chat(
			"help.next.none", "<dark_gray>Next »");

	/**
	 * These descriptions carry no tags of their own. In a help entry they land after <white> in
	 * the <description> slot, so they show in white.
	 */
	public static final ServerMessage HELP_HELP = ServerMessage.chat("help.command.help", "Show this list.");
	public static final ServerMessage HELP_STATUS = ServerMessage.chat("help.command.status", "Show the voice server's status.");
	public static final ServerMessage HELP_RELOAD = ServerMessage.chat("help.command.reload", "Reload the config and messages files.");
	public static final ServerMessage HELP_SETTINGS = ServerMessage.chat("help.command.settings", "List and change the main settings.");
	public static final ServerMessage HELP_TEST = ServerMessage.chat("help.command.test", "Check one player's voice connection.");
	public static final ServerMessage HELP_GROUPS = ServerMessage.chat("help.command.groups", "List and manage voice groups.");
	public static final ServerMessage HELP_MUTE = ServerMessage.chat("help.command.mute", "Mute a player in voice chat.");
	public static final ServerMessage HELP_UNMUTE = ServerMessage.chat("help.command.unmute", "Let a muted player talk again.");
	public static final ServerMessage HELP_MUTES = ServerMessage.chat("help.command.mutes", "List who is muted.");
	public static final ServerMessage HELP_MUTE_ALL = ServerMessage.chat("help.command.mute-all", "Mute or unmute everyone at once.");
	/**
	 * Broadcast is the one description that covers two uses, granting the broadcast and listing
	 * who has it, matching the optional player argument in BROADCAST_USAGE.
	 */
	public static final ServerMessage HELP_BROADCAST = ServerMessage.chat(
			"help.command.broadcast", "Let a player be heard by everyone on the server, or list who is.");
	public static final ServerMessage HELP_ADDON = ServerMessage.chat("help.command.addon", "Run a server addon's command.");
	public static final ServerMessage HELP_UPDATE = ServerMessage.chat("help.command.update", "Check for, list or install updates.");

	// ------------------------------------------------------------------
	// Voice notices on the action bar: each carries a client translation key
	// (telmeza.server.<name>) with the English text as its fallback.

	public static final ServerMessage SPEAK_DENIED = notice(
			"notice.speak-denied", "speak_denied", "You don't have permission to speak in voice chat.");
	/**
	 * Through notice, the apostrophe in "don't" is escaped, so the single-quoted fallback is not
	 * cut short at that point.
	 */
	public static final ServerMessage LISTEN_DENIED = notice(
			"notice.listen-denied", "listen_denied", "You don't have permission to hear voice chat right now.");
	public static final ServerMessage SOUNDBOARD_DENIED = notice(
			"notice.soundboard-denied", "soundboard_denied", "You don't have permission to use the soundboard.");
	public static final ServerMessage EVERYONE_MUTED = notice(
			"notice.everyone-muted", "everyone_muted", "Voice chat is muted for everyone right now.");
	public static final ServerMessage MUTED = notice(
			"notice.muted", "muted", "You are muted in voice chat.");
	/**
	 * Each placeholder name becomes one more quoted argument after the fallback, and %s marks
	 * where it goes. The built template is <red><lang_or:telmeza.server.muted_for:'You are muted
	 * in voice chat for another %s.':'<duration>'>.
	 */
	public static final ServerMessage MUTED_FOR = notice(
			"notice.muted-for", "muted_for", "You are muted in voice chat for another %s.", "duration");
	public static final ServerMessage MUTED_REASON = notice(
			"notice.muted-reason", "muted_reason", "You are muted in voice chat: %s", "reason");
	/**
	 * Two placeholders are passed in the order listed, so duration fills the first %s and reason
	 * the second. Reordering the names without reordering the English would swap them.
	 */
	public static final ServerMessage MUTED_FOR_REASON = notice(
			"notice.muted-for-reason", "muted_for_reason",
			"You are muted in voice chat for another %s: %s", "duration", "reason");
	/**
	 * Like every notice, this one shows on the action bar rather than in chat, because notice is
	 * the only path here that passes a Placement.
	 */
	public static final ServerMessage BROADCASTING = notice(
			"notice.broadcasting", "broadcasting", "You are broadcasting: everyone on the server hears you.");
	public static final ServerMessage BROADCAST_ENDED = notice(
			"notice.broadcast-ended", "broadcast_ended", "You are no longer broadcasting; only players nearby hear you.");

	/** The kick text when the client mod is required; the caller supplies it whole. */
	public static final ServerMessage KICK_REQUIRE_CLIENT = ServerMessage.chat("kick.require-client", "<message>");

	// ------------------------------------------------------------------
	// /<label> status.

	public static final ServerMessage STATUS_HEADER = ServerMessage.chat(
			"status.header", "<prefix><white>Status</white> <gray>(<platform>)");
	/**
	 * row fixes the label in the template and leaves only <value> to fill. For example,
	 * STATUS_LISTENER becomes <gray>  Local listener: <white><value>.
	 */
	public static final ServerMessage STATUS_LISTENER = row("status.listener", "Local listener");
	public static final ServerMessage STATUS_RELOADING = row("status.reloading", "Reload in progress");
	public static final ServerMessage STATUS_PUBLIC_URL = row("status.public-url", "Public URL");
	public static final ServerMessage STATUS_CLIENTS = row("status.clients", "Connected voice clients");
	public static final ServerMessage STATUS_RANGE = row("status.range", "Hearing range");
	/**
	 * The label names three counts. Its single <value> slot must carry all three, since a row
	 * offers no other slot.
	 */
	public static final ServerMessage STATUS_RELAY_DROPS = row(
			"status.relay-drops", "Relay queue drops (overflow/expired/closed)");
	public static final ServerMessage STATUS_BROADCASTING = row("status.broadcasting", "Broadcasting to everyone");
	/**
	 * The "last 10 s" window exists only in the label text; nothing in this class measures it.
	 */
	public static final ServerMessage STATUS_LOSING = row("status.losing-audio", "Listeners losing audio (last 10 s)");
	public static final ServerMessage STATUS_TRAFFIC = row("status.traffic", "Voice traffic (last 10 s)");
	/**
	 * The template adds /s after each slot, so <out> and <in> take just the amounts, and the pair
	 * fills STATUS_TRAFFIC's <value>.
	 */
	public static final ServerMessage TRAFFIC_RATE = ServerMessage.chat(
			"status.traffic.rate", "<white><out>/s</white><gray> out, <white><in>/s</white><gray> in");
	public static final ServerMessage STATUS_FADE = row("status.fade", "Fade starts at");
	public static final ServerMessage STATUS_SPECTATORS = row("status.spectators", "Spectators may talk to active players");
	public static final ServerMessage STATUS_VISIBLE_ONLY = row("status.visible-only", "Visible players only");
	public static final ServerMessage STATUS_SOUNDBOARD = row("status.soundboard", "Soundboard");
	public static final ServerMessage STATUS_REQUIRE_CLIENT = row("status.require-client", "Client mod required");
	public static final ServerMessage STATUS_PRESENCE = row(
			"status.client-presence", "Players known to have the client mod");
	public static final ServerMessage STATUS_ADDONS_ADVERTISED = row(
			"status.addons-advertised", "Addons advertised to clients");
	public static final ServerMessage STATUS_ADDONS_REQUIRED = row(
			"status.addons-required", "Addons clients install on connect");
	public static final ServerMessage STATUS_ADDONS_LOADED = row("status.addons-loaded", "Server addons loaded");
	/**
	 * Not a row: it has its own two-space indent and a red value, so it can print under the addons
	 * rows, once for each problem.
	 */
	public static final ServerMessage STATUS_ADDON_PROBLEM = ServerMessage.chat(
			"status.addon-problem", "<gray>  Addon not loaded: <red><value>");
	public static final ServerMessage STATUS_WHISPER = row("status.whisper", "Whisper");
	public static final ServerMessage STATUS_SHOUT = row("status.shout", "Shout");
	public static final ServerMessage STATUS_RANGE_OVERRIDES = row("status.range-overrides", "Range overrides");
	public static final ServerMessage STATUS_MUTES = row("status.mutes", "Voice mutes");
	public static final ServerMessage STATUS_GROUPS = row("status.groups", "Voice groups");

	// Values filled into those rows.

	public static final ServerMessage BLOCKS = ServerMessage.chat("value.blocks", "<white><value> blocks");
	/**
	 * The unit is in the template, so <seconds> takes a bare number: 30 shows as "after 30s".
	 */
	public static final ServerMessage REQUIRE_CLIENT_ON = ServerMessage.chat(
			"status.require-client.on", "<green>yes</green><gray>, after <white><seconds>s");
	/**
	 * The off text names the config switch, so whoever reads the status knows which setting turns
	 * the requirement on.
	 */
	public static final ServerMessage REQUIRE_CLIENT_OFF = ServerMessage.chat(
			"status.require-client.off", "<gray>no (require-client.enabled is false)");
	/**
	 * For example, range 12 and scale 0.5 read "12 blocks (x0.5 of the range in force)".
	 */
	public static final ServerMessage TIER = ServerMessage.chat(
			"status.tier", "<white><range> blocks <gray>(x<scale> of the range in force)");
	/**
	 * Two forms for the same row: this one when overrides are applied. The next one reports the
	 * configured world and region counts while saying they are not in effect.
	 */
	public static final ServerMessage RANGE_OVERRIDES_ON = ServerMessage.chat(
			"status.range-overrides.on",
			"<green>on</green><gray>, <white><worlds></white> world(s), <white><regions></white> region(s)");
	public static final ServerMessage RANGE_OVERRIDES_CONFIGURED_OFF = ServerMessage.chat(
			"status.range-overrides.configured-off",
			"<red>off</red> <gray>(<worlds> world(s) and <regions> region(s) configured, not applied)");
	/**
	 * The four-space indent nests these lines beneath the Range overrides row. Their <value> can
	 * take RANGE_SILENT or RANGE_VALUE.
	 */
	public static final ServerMessage RANGE_OVERRIDE_WORLD = ServerMessage.chat(
			"status.range-override.world", "<gray>    world <white><world></white>: <value>");
	public static final ServerMessage RANGE_OVERRIDE_REGION = ServerMessage.chat(
			"status.range-override.region", "<gray>    region <white><region></white> in <white><world></white>: <value>");
	public static final ServerMessage RANGE_SILENT = ServerMessage.chat(
			"status.range.silent", "<red>no voice");
	/**
	 * <fade> takes the distance at which fading begins, shown after the full range, for example
	 * "24 blocks, fade from 16".
	 */
	public static final ServerMessage RANGE_VALUE = ServerMessage.chat(
			"status.range.value", "<white><range> blocks</white><gray>, fade from <white><fade>");
	/**
	 * <everyone> is a second slot after the count. MUTES_EVERYONE opens with a space, so it can
	 * follow the number directly.
	 */
	public static final ServerMessage MUTES_COUNT = ServerMessage.chat(
			"status.mutes.count", "<white><count></white><everyone>");
	public static final ServerMessage MUTES_EVERYONE = ServerMessage.chat(
			"status.mutes.everyone", " <yellow>(and mute-all is ON)");
	/**
	 * Four slots: current and maximum group count, the number of players in any group, and the
	 * default group type.
	 */
	public static final ServerMessage GROUPS_ON = ServerMessage.chat(
			"status.groups.on",
			"<white><count>/<max></white><gray> group(s), <white><members></white> player(s) in one,"
					+ " default type <white><type>");

	// ------------------------------------------------------------------
	// /<label> reload.

	public static final ServerMessage RELOAD_IN_PROGRESS = ServerMessage.chat(
			"reload.in-progress", "<prefix><yellow>A reload is already in progress.");
	/**
	 * Reload outcomes come in pairs. A rejection leaves the running settings alone, while a
	 * failure after the listener starts reports either that it was restored or that it could not
	 * be.
	 */
	public static final ServerMessage RELOAD_UNAVAILABLE = ServerMessage.chat(
			"reload.unavailable", "<prefix><red>The voice listener is unavailable.");
	public static final ServerMessage RELOAD_REJECTED = ServerMessage.chat(
			"reload.rejected", "<prefix><red>Reload rejected; the running settings are unchanged: <gray><error>");
	/**
	 * <url> takes the public URL after a reload that applied without restarting the listener.
	 * RELOAD_LISTENER_RELOADED carries the same slot for the restart case.
	 */
	public static final ServerMessage RELOAD_APPLIED = ServerMessage.chat(
			"reload.applied", "<prefix><green>Settings reloaded.</green> <gray>Public URL: <white><url>");
	public static final ServerMessage RELOAD_RESTARTING = ServerMessage.chat(
			"reload.restarting", "<prefix><yellow>Restarting the voice listener; Minecraft stays online.");
	public static final ServerMessage RELOAD_FAILED_RESTORED = ServerMessage.chat(
			"reload.failed-restored",
			"<prefix><red>Reload failed; the previous listener and settings were restored: <gray><error>");
	/**
	 * Unlike the other failures, this carries no <error> slot; it points to the server log
	 * instead.
	 */
	public static final ServerMessage RELOAD_LISTENER_FAILED = ServerMessage.chat(
			"reload.listener-failed",
			"<prefix><red>The voice listener failed after starting; check the server log.");
	public static final ServerMessage RELOAD_LISTENER_RELOADED = ServerMessage.chat(
			"reload.listener-reloaded",
			"<prefix><green>Voice listener reloaded.</green> <gray>Public URL: <white><url>");
	public static final ServerMessage RELOAD_NOT_RESTORED = ServerMessage.chat(
			"reload.not-restored",
			"<prefix><red>Could not restart or restore the voice listener; check the server log.");
	/**
	 * A key separate from the settings outcomes lets a bad messages file be reported apart from
	 * the config result.
	 */
	public static final ServerMessage RELOAD_MESSAGES_REJECTED = ServerMessage.chat(
			"reload.messages-rejected",
			"<prefix><red>The messages file was not applied: <gray><error>");

	// ------------------------------------------------------------------
	// /<label> settings.

	public static final ServerMessage SETTINGS_HEADER = ServerMessage.chat(
			"settings.header", "<prefix><white>Settings <gray>(<file>)");
	/**
	 * One row per setting: hovering shows its key, clicking suggests the command that changes it.
	 */
	public static final ServerMessage SETTINGS_ROW = ServerMessage.chat(
			"settings.row",
			"<gray>  <click:suggest_command:'<command>'><hover:show_text:'<gray><key><newline>"
					+ "Click to change it.'><yellow><name></yellow></hover></click>: <white><value>");
	/**
	 * In the Java source \\< becomes \< in the template, which escapes the tag, so <name> and
	 * <value> show as literal text while <label> stays a slot and is filled.
	 */
	public static final ServerMessage SETTINGS_HINT = ServerMessage.chat(
			"settings.hint",
			"<gray>Change one with <white>/<label> settings set \\<name> \\<value></white>; click a name to start.");
	public static final ServerMessage SETTINGS_USAGE = ServerMessage.chat(
			"settings.usage", "<prefix><gray>Usage: <white>/<label> settings [set \\<name> \\<value>]");
	/**
	 * <names> takes the list of valid setting names, so a mistyped name is answered with the
	 * choices.
	 */
	public static final ServerMessage SETTINGS_UNKNOWN = ServerMessage.chat(
			"settings.unknown", "<prefix><red>No setting named '<name>'. <gray>Settings: <white><names>");
	public static final ServerMessage SETTINGS_INVALID = ServerMessage.chat(
			"settings.invalid", "<prefix><red>Not saved: <gray><error>");
	public static final ServerMessage SETTINGS_UNCHANGED = ServerMessage.chat(
			"settings.unchanged", "<prefix><yellow>Nothing changed.");
	/**
	 * <from> sits outside the white tags, so the old value shows in grey, while <name> and <value>
	 * show in white.
	 */
	public static final ServerMessage SETTINGS_CHANGED = ServerMessage.chat(
			"settings.changed", "<prefix><green>Set <white><name></white> to <white><value></white>.</green> <gray>(was <from>)");
	public static final ServerMessage SETTINGS_REJECTED = ServerMessage.chat(
			"settings.rejected",
			"<prefix><red>Not saved; the file and the running settings are unchanged: <gray><error>");
	/**
	 * Like SETTINGS_REJECTED, this promises nothing changed, but it is worded for the case where
	 * writing the file failed.
	 */
	public static final ServerMessage SETTINGS_WRITE_FAILED = ServerMessage.chat(
			"settings.write-failed",
			"<prefix><red>Could not write <file>; nothing was changed: <gray><error>");

	// ------------------------------------------------------------------
	// /<label> test.

	public static final ServerMessage TEST_USAGE = ServerMessage.chat(
			"test.usage", "<prefix><gray>Usage: <white>/<label> test \\<player>");
	/**
	 * Sent before the test result arrives. TEST_HEADER and its rows follow it, or TEST_FAILED
	 * replaces them.
	 */
	public static final ServerMessage TEST_PINGING = ServerMessage.chat(
			"test.pinging", "<prefix><gray>Pinging <white><player></white>'s voice connection...");
	public static final ServerMessage TEST_FAILED = ServerMessage.chat(
			"test.failed", "<prefix><red>Connection test failed: <gray><error>");
	public static final ServerMessage TEST_HEADER = ServerMessage.chat(
			"test.header", "<prefix><white>Connection test: <aqua><player>");
	/**
	 * The summaries below are single coloured phrases suited to this row's <value>. Green means
	 * usable, yellow means connected but limited by the server, and red means the player cannot be
	 * heard or cannot hear.
	 */
	public static final ServerMessage TEST_RESULT = row("test.result", "Result");
	// Summaries of the test result.
	public static final ServerMessage TEST_NO_CONNECTION = ServerMessage.chat(
			"test.summary.no-connection", "<red>no voice connection");
	public static final ServerMessage TEST_NOT_ANSWERING = ServerMessage.chat(
			"test.summary.not-answering", "<red>connected but not answering (link may be dead)");
	public static final ServerMessage TEST_SERVER_MUTED = ServerMessage.chat(
			"test.summary.muted", "<yellow>connected, but muted by the server (<mute>)");
	public static final ServerMessage TEST_BLOCKED = ServerMessage.chat(
			"test.summary.blocked", "<red>connected, but blocked from speaking and listening");
	public static final ServerMessage TEST_NO_SPEAK = ServerMessage.chat(
			"test.summary.no-speak", "<red>connected, but not allowed to speak");
	public static final ServerMessage TEST_NO_LISTEN = ServerMessage.chat(
			"test.summary.no-listen", "<red>connected, but not allowed to listen");
	/**
	 * Deafness the player chose is reported green, since the connection itself works. Only the
	 * grey note tells it apart from TEST_OK.
	 */
	public static final ServerMessage TEST_DEAFENED = ServerMessage.chat(
			"test.summary.deafened", "<green>connected and responding</green> <gray>(deafened by choice)");
	public static final ServerMessage TEST_OK = ServerMessage.chat(
			"test.summary.ok", "<green>connected and responding");
	/**
	 * One message spans three chat lines through <newline> tags, and each line repeats <gray> plus
	 * its own indent.
	 */
	public static final ServerMessage TEST_NO_SESSION = ServerMessage.chat(
			"test.no-session",
			"<gray>  The player is online in Minecraft but has no voice session. Usual causes:<newline>"
					+ "<gray>    no TelmeZa client mod, the public URL is unreachable from their network,<newline>"
					+ "<gray>    or they have not finished first-time setup.");
	public static final ServerMessage TEST_ROUND_TRIP = row("test.round-trip", "Round trip");
	/**
	 * TEST_NO_RESPONSE and TEST_MILLIS are alternative values for the round-trip row. TEST_MILLIS
	 * adds the unit, so <value> takes only the number of milliseconds.
	 */
	public static final ServerMessage TEST_NO_RESPONSE = ServerMessage.chat(
			"test.no-response", "<red>no response");
	public static final ServerMessage TEST_MILLIS = ServerMessage.chat("test.millis", "<white><value> ms");
	public static final ServerMessage TEST_REMOTE = row("test.remote", "Remote address");
	/**
	 * <detail> takes one of the next two lines, and the version number is prefixed with v by the
	 * template.
	 */
	public static final ServerMessage TEST_PROTOCOL = ServerMessage.chat(
			"test.protocol", "<gray>  Audio protocol: <white>v<version></white> <detail>");
	public static final ServerMessage TEST_PROTOCOL_SEQUENCED = ServerMessage.chat(
			"test.protocol.sequenced", "<gray>(sequenced, loss concealment)");
	public static final ServerMessage TEST_PROTOCOL_LEGACY = ServerMessage.chat(
			"test.protocol.legacy", "<yellow>(legacy, no concealment)");
	/**
	 * The slot for the status extension is named status_ext, and filling it as status would not
	 * match.
	 */
	public static final ServerMessage TEST_EXTENSIONS = ServerMessage.chat(
			"test.extensions", "<gray>  Extensions: spatial=<spatial>, status=<status_ext>, soundboard=<soundboard>");
	public static final ServerMessage TEST_SELF = ServerMessage.chat(
			"test.self", "<gray>  Self deafened: <deafened>, speaking now: <speaking>");
	public static final ServerMessage TEST_PERMISSIONS = ServerMessage.chat(
			"test.permissions", "<gray>  Permissions: speak=<speak>, listen=<listen>, soundboard=<soundboard>");
	/**
	 * Either of the mute values, MUTES_LIST_PERMANENT or a duration left, fits a row's <value>
	 * slot like this one.
	 */
	public static final ServerMessage TEST_SERVER_MUTE = row("test.server-mute", "Server mute");
	public static final ServerMessage TEST_RANGE_HERE = row("test.range-here", "Range where they are standing");
	public static final ServerMessage TEST_AUDIBLE = ServerMessage.chat(
			"test.audible", "<gray>  Audible to <white><to></white> player(s); can hear <white><from></white> player(s)");
	public static final ServerMessage TEST_QUEUED = row("test.queued", "Queued frames");
	public static final ServerMessage TEST_DELIVERY = row("test.delivery", "Audio sent to them");
	/**
	 * The % sign is in the template, so <percent> takes only the figure: 1000 frames sent with 25
	 * lost reads 25 lost (2.5%).
	 */
	public static final ServerMessage DELIVERY = ServerMessage.chat(
			"test.delivery.value",
			"<white><sent></white><gray> frames, <white><lost></white><gray> lost because their connection fell behind (<white><percent>%</white><gray>)");

	// ------------------------------------------------------------------
	// /<label> groups.

	public static final ServerMessage GROUPS_DISABLED = ServerMessage.chat(
			"groups.disabled",
			"<prefix><red>Voice groups are disabled.</red> <gray>Set groups.enabled to true and run /ssvc-server reload.");
	/**
	 * Every literal < is escaped as \\<, so the whole argument grammar shows as text and no part
	 * of it is read as a slot.
	 */
	public static final ServerMessage GROUPS_USAGE = ServerMessage.chat(
			"groups.usage",
			"<prefix><gray>Usage: <white>/ssvc-server groups \\<list|create \\<name> [type] [password]"
					+ "|remove \\<group>|type \\<group> \\<isolated|normal|open>|add \\<player> \\<group>|kick \\<player>>");
	public static final ServerMessage GROUPS_LIST_HEADER = ServerMessage.chat(
			"groups.list.header",
			"<prefix><white>Voice groups: <count>/<max></white><gray> group(s), <white><members></white> player(s) in one");
	public static final ServerMessage GROUPS_LIST_EMPTY = ServerMessage.chat(
			"groups.list.empty",
			"<gray>  (none right now - players create them from the in-game groups menu)");
	/**
	 * <password> and <persistent> sit straight after <type>. The flag lines below begin with ", ",
	 * so they read as appended clauses.
	 */
	public static final ServerMessage GROUPS_LIST_ENTRY = ServerMessage.chat(
			"groups.list.entry", "<white>  <name></white><gray> - <type><password><persistent>, <white><count>/<max></white> member(s)");
	public static final ServerMessage GROUPS_FLAG_PASSWORD = ServerMessage.chat(
			"groups.flag.password", "<gray>, password");
	public static final ServerMessage GROUPS_FLAG_PERSISTENT = ServerMessage.chat(
			"groups.flag.persistent", "<gray>, persistent");
	public static final ServerMessage GROUPS_LIST_ID = ServerMessage.chat(
			"groups.list.id", "<dark_gray>    id <id>");
	public static final ServerMessage GROUPS_LIST_MEMBERS = ServerMessage.chat(
			"groups.list.members", "<gray>    <names>");
	public static final ServerMessage GROUPS_UNKNOWN_TYPE = ServerMessage.chat(
			"groups.unknown-type", "<prefix><red>Unknown group type '<type>'. Use isolated, normal or open.");
	public static final ServerMessage GROUPS_NOT_FOUND = ServerMessage.chat(
			"groups.not-found", "<prefix><red>No voice group named '<group>'.");
	/**
	 * The same <password> slot appears here inside the brackets after the type, so the ",
	 * password" flag can be reused.
	 */
	public static final ServerMessage GROUPS_CREATED = ServerMessage.chat(
			"groups.created", "<prefix><green>Created voice group '<group>'</green> <gray>(<type><password>).");
	/**
	 * The failure lines end in <reason>. The groupReason texts are lower-case clauses that read on
	 * after such a colon.
	 */
	public static final ServerMessage GROUPS_CREATE_FAILED = ServerMessage.chat(
			"groups.create-failed", "<prefix><red>Could not create that group: <reason>");
	public static final ServerMessage GROUPS_DISBANDED = ServerMessage.chat(
			"groups.disbanded", "<prefix><green>Disbanded voice group '<group>'.");
	public static final ServerMessage GROUPS_DISBAND_FAILED = ServerMessage.chat(
			"groups.disband-failed", "<prefix><red>Could not disband that group: <reason>");
	public static final ServerMessage GROUPS_TYPE_CHANGED = ServerMessage.chat(
			"groups.type-changed", "<prefix><green>Voice group '<group>' is now <type>.");
	public static final ServerMessage GROUPS_TYPE_FAILED = ServerMessage.chat(
			"groups.type-failed", "<prefix><red>Could not change that group: <reason>");
	public static final ServerMessage GROUPS_ADDED = ServerMessage.chat(
			"groups.added", "<prefix><green><player> is now in voice group '<group>'.");
	public static final ServerMessage GROUPS_ADD_FAILED = ServerMessage.chat(
			"groups.add-failed", "<prefix><red>Could not add them: <reason>");
	public static final ServerMessage GROUPS_KICKED = ServerMessage.chat(
			"groups.kicked", "<prefix><green><player> has been removed from their voice group.");
	public static final ServerMessage GROUPS_KICK_FAILED = ServerMessage.chat(
			"groups.kick-failed", "<prefix><red>Could not remove them: <reason>");

	/** Why a group action failed -- one message per {@link VoiceGroups.Result} outcome. */
	private static final Map<VoiceGroups.Result, ServerMessage> GROUP_REASONS =
			new EnumMap<>(VoiceGroups.Result.class);

	// Each result is keyed groups.reason.<name in lower case, dashes for underscores>.
	static {
		// Runs once, at this point in class initialisation. GROUP_REASONS is declared just above,
		// so the map already exists, and the loop gives every Result constant an entry.
		for (VoiceGroups.Result result : VoiceGroups.Result.values()) {
			// The key is built from the constant's name. TOO_MANY_GROUPS becomes
			// groups.reason.too-many-groups, with Locale.ROOT keeping the lower-casing the same on
			// every server locale.
			GROUP_REASONS.put(result,
					ServerMessage.chat("groups.reason." + result.name().toLowerCase(Locale.ROOT).replace('_', '-'),
							groupReasonText(result)));
		}
	}

	/**
	 * Since the static block filled every constant, any non-null result finds its message. A null
	 * result returns null, because EnumMap.get does not throw on a null key.
	 */
	public static ServerMessage groupReason(VoiceGroups.Result result) {
		return GROUP_REASONS.get(result);
	}

	/**
	 * A switch expression over an enum with no default must name every constant. A new Result
	 * constant therefore will not compile until it gets a case here.
	 */
	private static String groupReasonText(VoiceGroups.Result result) {
		return switch (result) {
			// OK gets a message too, because the static block covers every constant and not just
			// the failures.
			case OK -> "no problem";
			case DISABLED -> "voice groups are disabled";
			case NO_PERMISSION -> "they are not allowed to do that";
			// The limits 24 and 64 here, and 8 for invitations further down, are typed into the
			// text. Nothing in this class reads them, so they must be edited here by hand.
			case INVALID_NAME -> "that name is empty, too long (max 24) or contains control characters";
			case INVALID_PASSWORD -> "that password is empty, too long (max 64) or contains control characters";
			case NAME_TAKEN -> "a group with that name already exists";
			case TOO_MANY_GROUPS -> "the server is already at groups.max-groups";
			case NOT_FOUND -> "there is no such group";
			case WRONG_PASSWORD -> "the password did not match";
			case GROUP_FULL -> "the group is already at groups.max-members";
			case ALREADY_IN_GROUP -> "they are already in that group";
			case NOT_IN_GROUP -> "they are not in a group";
			case TYPE_NOT_ALLOWED -> "that group type is not allowed here";
			// These three name the config switch that refused the action, so an admin knows which
			// setting to turn on.
			case PASSWORDS_NOT_ALLOWED -> "groups.allow-passwords is off";
			case PERSISTENT_NOT_ALLOWED -> "groups.allow-persistent is off";
			case INVITES_NOT_ALLOWED -> "groups.allow-invites is off";
			case NOT_INVITED -> "they have no invitation to that group";
			case INVITE_EXPIRED -> "that invitation has expired (groups.invite-expiry-seconds)";
			case ALREADY_INVITED -> "they have already been invited to that group";
			case TOO_MANY_INVITES -> "they are already holding 8 invitations";
		};
	}

	// ------------------------------------------------------------------
	// /<label> broadcast.

	public static final ServerMessage BROADCAST_USAGE = ServerMessage.chat(
			"broadcast.usage", "<prefix><gray>Usage: <white>/ssvc-server broadcast [\\<player> [on|off]]");
	/**
	 * A broadcast-specific wording; the online-player refusal in NO_ONLINE_PLAYER uses a different
	 * key and phrasing.
	 */
	public static final ServerMessage BROADCAST_NO_PLAYER = ServerMessage.chat(
			"broadcast.no-player", "<prefix><red>No player named '<name>' is online.");
	/**
	 * <player> appears twice, once in the refusal and once in the suggested test command, and both
	 * take the same name.
	 */
	public static final ServerMessage BROADCAST_NOT_CONNECTED = ServerMessage.chat(
			"broadcast.not-connected",
			"<prefix><red><player> has no voice connection, so they cannot broadcast.</red>"
					+ " <gray>/ssvc-server test <player> says why.");
	public static final ServerMessage BROADCAST_DISABLED = ServerMessage.chat(
			"broadcast.disabled",
			"<prefix><red>Broadcasting is turned off on this server.</red>"
					+ " <gray>Set broadcast-enabled: true to allow it.");
	/**
	 * The text tells the admin both ways a broadcast ends, and the command form again uses the
	 * fixed /ssvc-server name.
	 */
	public static final ServerMessage BROADCAST_ON = ServerMessage.chat(
			"broadcast.on",
			"<prefix><green><player> is broadcasting: everyone on the server hears them at full volume,"
					+ " wherever they are.</green> <gray>It ends when they leave voice,"
					+ " or with /ssvc-server broadcast <player> off.");
	public static final ServerMessage BROADCAST_OFF = ServerMessage.chat(
			"broadcast.off", "<prefix><green><player> is no longer broadcasting.");
	/**
	 * This and the next line are yellow, not red: asking for the state a player is already in
	 * changes nothing but is not refused as an error.
	 */
	public static final ServerMessage BROADCAST_ALREADY_ON = ServerMessage.chat(
			"broadcast.already-on", "<prefix><yellow><player> is already broadcasting.");
	public static final ServerMessage BROADCAST_ALREADY_OFF = ServerMessage.chat(
			"broadcast.already-off", "<prefix><yellow><player> is not broadcasting.");
	/**
	 * <value> takes the list of broadcasting players, or a value word such as NONE when the list
	 * is empty.
	 */
	public static final ServerMessage BROADCAST_LIST = ServerMessage.chat(
			"broadcast.list", "<prefix><white>Broadcasting: <value>");

	// ------------------------------------------------------------------
	// /<label> mutes.

	public static final ServerMessage MUTES_USAGE = ServerMessage.chat(
			"mutes.usage",
			"<prefix><gray>Usage: <white>/ssvc-server \\<mute \\<player> [duration] [reason...]"
					+ "|unmute \\<player>|mutes|mute-all \\<on|off>>");
	/**
	 * Two no-player lines differ only in the hint. The unmute one adds that /ssvc-server mutes
	 * lists the UUIDs it needs.
	 */
	public static final ServerMessage MUTES_NO_PLAYER = ServerMessage.chat(
			"mutes.no-player",
			"<prefix><red>No player named '<name>'.</red>"
					+ " <gray>Offline players can be muted by their UUID.");
	public static final ServerMessage MUTES_NO_PLAYER_UNMUTE = ServerMessage.chat(
			"mutes.no-player-unmute",
			"<prefix><red>No player named '<name>'.</red>"
					+ " <gray>Offline players can be unmuted by their UUID; /ssvc-server mutes lists them.");
	/**
	 * </green> closes before <why>, and the why pieces carry their own grey. Filled with
	 * MUTES_HOW_FOR (10m) and MUTES_WHY_NONE, it reads "Muted <player> in voice chat for 10m (no
	 * reason given)."
	 */
	public static final ServerMessage MUTES_MUTED = ServerMessage.chat(
			"mutes.muted", "<prefix><green>Muted <player> in voice chat <how></green><why>");
	public static final ServerMessage MUTES_HOW_PERMANENT = ServerMessage.chat(
			"mutes.how.permanent", "permanently");
	public static final ServerMessage MUTES_HOW_FOR = ServerMessage.chat(
			"mutes.how.for", "for <duration>");
	/**
	 * The trailing full stop belongs to this piece, and MUTES_WHY_REASON has none. The sentence's
	 * ending therefore depends on which piece fills <why>.
	 */
	public static final ServerMessage MUTES_WHY_NONE = ServerMessage.chat(
			"mutes.why.none", "<gray> (no reason given).");
	public static final ServerMessage MUTES_WHY_REASON = ServerMessage.chat(
			"mutes.why.reason", "<gray>, reason: <white><reason>");
	/**
	 * The text names the exempt node, so the moderator sees why the mute was refused without
	 * checking permissions.
	 */
	public static final ServerMessage MUTES_EXEMPT = ServerMessage.chat(
			"mutes.exempt", "<prefix><red><player> holds telmeza.mute.exempt and cannot be muted.");
	public static final ServerMessage MUTES_ALREADY = ServerMessage.chat(
			"mutes.already",
			"<prefix><yellow><player> is already muted on exactly those terms; nothing changed.</yellow>"
					+ " <gray>/ssvc-server mutes shows the current list.");
	/**
	 * <max> takes the reason length limit, which comes from whoever fills the slot and not from
	 * this class.
	 */
	public static final ServerMessage MUTES_INVALID_REASON = ServerMessage.chat(
			"mutes.invalid-reason",
			"<prefix><red>That reason is too long (max <max>) or contains control characters.");
	public static final ServerMessage MUTES_FAILED = ServerMessage.chat(
			"mutes.failed", "<prefix><red>Could not mute them.");
	/**
	 * <everyone> is meant to be filled with MUTES_NOT_MUTED_EVERYONE while mute-all is on, and
	 * otherwise left empty.
	 */
	public static final ServerMessage MUTES_NOT_MUTED = ServerMessage.chat(
			"mutes.not-muted", "<prefix><yellow><player> is not muted.</yellow><everyone>");
	public static final ServerMessage MUTES_NOT_MUTED_EVERYONE = ServerMessage.chat(
			"mutes.not-muted.everyone", "<gray> Voice chat is muted for everyone (mute-all off lifts that).");
	public static final ServerMessage MUTES_UNMUTED = ServerMessage.chat(
			"mutes.unmuted", "<prefix><green><player> can talk in voice chat again.");
	public static final ServerMessage MUTES_LIST_HEADER = ServerMessage.chat(
			"mutes.list.header", "<prefix><white>Voice mutes: <count></white><everyone>");
	/**
	 * Opens with a space and "individual", so it reads on from the count in MUTES_LIST_HEADER, as
	 * in "Voice mutes: 3 individual, and everybody else…".
	 */
	public static final ServerMessage MUTES_LIST_EVERYONE = ServerMessage.chat(
			"mutes.list.everyone", "<yellow> individual, and everybody else is muted too (mute-all is on)");
	public static final ServerMessage MUTES_LIST_EMPTY = ServerMessage.chat(
			"mutes.list.empty", "<gray>  (nobody is muted)");
	/**
	 * Three slots follow the name with no separators. The by and reason pieces start with ", ",
	 * while <remaining> takes MUTES_LIST_PERMANENT or MUTES_LIST_LEFT.
	 */
	public static final ServerMessage MUTES_LIST_ENTRY = ServerMessage.chat(
			"mutes.list.entry", "<white>  <player></white><gray> - <remaining><by><reason>");
	public static final ServerMessage MUTES_LIST_PERMANENT = ServerMessage.chat(
			"mutes.list.permanent", "<red>permanent");
	/**
	 * <duration> takes an already formatted length; the word "left" comes from the template.
	 */
	public static final ServerMessage MUTES_LIST_LEFT = ServerMessage.chat(
			"mutes.list.left", "<white><duration></white><gray> left");
	public static final ServerMessage MUTES_LIST_BY = ServerMessage.chat(
			"mutes.list.by", "<gray>, by <white><moderator>");
	public static final ServerMessage MUTES_LIST_REASON = ServerMessage.chat(
			"mutes.list.reason", "<gray>, reason: <white><reason>");
	public static final ServerMessage MUTES_LIST_ID = ServerMessage.chat(
			"mutes.list.id", "<dark_gray>    <id>");
	/**
	 * <state> takes a value word such as ON or OFF, which brings its own colour.
	 */
	public static final ServerMessage MUTE_ALL_STATE = ServerMessage.chat(
			"mutes.everyone.state", "<prefix><gray>Voice chat is currently muted for everyone: <state>");
	/**
	 * The wording spells out the only two words mute-all accepts.
	 */
	public static final ServerMessage MUTE_ALL_SAY = ServerMessage.chat(
			"mutes.everyone.say-on-off", "<prefix><red>Say 'on' or 'off'.");
	public static final ServerMessage MUTE_ALL_UNCHANGED = ServerMessage.chat(
			"mutes.everyone.unchanged", "<prefix><yellow>Voice chat was already muted for everyone: <state>");
	public static final ServerMessage MUTE_ALL_ON = ServerMessage.chat(
			"mutes.everyone.on", "<prefix><green>Voice chat is muted for everyone without telmeza.mute.exempt.");
	public static final ServerMessage MUTE_ALL_OFF = ServerMessage.chat(
			"mutes.everyone.off",
			"<prefix><green>Voice chat is no longer muted for everyone.</green>"
					+ " <gray>Individual mutes still stand.");

	// ------------------------------------------------------------------
	// /<label> addon and /<label> update.

	public static final ServerMessage ADDONS_USAGE = ServerMessage.chat(
			"addons.usage", "<prefix><gray>Usage: <white>/ssvc-server addon \\<id> [arguments...]");
	/**
	 * Addon refusals name the addon through <id>. A missing addon, one without commands, and one
	 * whose command failed each get their own line.
	 */
	public static final ServerMessage ADDONS_NOT_FOUND = ServerMessage.chat(
			"addons.not-found", "<prefix><red>No server addon named '<id>'.");
	public static final ServerMessage ADDONS_NO_COMMANDS = ServerMessage.chat(
			"addons.no-commands", "<prefix><yellow>The '<id>' addon takes no commands.");
	public static final ServerMessage ADDONS_FAILED = ServerMessage.chat(
			"addons.failed", "<prefix><red>The '<id>' addon failed to run that: <gray><error>");
	/**
	 * <dir> takes the addons folder path, shown in white so it stands out from the grey
	 * instruction.
	 */
	public static final ServerMessage ADDONS_NONE = ServerMessage.chat(
			"addons.none", "<gray>No server addons are loaded. Drop their jars in <white><dir></white> and reload.");
	public static final ServerMessage ADDONS_HEADER = ServerMessage.chat(
			"addons.header", "<prefix><gold>Server addons <yellow>(<count>)");
	/**
	 * The same click-to-suggest and hover layout as HELP_ENTRY, but the shown command text is
	 * fixed here with only <id> filled in.
	 */
	public static final ServerMessage ADDONS_ENTRY = ServerMessage.chat(
			"addons.entry",
			"<dark_gray>▪ </dark_gray><click:suggest_command:'<command>'><hover:show_text:'<detail>'><yellow>"
					+ "/ssvc-server addon <id></yellow></hover></click> <dark_gray>-</dark_gray> <white><description>");
	/**
	 * The hover for an addon entry; <version> follows the name in grey.
	 */
	public static final ServerMessage ADDONS_ENTRY_HOVER = ServerMessage.chat(
			"addons.entry.hover", "<gold><name> <gray><version><newline><gray>Click to put it in the chat box.");
	public static final ServerMessage ADDONS_NO_DESCRIPTION = ServerMessage.chat(
			"addons.no-description", "<gray>no description");
	/**
	 * Yellow rather than red: a disabled update check is a setting, not a failure.
	 */
	public static final ServerMessage UPDATES_DISABLED = ServerMessage.chat(
			"updates.disabled",
			"<prefix><yellow>Update checking is disabled</yellow> <gray>(updates.enabled in <file>).");
	public static final ServerMessage UPDATES_DOWNLOADING = ServerMessage.chat(
			"updates.downloading", "<prefix><gray>Downloading the update...");
	public static final ServerMessage UPDATES_CHECKING = ServerMessage.chat(
			"updates.checking", "<prefix><gray>Checking for updates on channel <white><channel></white>...");
	public static final ServerMessage UPDATES_USAGE = ServerMessage.chat(
			"updates.usage", "<prefix><gray>Usage: <white>/ssvc-server update [confirm|list]");
	/**
	 * The whole notice body comes from the caller through <text>, and only the prefix and colour
	 * are fixed here.
	 */
	public static final ServerMessage UPDATES_NOTICE = ServerMessage.chat("updates.notice", "<prefix><yellow><text>");

	// ------------------------------------------------------------------

	private static ServerMessage row(String key, String label) {
		// Two spaces of indent follow <gray> on every row. The label is spliced into the template
		// as raw text, so a label containing a tag would be read as one.
		return ServerMessage.chat(key, "<gray>  " + label + ": <white><value>");
	}

	/**
	 * An action-bar notice the client translates under {@code telmeza.server.<client>}: the English text is the
	 * {@code <lang_or:key:'fallback'>} fallback, and each placeholder is passed as one more argument.
	 */
	private static ServerMessage notice(String key, String client, String english, String... placeholders) {
		// Single quotes in the English are escaped as \' so the quoted fallback argument is not
		// closed early. SPEAK_DENIED becomes <red><lang_or:telmeza.server.speak_denied:'You
		// don\'t have permission to speak in voice chat.'>.
		StringBuilder template = new StringBuilder("<red><lang_or:telmeza.server.").append(client)
				.append(":'").append(english.replace("'", "\\'")).append('\'');
		// Each placeholder is added as a quoted slot, for example :'<reason>', in the order the
		// names were given. That order is the order the client substitutes them.
		for (String placeholder : placeholders) {
			template.append(":'<").append(placeholder).append(">'");
		}
		// The closing > ends the lang_or tag. ServerMessage.define is called with
		// Placement.ACTION_BAR, unlike ServerMessage.chat used everywhere else in this class.
		return ServerMessage.define(key, Placement.ACTION_BAR, template.append('>').toString());
	}

	/**
	 * The client translation key behind a {@link #notice} template. Null for any other message.
	 */
	public static String clientKey(ServerMessage message) {
		// Reads the template of the message passed in. Any message not built by notice has no
		// <lang_or: and gets null.
		String template = message.template();
		int start = template.indexOf("<lang_or:");
		if (start < 0) {
			return null;
		}
		// The search starts just past "<lang_or:" and stops at the next colon, which notice always
		// writes before the fallback. For SPEAK_DENIED this returns telmeza.server.speak_denied,
		// including the telmeza.server. part.
		int from = start + "<lang_or:".length();
		return template.substring(from, template.indexOf(':', from));
	}
}
