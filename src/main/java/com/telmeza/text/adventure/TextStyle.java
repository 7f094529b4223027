/*
 * Colors one line of plain text for chat while keeping its characters. style counts the leading
 * spaces, keeps them unstyled, and picks a layout from the line's shape. Each colored segment then
 * passes through linked, which splits out http and https URLs as clickable components. The order
 * of checks matters: a usage line wins over a header, and a header needs zero indent.
 */
package com.telmeza.text.adventure;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Adds colors to plain text lines without changing their words: lines starting with
 * {@code "Usage:"} are styled as usage, unindented lines ending in {@code :} become headers,
 * {@code "name - description"} lines keep their structure, and URLs become underlined, clickable
 * links with a hover text.
 */
final class TextStyle {

    private static final Pattern LINK = Pattern.compile("https?://\\S+");

    private TextStyle() {}

    static Component style(String line) {
        if (line == null || line.isEmpty()) {
            return Component.empty();
        }
        int indent = 0;
        // Only spaces count as indent; a tab ends the run and stays part of the body.
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        String body = line.substring(indent);
        TextComponent.Builder out = Component.text().content(line.substring(0, indent));
        if (body.startsWith("Usage:")) {
            out.append(Component.text("Usage:", NamedTextColor.GRAY));
            out.append(linked(body.substring("Usage:".length()), NamedTextColor.YELLOW));
        } else if (indent == 0 && body.endsWith(":")) {
            // Example: "Commands:" at indent 0 is gold, while "  Commands:" falls through to the
            // later cases.
            out.append(linked(body, NamedTextColor.GOLD));
        } else if (indent <= 2 && body.contains(" - ")) {
            // name yellow, separator dark gray, description white
            int dash = body.indexOf(" - ");
            out.append(linked(body.substring(0, dash), NamedTextColor.YELLOW));
            out.append(Component.text(" -", NamedTextColor.DARK_GRAY));
            // The substring starts one character before the description so its leading space
            // survives. For "add - Adds a thing" the pieces are "add", " -" and " Adds a thing",
            // which rebuild the original text.
            out.append(linked(body.substring(dash + " - ".length() - 1), NamedTextColor.WHITE));
        } else {
            // Lines indented more than two spaces read as continuation text and are gray.
            out.append(linked(body, indent > 2 ? NamedTextColor.GRAY : NamedTextColor.WHITE));
        }
        return out.build();
    }

    private static Component linked(String text, NamedTextColor colour) {
        Matcher link = LINK.matcher(text);
        if (!link.find()) {
            return Component.text(text, colour);
        }
        TextComponent.Builder out = Component.text();
        int from = 0;
        // A do/while loop is used because the check above already found the first match. Text
        // before, between and after links keeps the given colour.
        do {
            if (link.start() > from) {
                out.append(Component.text(text.substring(from, link.start()), colour));
            }
            String url = link.group();
            out.append(Component.text(url, NamedTextColor.AQUA)
                    .decorate(TextDecoration.UNDERLINED)
                    .clickEvent(ClickEvent.openUrl(url))
                    .hoverEvent(HoverEvent.showText(Component.text("Open " + shortened(url), NamedTextColor.GRAY))));
            from = link.end();
        } while (link.find());
        if (from < text.length()) {
            out.append(Component.text(text.substring(from), colour));
        }
        return out.build();
    }

    private static String shortened(String url) {
        // A URL over 60 characters keeps its first 57 plus "...", so the hover shows at most 60
        // characters of URL.
        return url.length() <= 60 ? url : url.substring(0, 57) + "...";
    }
}
