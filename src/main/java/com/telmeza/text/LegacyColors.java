/*
 * Turns the & colour and format codes owners know from older plugins into MiniMessage tags, so a
 * messages.yml line may use either, or a mix of both. MiniMessage already in the text is left as
 * it is.
 */
package com.telmeza.text;

import java.util.Locale;

/** & codes to MiniMessage. */
public final class LegacyColors {
    private static final String COLOURS = "0123456789abcdef";
    private static final String[] COLOUR_TAGS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };
    private static final String FORMATS = "klmno";
    private static final String[] FORMAT_TAGS = {"obfuscated", "bold", "strikethrough", "underlined", "italic"};

    private LegacyColors() {
    }

    /**
     * &0-&f become colour tags, &k-&o format tags, &r a reset and &#rrggbb a hex colour; any other
     * & stays as it is.
     */
    public static String toMiniMessage(String text) {
        if (text == null || text.indexOf('&') < 0) return text;
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '&' || i + 1 >= text.length()) {
                out.append(c);
                continue;
            }
            char code = Character.toLowerCase(text.charAt(i + 1));
            if (code == '#' && i + 8 <= text.length() && text.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                out.append("<#").append(text.substring(i + 2, i + 8).toLowerCase(Locale.ROOT)).append('>');
                i += 7;
            } else if (COLOURS.indexOf(code) >= 0) {
                out.append('<').append(COLOUR_TAGS[COLOURS.indexOf(code)]).append('>');
                i++;
            } else if (FORMATS.indexOf(code) >= 0) {
                out.append('<').append(FORMAT_TAGS[FORMATS.indexOf(code)]).append('>');
                i++;
            } else if (code == 'r') {
                out.append("<reset>");
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
