/*
 * Changes one value of a YAML text in place, so the owner's comments, order and layout survive a
 * settings edit. Only block-style maps are followed: each part of the dotted key is looked for as
 * a "name:" line one level deeper than its parent, and what is missing is added at the end of the
 * parent section.
 */
package com.telmeza.transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Writes one setting into config text. */
public final class YamlPatch {
    private static final Pattern PLAIN = Pattern.compile("-?[0-9]+(\\.[0-9]+)?|true|false|[A-Za-z0-9_./-]+");

    private YamlPatch() {
    }

    /**
     * The text with dottedKey set to value. A value that YAML would read otherwise than written
     * (spaces, colons, an empty text) is quoted.
     */
    public static String set(String text, String dottedKey, String value) {
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        // A text ending in a newline splits into a last empty element, which stays last.
        boolean trailingNewline = !lines.isEmpty() && lines.get(lines.size() - 1).isEmpty();
        if (trailingNewline) lines.remove(lines.size() - 1);
        String[] parts = dottedKey.split("\\.");
        int start = 0;
        int end = lines.size();
        int indent = 0;
        for (int depth = 0; depth < parts.length; depth++) {
            boolean last = depth == parts.length - 1;
            int found = find(lines, start, end, indent, parts[depth]);
            if (found < 0) {
                int at = end;
                // New lines go after the section's last line that holds content, before trailing
                // blank lines or comments that belong to what follows.
                while (at > start && lines.get(at - 1).isBlank()) at--;
                for (int rest = depth; rest < parts.length; rest++) {
                    boolean leaf = rest == parts.length - 1;
                    lines.add(at++, " ".repeat(indent + 2 * (rest - depth)) + parts[rest] + ":"
                            + (leaf ? " " + scalar(value) : ""));
                }
                return join(lines, trailingNewline);
            }
            if (last) {
                String line = lines.get(found);
                int colon = line.indexOf(':', indent + parts[depth].length());
                String after = line.substring(colon + 1);
                int comment = commentStart(after);
                lines.set(found, line.substring(0, colon + 1) + " " + scalar(value)
                        + (comment < 0 ? "" : "  " + after.substring(comment)));
                return join(lines, trailingNewline);
            }
            start = found + 1;
            end = sectionEnd(lines, start, indent);
            indent = childIndent(lines, start, end, indent + 2);
        }
        return join(lines, trailingNewline);
    }

    private static int find(List<String> lines, int start, int end, int indent, String name) {
        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            if (indentOf(line) != indent) continue;
            String body = line.substring(indent);
            if (body.startsWith(name + ":") || body.startsWith("\"" + name + "\":")
                    || body.startsWith("'" + name + "':")) return i;
        }
        return -1;
    }

    /** The first line after start that is indented no deeper than the parent's own level. */
    private static int sectionEnd(List<String> lines, int start, int parentIndent) {
        for (int i = start; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
            if (indentOf(line) <= parentIndent) return i;
        }
        return lines.size();
    }

    private static int childIndent(List<String> lines, int start, int end, int fallback) {
        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            if (!line.isBlank() && !line.stripLeading().startsWith("#")) return indentOf(line);
        }
        return fallback;
    }

    private static int indentOf(String line) {
        int n = 0;
        while (n < line.length() && line.charAt(n) == ' ') n++;
        return n;
    }

    /** Where a trailing comment starts in the text after a colon, or -1. */
    private static int commentStart(String after) {
        boolean single = false;
        boolean dbl = false;
        for (int i = 0; i < after.length(); i++) {
            char c = after.charAt(i);
            if (c == '\'' && !dbl) single = !single;
            else if (c == '"' && !single) dbl = !dbl;
            else if (c == '#' && !single && !dbl && (i == 0 || after.charAt(i - 1) == ' ')) return i;
        }
        return -1;
    }

    private static String scalar(String value) {
        if (value != null && PLAIN.matcher(value).matches()) return value;
        String text = value == null ? "" : value;
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String join(List<String> lines, boolean trailingNewline) {
        return String.join("\n", lines) + (trailingNewline ? "\n" : "");
    }
}
