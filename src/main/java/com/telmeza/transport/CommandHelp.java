/*
 * Builds paged help output for the command from a fixed table of entries, turning each into
 * message lines through Line and Messages. pageArgument turns the raw argument into a number, page
 * clamps it and slices the table, and arrow builds the links that rerun the help command for the
 * page before or after.
 */
package com.telmeza.transport;

import com.telmeza.text.Line;
import com.telmeza.text.Messages;
import com.telmeza.text.ServerMessage;

import java.util.ArrayList;
import java.util.List;

/** Pager for the help command: builds the lines of one help page. */
public final class CommandHelp
{
    private CommandHelp()
    {
    }

    /**
     * Rows per page; with 13 entries this gives pages of 6, 6 and 1.
     */
    public static final int PAGE_SIZE = 6;

    /** One row of help: the usage, the text to suggest on click, a description, and an optional `detail`
     * that replaces the default usage hover. */
    private record Entry(String usage, String suggest, ServerMessage description, Line detail)
    {
    }

    /**
     * Table order is page order. The detail lines from VoiceGroupAdmin.usage and
     * ServerAddons.usage are built once, when this class initializes. The suggest text ends in a
     * space wherever an argument follows.
     */
    private static final List<Entry> ENTRIES = List.of(
        new Entry("help [page]", "help ", Messages.HELP_HELP, null),
        new Entry("status", "status", Messages.HELP_STATUS, null),
        new Entry("reload", "reload", Messages.HELP_RELOAD, null),
        new Entry("settings [set <name> <value>]", "settings", Messages.HELP_SETTINGS, null),
        new Entry("test <player>", "test ", Messages.HELP_TEST, null),
        new Entry("groups ...", "groups ", Messages.HELP_GROUPS, VoiceGroupAdmin.usage()),
        new Entry("mute <player> [duration] [reason]", "mute ", Messages.HELP_MUTE, null),
        new Entry("unmute <player>", "unmute ", Messages.HELP_UNMUTE, null),
        new Entry("mutes", "mutes", Messages.HELP_MUTES, null),
        new Entry("mute-all <on|off>", "mute-all ", Messages.HELP_MUTE_ALL, null),
        new Entry("broadcast [<player> [on|off]]", "broadcast ", Messages.HELP_BROADCAST, null),
        new Entry("addon <id> ...", "addon ", Messages.HELP_ADDON, ServerAddons.usage()),
        new Entry("update [confirm|list]", "update", Messages.HELP_UPDATE, null));

    public static int pages()
    {
        // Ceiling division: (13 + 6 - 1) / 6 = 3. The table is never empty, so the result is at
        // least 1 and the clamp in page always has a valid range.
        return (ENTRIES.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /** One help page: a title, the version, a spacer, the page header, up to {@link #PAGE_SIZE} rows, and
     * previous/next navigation that goes inert at the ends. The page number is clamped to the valid range. */
    public static List<Line> page(String label, String version, int page)
    {
        int pages = pages();
        // A request outside the range lands on the nearest page: 0 or -2 show page 1, and 9 shows
        // page 3.
        int current = Math.clamp(page, 1, pages);
        List<Line> out = new ArrayList<>();
        out.add(Line.of(Messages.HELP_TITLE));
        out.add(Line.of(Messages.HELP_VERSION).with("version", version));
        out.add(Line.of(Messages.HELP_SPACER));
        out.add(Line.of(Messages.HELP_HEADER).with("page", current).with("pages", pages));
        // For page 3, from is 12 and the slice ends at min(18, 13) = 13, giving one row.
        int from = (current - 1) * PAGE_SIZE;
        for (Entry entry : ENTRIES.subList(from, Math.min(from + PAGE_SIZE, ENTRIES.size())))
        {
            // The usage shows the label the command was run under, so an alias displays its own
            // name; the click runs the suggest text instead.
            String usage = "/" + label + " " + entry.usage();
            // An entry's own detail line replaces the default hover built from the usage.
            out.add(Line.of(Messages.HELP_ENTRY)
                .with("command", new Line.Trusted("/" + label + " " + entry.suggest()))
                .with("usage", usage)
                .with("detail", entry.detail() != null ? entry.detail()
                    : Line.of(Messages.HELP_ENTRY_HOVER).with("usage", usage))
                .with("description", Line.of(entry.description())));
        }
        // Previous is inert on page 1 and next is inert on the last page; with a single page both
        // are.
        out.add(Line.of(Messages.HELP_NAVIGATION)
            .with("previous", arrow(label, current - 1, current > 1, Messages.HELP_PREVIOUS, Messages.HELP_PREVIOUS_NONE))
            .with("next", arrow(label, current + 1, current < pages, Messages.HELP_NEXT, Messages.HELP_NEXT_NONE)));
        return out;
    }

    private static Line arrow(String label, int page, boolean exists, ServerMessage link, ServerMessage none)
    {
        // The inert form carries no command, so a click does nothing.
        if (!exists)
        {
            return Line.of(none);
        }
        return Line.of(link)
            .with("command", new Line.Trusted("/" + label + " help " + page))
            .with("page", page);
    }

    /** Parses the `[page]` argument, defaulting to the first page for anything that isn't a number. */
    public static int pageArgument(String[] args, int index)
    {
        // A missing argument means page 1; any number is returned as typed, even 0 or 99, and page
        // clamps it.
        if (args.length <= index)
        {
            return 1;
        }
        try
        {
            // Trimming accepts surrounding spaces, so " 2 " reads as 2; text such as "two" falls
            // back to page 1.
            return Integer.parseInt(args[index].trim());
        }
        catch (NumberFormatException notANumber)
        {
            return 1;
        }
    }
}
