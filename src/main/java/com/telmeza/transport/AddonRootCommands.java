/*
 * Maps addon ids to root command names. read validates addons.root-commands into an immutable
 * record. nameFor resolves one id through an explicit mapping or the id itself, and plan applies
 * nameFor to many ids, settling name collisions by order.
 */
package com.telmeza.transport;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Root command names for addon command trees, read from {@code addons.root-commands}. By default an
 * addon's tree is named after its id; a configured name replaces it, and an empty name means no
 * root command.
 */
public record AddonRootCommands(boolean enabled, Map<String, String> names) {

    public static final String SECTION = "addons.root-commands";

    /** A valid root command name. */
    public static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,32}");

    /** No root commands at all. */
    public static final AddonRootCommands DISABLED = new AddonRootCommands(false, Map.of());

    public AddonRootCommands {
        // Map.copyOf makes the map immutable and rejects null keys or values, so an empty string
        // is the only way to mean "no command".
        names = Map.copyOf(names);
    }

    /** The root command name for this id, or {@code null} for none. */
    public String nameFor(String id) {
        if (!enabled || id == null) {
            return null;
        }
        String mapped = names.get(id);
        if (mapped == null) {
            // Without a mapping, the id is its own name only if it fits the 1 to 32 character
            // command grammar. A longer addon id gets no root command.
            return NAME.matcher(id).matches() ? id : null;
        }
        return mapped.isEmpty() ? null : mapped;
    }

    /** Name -> id for every id that gets a root command; the first id wins a shared name. */
    public Map<String, String> plan(Collection<String> ids) {
        Map<String, String> plan = new LinkedHashMap<>();
        for (String id : ids) {
            String name = nameFor(id);
            if (name != null) {
                // putIfAbsent keeps the first id for a name. For example, ids [a, b] both mapped
                // to "tools" give {tools=a}.
                plan.putIfAbsent(name, id);
            }
        }
        return plan;
    }

    /**
     * Read {@code addons.root-commands}. An absent section reads as disabled. Names are lowercased;
     * {@code false} or an empty value means no root command.
     */
    public static AddonRootCommands read(ConfigView config) {
        String enabledKey = SECTION + ".enabled";
        if (config.contains(enabledKey) && !config.isBoolean(enabledKey)) {
            throw new IllegalArgumentException(enabledKey + " must be true or false");
        }
        Map<String, String> names = new LinkedHashMap<>();
        String namesKey = SECTION + ".names";
        for (String id : config.keys(namesKey)) {
            Object value = config.get(namesKey + "." + id);
            // Boolean false, null and blank values all become the empty name, meaning none.
            String name = value != null && !Boolean.FALSE.equals(value)
                    ? value.toString().trim().toLowerCase(Locale.ROOT) : "";
            if (!name.isEmpty() && !NAME.matcher(name).matches()) {
                throw new IllegalArgumentException(namesKey + "." + id + " must be a command name ("
                        + NAME.pattern() + ") or '' for none, not '" + value + "'");
            }
            // Keys are lowercased here, while nameFor looks ids up exactly as given.
            names.put(id.toLowerCase(Locale.ROOT), name);
        }
        // An absent enabled key defaults to false, so configured names alone leave root commands
        // off.
        return new AddonRootCommands(config.getBoolean(enabledKey, false), names);
    }
}
