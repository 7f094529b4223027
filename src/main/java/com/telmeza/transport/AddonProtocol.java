/*
 * Encodes and decodes the two text frames used to exchange addon ids, and reads the same lists
 * from config. Every path ends in clean. As a result, received frames, config lists and unions all
 * carry trimmed, lowercase, grammar-valid, unique ids in first-seen order, at most MAX_ADDONS of
 * them. Reading config is strict and throws on a bad id, while parsing a frame skips bad ids
 * silently.
 */
package com.telmeza.transport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text frames for addon negotiation: {@link #PREFIX} carries the ids of loaded addons,
 * {@link #REQUIRED_PREFIX} carries the ids the sender requires. Ids are space-separated.
 */
public final class AddonProtocol {

    /** Start of the text frame carrying loaded addon ids, space-separated. */
    public static final String PREFIX = "SSVC_ADDONS_V1 ";

    /** Start of the text frame carrying required addon ids, space-separated. */
    public static final String REQUIRED_PREFIX = "SSVC_ADDONS_REQUIRED_V1 ";

    /** The config section holding the declared addon lists. */
    public static final String SECTION = "addons";

    /** Addon id grammar: lowercase letters, digits, {@code _} and {@code -}. */
    public static final String ID_PATTERN = "[a-z0-9][a-z0-9_-]{0,63}";

    private static final Pattern ID = Pattern.compile(ID_PATTERN);

    /** Upper bound on one frame's ids; extra ids are dropped. */
    public static final int MAX_ADDONS = 64;

    private AddonProtocol() {}

    /** The text frame payload for the given loaded addon ids. */
    public static String encode(List<String> addonIds) {
        // Ids are joined as given, without cleaning. An empty list yields just the prefix with its
        // trailing space.
        return PREFIX + String.join(" ", addonIds);
    }

    /** Parse a {@link #PREFIX} frame, or {@code null} when the message is of any other kind. */
    public static List<String> parse(String message) {
        if (message == null || !message.startsWith(PREFIX)) {
            return null;
        }
        // Splitting on single spaces turns repeated spaces into empty tokens, which clean
        // discards. A frame that is only the prefix parses to an empty list, not null.
        return clean(List.of(message.substring(PREFIX.length()).split(" ")));
    }

    /** The text frame payload for the given required addon ids. */
    public static String encodeRequired(List<String> addonIds) {
        return REQUIRED_PREFIX + String.join(" ", addonIds);
    }

    /** Parse a {@link #REQUIRED_PREFIX} frame, or {@code null} when the message is anything else. */
    public static List<String> parseRequired(String message) {
        if (message == null || !message.startsWith(REQUIRED_PREFIX)) {
            return null;
        }
        return clean(List.of(message.substring(REQUIRED_PREFIX.length()).split(" ")));
    }

    /** The required ids followed by the used ids, cleaned. Either list may be {@code null}. */
    public static List<String> union(List<String> uses, List<String> required) {
        // Required ids go first so that, when the cap of 64 is reached, they are kept ahead of
        // used ones. Example: uses [b, a] and required [a] give [a, b].
        List<String> all = new ArrayList<>(required == null ? List.of() : required);
        if (uses != null) {
            all.addAll(uses);
        }
        return clean(all);
    }

    /**
     * The ids that may travel: trimmed, lowercased, grammar-checked, de-duplicated in the given
     * order and capped at {@link #MAX_ADDONS}. Invalid ids are skipped.
     */
    public static List<String> clean(List<String> addonIds) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String token : addonIds) {
            if (token == null) {
                continue;
            }
            String id = token.trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty() || !ID.matcher(id).matches()) {
                continue;
            }
            out.add(id);
            // Stops once 64 distinct ids are kept; later tokens, valid or not, are ignored.
            if (out.size() >= MAX_ADDONS) {
                break;
            }
        }
        // The result is an unmodifiable list.
        return List.copyOf(new ArrayList<>(out));
    }

    /**
     * The declared id list under {@code addons.uses}, cleaned. An absent list reads as empty; an
     * invalid id is a config error.
     */
    public static List<String> read(ConfigView config) {
        return readList(config, "uses");
    }

    /** The declared id list under {@code addons.required}, read like {@link #read}. */
    public static List<String> readRequired(ConfigView config) {
        return readList(config, "required");
    }

    private static List<String> readList(ConfigView config, String key) {
        String path = SECTION + "." + key;
        List<Object> raw = config.list(path);
        if (raw.isEmpty()) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        for (Object entry : raw) {
            // A null entry becomes an empty string, which fails the grammar and is reported as an
            // error showing 'null'.
            String id = entry == null ? "" : entry.toString().trim().toLowerCase(Locale.ROOT);
            if (!ID.matcher(id).matches()) {
                throw new IllegalArgumentException(path + " contains '" + entry
                        + "', which is not an addon id ([a-z0-9][a-z0-9_-]{0,63})");
            }
            ids.add(id);
        }
        // The limit applies to raw entries before de-duplication, so 65 entries throw even if some
        // repeat.
        if (ids.size() > MAX_ADDONS) {
            throw new IllegalArgumentException(path + " lists more than " + MAX_ADDONS + " addons");
        }
        return clean(ids);
    }
}
