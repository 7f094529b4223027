/*
 * Builds immutable message lines, each pairing a ServerMessage with an ordered, unmodifiable map
 * of gap values. Every with call returns a new Line holding a copied map with one more entry, and
 * normalises that entry to a nested Line, Markup, Trusted or a string.
 */
package com.telmeza.text;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** One rendered message: the message it is and what to put in the gaps. */
public record Line(ServerMessage message, Map<String, Object> args) {
    /**
     * Copying into a LinkedHashMap keeps gap order and detaches the Line from the caller's map; a
     * null args map throws here.
     */
    public Line {
        Objects.requireNonNull(message);
        args = Collections.unmodifiableMap(new LinkedHashMap<>(args));
    }

    public static Line of(ServerMessage message) {
        return new Line(message, Map.of());
    }

    /**
     * Fill a gap. A nested line, markup or trusted text is kept as it is; anything else is
     * stored as a plain string, with null becoming the empty string.
     */
    public Line with(String name, Object value) {
        // Putting a name that is already present replaces its value but keeps its first position;
        // for example with("n", 5) stores the string "5".
        Map<String, Object> next = new LinkedHashMap<>(this.args);
        next.put(name, (value instanceof Line || value instanceof Markup
                || value instanceof Trusted) ? value
                : value == null ? "" : String.valueOf(value));
        return new Line(this.message, next);
    }

    /** Fill a gap with MiniMessage formatting that should carry through. */
    public record Markup(String text) {
        public Markup { text = text == null ? "" : text; }
    }

    /** Fill a gap with text that already is formatted. */
    public record Trusted(String text) {
        public Trusted { text = text == null ? "" : text; }
    }

    /** Fill a gap with another line, or with the empty message when it is not included. */
    public Line with(String name, boolean include, Line part) {
        return with(name, include ? part : Line.of(Messages.EMPTY));
    }

    /** A line that shows the given text. */
    public static Line text(String minimessage) {
        return Line.of(Messages.TEXT).with("text", minimessage);
    }

    public static Line bool(boolean on) {
        return Line.of(on ? Messages.ON : Messages.OFF);
    }
}
