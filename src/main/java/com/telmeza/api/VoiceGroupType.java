/*
 * How a voice group meets the players outside it. VoiceGroups.audibility reads the two flags when
 * only one side of a speaker and listener pair is grouped.
 */
package com.telmeza.api;

import java.util.Locale;

/** The kinds of voice group: who outside the group hears it, and whom it hears. */
public enum VoiceGroupType {
    /** Members hear only each other and nobody outside hears them. */
    ISOLATED(false, false),
    /** Members hear ungrouped players near them, but those players do not hear the members. */
    NORMAL(true, false),
    /** Members hear and are heard by ungrouped players near them. */
    OPEN(true, true);

    private final boolean hearsOutsiders;
    private final boolean heardByOutsiders;

    VoiceGroupType(boolean hearsOutsiders, boolean heardByOutsiders) {
        this.hearsOutsiders = hearsOutsiders;
        this.heardByOutsiders = heardByOutsiders;
    }

    /** The lower-case word used in config, commands and on the wire, so OPEN gives "open". */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether members hear ungrouped speakers near them. */
    public boolean hearsOutsiders() {
        return hearsOutsiders;
    }

    /** Whether ungrouped listeners near a member hear that member. */
    public boolean heardByOutsiders() {
        return heardByOutsiders;
    }

    /** The type named by text, trimmed and in any case; null for null or an unknown word. */
    public static VoiceGroupType parse(String text) {
        if (text == null) return null;
        String word = text.trim();
        for (VoiceGroupType type : values()) {
            if (type.name().equalsIgnoreCase(word)) return type;
        }
        return null;
    }
}
