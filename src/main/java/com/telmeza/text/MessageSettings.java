/*
 * Turns the owner's messages and placements config sections into lookups that fall back to each
 * ServerMessage's defaults, and writes the commented default file. read flattens each section into
 * dotted keys, matches them with ServerMessage.byKey, and records every unmatched key or bad
 * placement word as a problem string instead of failing. The finished instance is immutable, so
 * template and placement can be called freely once read returns.
 */
package com.telmeza.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owner's changes to the messages the server sends, read from the <code>messages:</code>
 * and <code>placements:</code> parts of the config: a message replaced, or moved to another
 * channel. This holds only what the owner deviated from.
 */
public final class MessageSettings {

    /** Nothing changed: the default text and channels. */
    public static final MessageSettings DEFAULTS =
            new MessageSettings(Map.of(), Map.of(), List.of());

    /** A replaced template, as MiniMessage. */
    private final Map<ServerMessage, String> templates;
    /** A moved channel. */
    private final Map<ServerMessage, Placement> placements;
    /** Things in the file that point at nothing: a misspelled key, a bad channel. */
    private final List<String> problems;

    /**
     * Map.copyOf and List.copyOf give unmodifiable copies and reject null keys, values and
     * elements, so nothing the caller keeps can change this instance.
     */
    private MessageSettings(Map<ServerMessage, String> templates,
            Map<ServerMessage, Placement> placements, List<String> problems) {
        this.templates = Map.copyOf(templates);
        this.placements = Map.copyOf(placements);
        this.problems = List.copyOf(problems);
    }

    /** The MiniMessage to render, with the default behind it. */
    public String template(ServerMessage message) {
        return templates.getOrDefault(message, message.template());
    }

    /** Where it goes, with the default behind it. */
    public Placement placement(ServerMessage message) {
        // An empty message is hidden whatever any placement line says.
        String text = templates.get(message);
        // For example, an empty notice.speak-denied template plus a chat placement for it still
        // yields NONE. The check uses the stored, already converted text.
        if (text != null && text.isEmpty()) {
            return Placement.NONE;
        }
        return placements.getOrDefault(message, message.placement());
    }

    public boolean overridden(ServerMessage message) {
        // Only a replaced template counts; a moved placement alone leaves this false.
        return templates.containsKey(message);
    }

    public List<String> problems() {
        return problems;
    }

    /**
     * Read a <code>messages:</code> block.
     *
     * <p>Deep nesting is flattened into dotted keys, so <code>notice.speak-denied</code> can be
     * written either as <code>messages: notice: speak-denied:</code> or as
     * <code>messages: notice.speak-denied:</code>. An empty value hides the message.
     */
    public static MessageSettings read(Map<?, ?> configSection) {
        // A missing root section gives the shared DEFAULTS instance rather than a new empty one.
        if (configSection == null) {
            return DEFAULTS;
        }
        Map<ServerMessage, String> templates = new HashMap<>();
        Map<ServerMessage, Placement> placements = new HashMap<>();
        List<String> problems = new ArrayList<>();

        // A missing or non-map messages section flattens to an empty map, so it adds neither
        // templates nor problems.
        Map<String, Object> messages = flatten(configSection.get("messages"));
        for (Map.Entry<String, Object> entry : messages.entrySet()) {
            ServerMessage message = ServerMessage.byKey(entry.getKey());
            // EMPTY is rejected here so it cannot be given text, and the loop continues so that
            // one bad key does not stop the rest.
            if (message == null || message == Messages.EMPTY) {
                problems.add("messages." + entry.getKey() + " is not a TelmeZa message");
                continue;
            }
            // A bare “: ” in a config is null. It hides the message, like the empty string.
            String template = entry.getValue() == null ? "" : entry.getValue().toString();
            // Legacy & colour codes are converted to MiniMessage before storing.
            templates.put(message, LegacyColors.toMiniMessage(template));
        }

        Map<String, Object> moved = flatten(configSection.get("placements"));
        for (Map.Entry<String, Object> entry : moved.entrySet()) {
            ServerMessage message = ServerMessage.byKey(entry.getKey());
            if (message == null) {
                problems.add("placements." + entry.getKey() + " is not a TelmeZa message");
                continue;
            }
            // Values are turned into text first, so a null value reaches parse as null and is
            // reported below as 'null'.
            Placement placement = Placement.parse(
                    entry.getValue() == null ? null : entry.getValue().toString());
            if (placement == null) {
                problems.add("placements." + entry.getKey() + " must be chat, action-bar or none,"
                        + " not '" + entry.getValue() + "'");
                continue;
            }
            placements.put(message, placement);
        }

        return new MessageSettings(templates, placements, problems);
    }

