/*
 * Keeps a process-wide registry of message kinds, each with a config key, a default placement and
 * a default template. define adds to the registry and refuses duplicate keys. all and byKey call
 * Messages.load() before reading it, and all returns a snapshot in definition order, which
 * MessageSettings.defaultFile uses for its grouping.
 */
package com.telmeza.text;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One kind of message the server sends: what it is called in the config, where it goes, and
 * what it says by default.
 */
public final class ServerMessage {

    /** In the order the messages are defined, which is the order of the file written to disk. */
    private static final Map<String, ServerMessage> ALL = Collections.synchronizedMap(new LinkedHashMap<>());

    private final String key;
    private final Placement placement;
    private final String template;

    private ServerMessage(String key, Placement placement, String template) {
        this.key = key;
        this.placement = placement;
        this.template = template;
    }

    static ServerMessage define(String key, Placement placement, String template) {
        // Key, placement and template must all be non-null, so every registered message has
        // defaults to fall back on.
        Objects.requireNonNull(key);
        ServerMessage message = new ServerMessage(key, Objects.requireNonNull(placement),
                Objects.requireNonNull(template));
        // putIfAbsent on the synchronized map checks and inserts in one step, so two definers of
        // the same key cannot both succeed.
        if (ALL.putIfAbsent(key, message) != null) {
            throw new IllegalStateException("Duplicate message key " + key);
        }
        return message;
    }

    /** Defines a message shown as a chat line. */
    static ServerMessage chat(String key, String template) {
        return define(key, Placement.CHAT, template);
    }

    /** The key the message has in the config. */
    public String key() {
        return this.key;
    }

    public Placement placement() {
        return this.placement;
    }

    /** What it says, as a template with <code>&lt;name&gt;</code> gaps. */
    public String template() {
        return this.template;
    }

    /** Every message, in definition order. */
    public static Collection<ServerMessage> all() {
        Messages.load();
        // Iterating a synchronized map needs its lock; copying under it gives callers an immutable
        // snapshot.
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    public static ServerMessage byKey(String key) {
        Messages.load();
        // Returns null for an unknown key, which read turns into a problem entry.
        return ALL.get(key);
    }

    @Override
    public String toString() {
        return this.key;
    }
}
