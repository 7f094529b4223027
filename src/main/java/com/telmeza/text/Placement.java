/*
 * Names the three places a message can go and maps between them and the words a config uses: parse
 * reads a word and id writes one.
 */
package com.telmeza.text;

import java.util.Locale;

/** Where a server-sent message goes. */
public enum Placement {
    /** A chat line. */
    CHAT,
    /** The action bar, above the hotbar. */
    ACTION_BAR,
    /** Nowhere: the message is not shown. */
    NONE;

    /**
     * Parse the word a config uses. Null for anything that is not one of them, so the caller
     * can name the problem rather than drop the line without a word.
     */
    public static Placement parse(String value) {
        if (value == null) {
            return null;
        }
        // Trims, lower-cases with Locale.ROOT and turns underscores into hyphens, so ' Action_Bar
        // ' reaches the action-bar case.
        switch (value.trim().toLowerCase(Locale.ROOT).replace('_', '-')) {
            case "chat" -> {
                return CHAT;
            }
            case "action-bar", "actionbar" -> {
                return ACTION_BAR;
            }
            case "none", "hidden", "off" -> {
                return NONE;
            }
            default -> {
                return null;
            }
        }
    }

    /** The word this is named by in a config. */
    public String id() {
        // ACTION_BAR gives action-bar, a word that parse accepts, so id and parse round-trip.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