    private static Map<String, Object> flatten(Object node) {
        // Anything other than a map, including an absent section, gives no entries.
        if (!(node instanceof Map)) {
            return Map.of();
        }
        Map<String, Object> out = new HashMap<>();
        flatten("", (Map<?, ?>) node, out);
        return out;
    }

    /**
     * Depth-first walk in which each nested map adds its key and a dot to the prefix, so notice:
     * speak-denied: x becomes notice.speak-denied = x. If both the nested and the dotted form are
     * written, whichever the source map iterates last wins.
     */
    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> out) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            String key = prefix.isEmpty() ? entry.getKey().toString() : prefix + "." + entry.getKey();
            // An empty nested map recurses into nothing, so it contributes no key at all.
            if (entry.getValue() instanceof Map) {
                flatten(key, (Map<?, ?>) entry.getValue(), out);
            } else {
                // Scalars and lists are kept as they are, null included; read turns them into text
                // later.
                out.put(key, entry.getValue());
            }
        }
    }

    /**
     * The messages file written when there is none: every message, at its default,
     * commented out, so changing one is deleting a <code>#</code>.
     */
    public static String defaultFile() {
        // Builds a header, then one commented line per message grouped by the first key segment,
        // then a commented placements example.
        StringBuilder out = new StringBuilder();
        out.append("# TelmeZa messages\n")
                .append("#\n")
                .append("# Every message the server sends, with its default. Uncomment a line to change it; delete\n")
                .append("# this file to get a fresh copy with the current defaults. Apply changes with\n")
                .append("# /ssvc-server reload.\n")
                .append("#\n")
                .append("# Formatting: MiniMessage (https://docs.advntr.dev/minimessage/format) or & colour codes\n")
                .append("# (&a green, &l bold, &#ff8800 any colour), or a mix of both. <prefix> is the prefix below;\n")
                .append("# the other <names> in a message are filled in by the server. An empty message ('') hides it.\n")
                .append("#\n")
                .append("# Messages under notice.* are shown to players. By default they are translated into each\n")
                .append("# player's own language by the TelmeZa client; once you change one it is shown exactly as\n")
                .append("# you wrote it, to everyone.\n\n")
                .append("messages:\n");
        // Holds the first key segment of the previous line; starting at null means no blank line
        // goes before the first group.
        String group = null;
        for (ServerMessage message : ServerMessage.all()) {
            if (message == Messages.EMPTY) {
                continue;
            }
            // The group is the text before the first dot, or the whole key if it has none:
            // notice.speak-denied followed by mutes.list.header gives notice, then mutes, so a
            // blank line goes between them.
            String top = message.key().contains(".")
                    ? message.key().substring(0, message.key().indexOf('.')) : message.key();
            if (!top.equals(group)) {
                if (group != null) {
                    out.append('\n');
                }
                group = top;
            }
            // Two spaces follow the #, so deleting only the # leaves the key indented under
            // messages: as valid YAML.
            out.append("#  ").append(message.key()).append(": ")
                    .append(yamlSingleQuoted(message.template())).append('\n');
        }
        out.append("\n# Where a message is shown: chat, action-bar or none. Defaults are chat, except the notice.*\n")
                .append("# messages, which go to the action bar because they repeat while push-to-talk is held.\n")
                .append("placements:\n")
                .append("#  notice.speak-denied: action-bar\n")
                .append("#  mutes.list.header: chat\n");
        return out.toString();
    }

    /** Single-quoted YAML scalar: only the single quote needs escaping, by doubling it. */
    private static String yamlSingleQuoted(String value) {
        // For example it's becomes 'it''s'. Backslashes and other characters need no escaping
        // inside single quotes.
        return "'" + value.replace("'", "''") + "'";
    }

    /** Which keys the owner changed, sorted. */
    public List<String> changedKeys() {
        // Merges keys from both maps and skips placement keys already added from templates, so
        // each key appears once.
        List<String> keys = new ArrayList<>();
        for (ServerMessage message : templates.keySet()) {
            keys.add(message.key());
        }
        for (ServerMessage message : placements.keySet()) {
            if (!keys.contains(message.key())) {
                keys.add(message.key());
            }
        }
        // Natural String order, so mutes.list.header comes before notice.speak-denied.
        Collections.sort(keys);
        return keys;
    }
}
