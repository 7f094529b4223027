/*
 * Maps each voice range to its wire name and back.
 */
package com.telmeza.transport;

/**
 * One of the three voice ranges, by its wire name.
 */
public enum VoiceRange {
    WHISPER("whisper"),
    NORMAL("normal"),
    SHOUT("shout");

    private final String id;

    VoiceRange(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Parses a wire name; {@code null} for anything else. */
    public static VoiceRange parse(String id) {
        if (id == null) return null;
        for (var range : values()) {
            // Case is ignored and the input trimmed, so " Shout " parses as SHOUT; unknown names
            // give null.
            if (range.id.equalsIgnoreCase(id.trim())) return range;
        }
        return null;
    }
}
