/*
 * Turns the settings subcommand's arguments into a request, checks each value against a fixed menu
 * of config keys, and turns an accepted change into patched config text plus a list of what
 * actually changes. request yields Show, Change or Invalid. A Change goes to Edit.of together with
 * the current config text and a ConfigView of effective values: values equal to the effective ones
 * are skipped, the rest are patched in through YamlPatch, and the fade is checked against the
 * hearing range. The caller then passes Edit.text to write and sends Edit.replies. Listing,
 * completion and parsing all read the same SETTINGS list, and no state is kept between calls.
 */
package com.telmeza.transport;

import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server's voice tuning knobs, reached through the {@code settings} subcommand.
 *
 * <p>Values are written into the config text with {@link YamlPatch}. The round trip is
 * {@code request} -> {@link Edit} -> {@link #write}.
 *
 * <p>The command label is passed in by the caller, so listings and hints print the alias
 * the command was typed under.
 */
public final class ServerSettingsEditor {

    /** Subcommand word, wherever it is mounted. */
    public static final String COMMAND = "settings";

    /** Largest distance a ranged setting accepts, in blocks. */
    static final double MAX_DISTANCE = 4096;

    /** Whether a setting is an on/off switch or a number of blocks. */
    public enum Kind { TOGGLE, RANGE }

    /** A tunable: one config key, with a short name, a valid range and a fallback. */
    public record Setting(String id, String key, Kind kind, double min, double max,
            double fallback) {
        /**
         * A toggle keeps its fallback as 1 or 0 in the shared double field, and toggle() turns it
         * back into a boolean by comparing it with 0; min and max are never consulted for toggles.
         */
        static Setting toggle(final String id, final String key, final boolean fallback) {
            return new Setting(id, key, Kind.TOGGLE, 0, 1, fallback ? 1 : 0);
        }

        /**
         * Every ranged setting shares MAX_DISTANCE as its upper bound, so only the lower bound
         * varies, for example 0 for the hearing range and 1 for the whisper and shout ranges.
         */
        static Setting range(final String id, final String key, final double min,
                final double fallback) {
            return new Setting(id, key, Kind.RANGE, min, MAX_DISTANCE, fallback);
        }
    }

    /** Hearing range and fade start. When the fade key is not set explicitly, its value is
        derived from the range - see {@link #number}. */
    static final Setting RANGE = Setting.range("range", "hearing-range", 0, 48);
    /**
     * This fallback of 0 is not what an unset fade reads as, because number() derives the fade
     * from the range first; with the default range of 48 an unset fade reads as 48 * 0.7.
     */
    static final Setting FADE = Setting.range("fade", "fade-start-distance", 0, 0);

    /** The fixed menu, in listing order. */
    public static final List<Setting> SETTINGS = List.of(
        RANGE, FADE,
        Setting.toggle("spectators", "spectator-interaction", false),
        Setting.toggle("visible-only", "visible-players-only", false),
        Setting.toggle("soundboard", "soundboard-enabled", true),
        Setting.toggle("broadcast", "broadcast-enabled", true),
        Setting.toggle("groups", "groups.enabled", false),
        Setting.toggle("whisper", "voice-ranges.whisper.enabled", false),
        Setting.range("whisper-range", "voice-ranges.whisper.hearing-range", 1, 8),
        Setting.toggle("shout", "voice-ranges.shout.enabled", false),
        Setting.range("shout-range", "voice-ranges.shout.hearing-range", 1, 96),
        Setting.toggle("require-client", "require-client.enabled", false),
        Setting.toggle("root-commands", "addons.root-commands.enabled", false));

    /**
     * Only static members, so it is never instantiated.
     */
    private ServerSettingsEditor() {}

    /** By short name or config key, case-insensitively; {@code require_client} is accepted
        beside its dashed name. */
    public static Setting find(final String name) {
        // A null name matches nothing and is reported like an unknown name.
        if (name == null) return null;
        final var wanted = name.toLowerCase(Locale.ROOT);
        for (final var setting : SETTINGS) {
            // Underscores become dashes only for the id comparison, so "Require_Client" finds
            // require-client, while a config key must match as typed apart from case, for example
            // "Groups.Enabled".
            if (setting.id().equals(wanted.replace('_', '-')) || setting.key().equals(wanted))
                return setting;
        }
        // Callers treat null as unknown: put replies with the list of known ids, and complete
        // offers nothing.
        return null;
    }

    /** Effective value straight from the config. */
    public static boolean toggle(final Setting setting, final ConfigView config) {
        // Any nonzero fallback counts as true when the key is absent.
        return config.getBoolean(setting.key(), setting.fallback() != 0);
    }

    /** Effective value. When the fade key is not set explicitly, the fade starts at 0.7 of
        the hearing range. */
    public static double number(final Setting setting, final ConfigView config) {
        // FADE is compared by identity, which holds because find and SETTINGS hand out the same
        // instances. An explicit fade, even 0, is returned as it is, while an unset one follows
        // the range, e.g. range 20 gives 14.0.
        if (setting == FADE && !config.containsExplicit(FADE.key()))
            return number(RANGE, config) * 0.7;
        return config.getDouble(setting.key(), setting.fallback());
    }

    /** The effective value as text. */
    static String display(final Setting setting, final ConfigView config) {
        // Yields true/false or formatted numbers; Edit.of uses it for the "from" side of each
        // change.
        return setting.kind() == Kind.TOGGLE
                ? Boolean.toString(toggle(setting, config))
                : format(number(setting, config));
    }

    /** An integral value is written with a trailing ".0"; anything else as
        {@link Double#toString}. */
    static String format(final double value) {
        // The rint comparison picks out integral values, so 48 gives "48.0" and 33.6 goes through
        // Double.toString as "33.6". The 1e9 bound keeps huge integral values on Double.toString,
        // e.g. 2e9 gives "2.0E9". NaN never equals itself, so it also takes the second path.
        if (value == Math.rint(value) && Math.abs(value) < 1e9) return ((long) value) + ".0";
        return Double.toString(value);
    }

    /** All of them, one row each, clickable to prefill the row's {@code set} command. */
    public static List<Line> list(final ConfigView config, final String label,
            final String file) {
        final var out = new ArrayList<Line>();
        // A header naming the file, then one row per setting in menu order, then a hint with the
        // label.
        out.add(Line.of(Messages.SETTINGS_HEADER).with("file", file));
        for (final var setting : SETTINGS) {
            // The prefilled command ends in a space so only the value remains to be typed. Toggles
            // show the ON/OFF message lines here rather than the true/false text that display()
            // gives.
            out.add(Line.of(Messages.SETTINGS_ROW)
                    .with("command", new Line.Trusted("/" + label + " settings set " + setting.id() + " "))
                    .with("name", setting.id())
                    .with("key", setting.key())
                    .with("value", setting.kind() == Kind.TOGGLE
                            ? Line.of(toggle(setting, config) ? Messages.ON : Messages.OFF)
                            : format(number(setting, config))));
        }
        out.add(Line.of(Messages.SETTINGS_HINT).with("label", label));
        return out;
    }

    /** Tab completion: {@code set}, then the setting names, then the setting's own values. */
    public static List<String> complete(final List<String> words, final ConfigView config) {
        // With no word or only the first one, "set" is the sole suggestion; no prefix filtering is
        // done here.
        if (words.size() <= 1) return List.of("set");
        // Only the set form has completions.
        if (!words.get(0).equalsIgnoreCase("set")) return List.of();
        if (words.size() == 2) {
            final var ids = new ArrayList<String>();
            // The second word offers every id in menu order.
            for (final var setting : SETTINGS) ids.add(setting.id());
            return ids;
        }
        final var setting = find(words.get(1));
        // The third word offers on/off for a toggle and the current effective value for a range,
        // e.g. "48.0"; an unknown name gets nothing.
        if (words.size() == 3 && setting != null) {
            return setting.kind() == Kind.TOGGLE
                    ? List.of("on", "off")
                    : List.of(format(number(setting, config)));
        }
        // From the fourth word on, nothing is offered.
        return List.of();
    }

    /** Write a config body: temp + rename, ATOMIC_MOVE preferred and plain replace as the
        fallback where the filesystem does not support it. */
    public static void write(final Path file, final String text) throws IOException {
        // The temporary file sits beside the target, so the rename stays on the same filesystem. A
        // leftover ".saving" file from an earlier failed write is overwritten.
        final var temporary = file.resolveSibling(file.getFileName() + ".saving");
        // If this write throws, no move is attempted and the target keeps its old content.
        Files.writeString(temporary, text, StandardCharsets.UTF_8);
        try {
            // With ATOMIC_MOVE, a reader sees either the old body or the new one, never a
            // half-written file.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException fallback) {
            // The plain replace gives no such all-or-nothing guarantee.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** What one invocation asks for. {@link Change} carries canonical values - numbers as
        {@link #format} writes them, booleans as true/false. */
    public sealed interface Request {
        /** No arguments; the caller shows the listing. */
        record Show() implements Request {}

        /** Canonical body per setting. */
        record Change(Map<Setting, String> values) implements Request {}

        /** One reply line and nothing else. */
        record Invalid(Line reply) implements Request {}
    }

    /**
     * Only "set <name> <value>" with exactly three arguments can give a Change, and its map then
     * holds one entry. Every other shape, including set with the wrong argument count or an
     * unknown first word, gets the usage reply.
     */
    public static Request request(final List<String> args, final String label) {
        if (args.isEmpty()) return new Request.Show();
        switch (args.get(0).toLowerCase(Locale.ROOT)) {
            // The word is lowercased first, so "SET" also matches. With a wrong argument count
            // this case falls through to the usage reply.
            case "set" -> {
                if (args.size() == 3) {
                    final var values = new LinkedHashMap<Setting, String>();
                    final var problem = put(values, args.get(1), args.get(2));
                    return problem == null
                            ? new Request.Change(values)
                            : new Request.Invalid(problem);
                }
            }
            default -> {}
        }
        return new Request.Invalid(usage(label));
    }

    private static Line usage(final String label) {
        return Line.of(Messages.SETTINGS_USAGE).with("label", label);
    }

    /**
     * Returns null after putting the canonical value into the map, or a reply line describing the
     * problem, leaving the map untouched.
     */
    private static Line put(final Map<Setting, String> values, final String name,
            final String raw) {
        final var setting = find(name);
        if (setting == null) {
            final var ids = new ArrayList<String>();
            for (final var known : SETTINGS) ids.add(known.id());
            return Line.of(Messages.SETTINGS_UNKNOWN).with("name", name).with("names", String.join(", ", ids));
        }

        // The value is stripped and lowercased before parsing, but the error messages quote raw as
        // it was typed.
        final var value = raw.strip().toLowerCase(Locale.ROOT);
        if (setting.kind() == Kind.TOGGLE) {
            // Each state accepts three words, stored canonically as "true" or "false".
            final var parsed = switch (value) {
                case "true", "on", "yes" -> Boolean.TRUE;
                case "false", "off", "no" -> Boolean.FALSE;
                default -> null;
            };
            if (parsed == null) return invalid(setting.id() + " is on or off, not '" + raw + "'");
            values.put(setting, parsed.toString());
            return null;
        }

        final double number;
        try {
            // Forms such as "1e2" parse and are stored canonically, here as "100.0".
            number = Double.parseDouble(value);
        } catch (final NumberFormatException notANumber) {
            return invalid(setting.id() + " is a number of blocks, not '" + raw + "'");
        }
        // Both bounds are inclusive; whisper-range 0.5 gets "must be from 1.0 to 4096.0".
        if (!Double.isFinite(number) || number < setting.min() || number > setting.max())
            return invalid(setting.id() + " must be from " + format(setting.min())
                    + " to " + format(setting.max()));
        values.put(setting, format(number));
        return null;
    }

    private static Line invalid(final String error) {
        return Line.of(Messages.SETTINGS_INVALID).with("error", error);
    }

    /** One value that changes; {@code from} is the effective value before the edit. */
    public record Changed(Setting setting, String from, String to) {}

    /** The whole edit: the patched config text and the values that actually change. */
    public record Edit(String text, List<Changed> changes) {
        public static Edit of(final String text, final ConfigView config,
                final Request.Change request) {
            return of(text, config, request.values());
        }

        /**
         * Settings are handled in map order, and each patch is applied to the text left by the
         * previous one. config is never updated during the walk, so "from" always shows the value
         * before the edit. If every value is unchanged, the text comes back as given with no
         * changes.
         */
        static Edit of(String text, final ConfigView config,
                final Map<Setting, String> values) {
            final var changes = new ArrayList<Changed>();
            for (final var entry : values.entrySet()) {
                final var setting = entry.getKey();
                final var to = entry.getValue();
                // For example, setting range to "48.0" while the effective range is 48 adds no
                // change and leaves the text alone.
                if (unchanged(setting, config, to)) continue;
                changes.add(new Changed(setting, display(setting, config), to));
                text = YamlPatch.set(text, setting.key(), to);
            }
            // Runs after the text is patched. If it throws IllegalArgumentException, no Edit is
            // returned, so nothing can be written.
            checkFade(config, changes);
            return new Edit(text, List.copyOf(changes));
        }

        /** One reply line per change, in the order of the changes. */
        public List<Line> replies() {
            final var out = new ArrayList<Line>();
            for (final var change : changes)
                out.add(Line.of(Messages.SETTINGS_CHANGED).with("name", change.setting().id())
                        .with("value", change.to())
                        .with("from", change.from()));
            return out;
        }
    }

    /** Whether the new value equals the effective one, so writing it would change nothing. */
    private static boolean unchanged(final Setting setting, final ConfigView config,
            final String to) {
        // Compares against the effective value, so writing a value equal to a derived fade counts
        // as unchanged and leaves the fade key unset.
        return setting.kind() == Kind.TOGGLE
                ? Boolean.parseBoolean(to) == toggle(setting, config)
                : Double.parseDouble(to) == number(setting, config);
    }

    /** Rejects a fade at or past a positive hearing range. Only checked when the fade is
        being written or is already set explicitly; a derived fade follows the range. */
    private static void checkFade(final ConfigView config, final List<Changed> changes) {
        // Only values that really change are in the list; a skipped one is read from config below.
        String range = null, fade = null;
        for (final var change : changes) {
            if (change.setting() == RANGE) range = change.to();
            if (change.setting() == FADE) fade = change.to();
        }
        // Neither the range nor the fade changes, so there is nothing to check.
        if (range == null && fade == null) return;
        // Only the range changes and the fade is derived, so the fade moves with the range.
        if (fade == null && !config.containsExplicit(FADE.key())) return;
        final double newRange = range == null ? number(RANGE, config) : Double.parseDouble(range);
        final double newFade = fade == null ? number(FADE, config) : Double.parseDouble(fade);
        // A hearing range of 0 skips the check. For example, range 20 with fade 20 throws, while
        // fade 19.5 passes.
        if (newRange > 0 && newFade >= newRange)
            throw new IllegalArgumentException("fade must be less than the hearing range ("
                    + format(newFade) + " is not less than " + format(newRange) + ")");
    }
}
