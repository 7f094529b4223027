/*
 * Converts lists of screen records to and from a line-based text message, and derives a
 * change-detection key from them. encode writes the version line, then one S row per screen
 * followed by that screen's K rows. parse checks the version line, builds screens from S rows and
 * collects K rows by screen id in a side map. Once every row is read it attaches each speaker list
 * to the matching screen, so a K row may sit before or after its S row. The record constructors
 * repair every field, so parsed screens and hand-built screens keep the same ranges.
 */
package com.telmeza.transport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The wire format for screens: a versioned line list, one screen per `S` row and one speaker per `K` row.
 *
 * One screen on the wire:
 * {@code S <id> <world64> <x> <y> <z> <facing> <w> <h> <playing> <positionSeconds> <source64|-> <pxW> <pxH>}
 *
 * pxW/pxH are sizing hints. Parsers also accept the 12-column row without them.
 *
 * A negative positionSeconds means LIVE. The id is lowercase alnum plus _ and -, starting alnum; the world
 * and the source are base64, and a null source means "no playback" (the screen exists but shows nothing). */
public final class CinemaProtocol
{
    private CinemaProtocol()
    {
    }

    /**
     * The version line, newline included: parse demands that a message start with exactly this
     * text, and encode always opens with it.
     */
    public static final String PREFIX = "SSVC_SCREENS_V1\n";

    /**
     * Marks a missing source column; the standard base64 alphabet has no '-', so this value can
     * never be mistaken for an encoded string.
     */
    public static final String NONE = "-";

    /** A sanity ceiling on the message itself: parse rejects before splitting anything past this. */
    public static final int MAX_MESSAGE_LENGTH = 256 * 1024;

    /** Screens per message. Encode and parse both enforce it. */
    public static final int MAX_SCREENS = 64;

    /** Speakers per screen: the Screen constructor truncates, parse drops the extra rows. */
    public static final int MAX_SPEAKERS_PER_SCREEN = 16;

    /** Texture budget: each set axis clamps to 16..this. */
    public static final int MAX_PIXELS = 1920;

    /** The shape every screen id must match. */
    public static final String ID_PATTERN = "[a-z0-9][a-z0-9_-]{0,63}";

    /** The six axis-aligned facings, each with its unit direction. */
    public enum Facing
    {
        /**
         * Each constant carries the unit vector it points along: one component is ±1 and the other
         * two are zero.
         */
        NORTH(0.0, 0.0, -1.0), SOUTH(0.0, 0.0, 1.0),
        WEST(-1.0, 0.0, 0.0), EAST(1.0, 0.0, 0.0),
        UP(0.0, 1.0, 0.0), DOWN(0.0, -1.0, 0.0);

        public final double x;
        public final double y;
        public final double z;

        Facing(double x, double y, double z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Lowercase name used on the wire, so EAST gives "east"; Locale.ROOT keeps the lowering
         * independent of the default locale.
         */
        public String id()
        {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Inverse of id, trimming and ignoring case, so " Up " gives UP. Unknown or null text
         * gives null, which the Speaker and Screen constructors turn into NORTH, so a bad facing
         * column never rejects a row.
         */
        public static Facing parse(String id)
        {
            if (id == null)
            {
                return null;
            }
            for (Facing facing : values())
            {
                if (facing.id().equalsIgnoreCase(id.trim()))
                {
                    return facing;
                }
            }
            return null;
        }
    }

    /** One speaker of a screen: a position, a facing and a range in blocks. */
    public record Speaker(double x, double y, double z, Facing facing, double rangeBlocks)
    {
        /**
         * Repairs values instead of throwing, so a Speaker always has a facing and a positive,
         * finite range; a range of 0, -3 or NaN becomes 48 blocks.
         */
        public Speaker
        {
            if (facing == null)
            {
                facing = Facing.NORTH;
            }
            if (!Double.isFinite(rangeBlocks) || rangeBlocks <= 0)
            {
                rangeBlocks = 48.0;
            }
        }
    }

    /** One installed screen, with its render resolution and speakers; the 12-column row still parses (zeros,
     * no speakers). */
    public record Screen(String id, String world, double x, double y, double z, Facing facing,
        double widthBlocks, double heightBlocks, String source, boolean playing, double positionSeconds,
        int pixelWidth, int pixelHeight, List<Speaker> speakers)
    {
        /** A screen without resolution and speakers. */
        public Screen(String id, String world, double x, double y, double z, Facing facing, double widthBlocks,
            double heightBlocks, String source, boolean playing, double positionSeconds)
        {
            // Delegates with 0 by 0 pixels, meaning unset, and no speakers.
            this(id, world, x, y, z, facing, widthBlocks, heightBlocks, source, playing, positionSeconds,
                0, 0, List.of());
        }

        /**
         * Only the id and the world can reject a screen, with IllegalArgumentException, which
         * parse catches to skip the row. Every other field is repaired: a missing facing becomes
         * NORTH, a non-positive or non-finite size becomes 1, a blank source becomes null, and a
         * non-finite position becomes -1, which means live.
         */
        public Screen
        {
            if (id == null || !id.matches(ID_PATTERN))
            {
                throw new IllegalArgumentException("A screen id must be " + ID_PATTERN + ", got: " + id);
            }
            if (world == null || world.isBlank())
            {
                throw new IllegalArgumentException("Screen " + id + " has no world");
            }
            if (facing == null)
            {
                facing = Facing.NORTH;
            }
            if (!Double.isFinite(widthBlocks) || widthBlocks <= 0)
            {
                widthBlocks = 1;
            }
            if (!Double.isFinite(heightBlocks) || heightBlocks <= 0)
            {
                heightBlocks = 1;
            }
            if (source != null && source.isBlank())
            {
                source = null;
            }
            if (!Double.isFinite(positionSeconds))
            {
                positionSeconds = -1;
            }
            // Zero or less means unset and stays 0; anything else clamps to 16..MAX_PIXELS.
            pixelWidth = pixelWidth <= 0 ? 0 : Math.clamp(pixelWidth, 16, MAX_PIXELS);
            // For example 8 becomes 16, 4000 becomes 1920, 1280 stays 1280, and -5 or 0 become 0.
            pixelHeight = pixelHeight <= 0 ? 0 : Math.clamp(pixelHeight, 16, MAX_PIXELS);
            // Keeps the first 16 speakers and stores an unmodifiable copy, so later changes to the
            // caller's list do not reach the record; null becomes an empty list.
            speakers = speakers == null
                ? List.of()
                : List.copyOf(speakers.size() > MAX_SPEAKERS_PER_SCREEN
                    ? speakers.subList(0, MAX_SPEAKERS_PER_SCREEN) : speakers);
        }

        /**
         * Any negative position counts as live, not only -1.
         */
        public boolean live()
        {
            return positionSeconds < 0;
        }

        /** The position after the given elapsed time. Only a playing, non-live screen advances. */
        public double positionAt(double elapsedSeconds)
        {
            // Live and paused screens report their stored position unchanged. Otherwise a negative
            // elapsed time counts as zero: a playing screen at 10 s gives 12.5 after 2.5 s, and 10
            // after -4 s.
            if (live() || !playing)
            {
                return positionSeconds;
            }
            return positionSeconds + Math.max(0.0, elapsedSeconds);
        }
    }

    /** Encodes up to {@link #MAX_SCREENS} screens, in the given order. */
    public static String encode(List<Screen> screens)
    {
        // Starting with the version line lets the result pass parse's prefix check.
        StringBuilder out = new StringBuilder(PREFIX);
        int written = 0;
        for (Screen screen : screens)
        {
            // The post-increment compares the count taken before this screen. With 65 screens the
            // 65th sees 64 and ends the loop, so its S row and its speakers are never written.
            if (written++ >= MAX_SCREENS)
            {
                break;
            }
            // Writes the 14-column row. The id, the facing and the numbers hold no spaces, and the
            // world and the source go out as base64, so splitting on single spaces recovers the
            // columns. Numbers pass through fixed, so any precision beyond three decimals is lost.
            out.append("S ").append(screen.id()).append(' ')
                .append(Base64.getEncoder().encodeToString(screen.world().getBytes(StandardCharsets.UTF_8)))
                .append(' ').append(fixed(screen.x())).append(' ').append(fixed(screen.y())).append(' ')
                .append(fixed(screen.z())).append(' ').append(screen.facing().id()).append(' ')
                .append(fixed(screen.widthBlocks())).append(' ').append(fixed(screen.heightBlocks())).append(' ')
                .append(screen.playing() ? '1' : '0').append(' ').append(fixed(screen.positionSeconds())).append(' ')
                .append(screen.source() == null ? NONE
                    : Base64.getEncoder().encodeToString(screen.source().getBytes(StandardCharsets.UTF_8)))
                .append(' ').append(screen.pixelWidth()).append(' ').append(screen.pixelHeight()).append('\n');
            // Each K row repeats the screen id, which parse uses to reattach the speakers; there
            // are at most 16 because the constructor truncated the list.
            for (Speaker speaker : screen.speakers())
            {
                out.append("K ").append(screen.id()).append(' ').append(fixed(speaker.x())).append(' ')
                    .append(fixed(speaker.y())).append(' ').append(fixed(speaker.z())).append(' ')
                    .append(speaker.facing().id()).append(' ').append(fixed(speaker.rangeBlocks())).append('\n');
            }
        }
        return out.toString();
    }

    /** A change-detection key of screens without their position seconds, but with the live flag and the
     * speakers. */
    public static String signature(List<Screen> screens)
    {
        // This key is not a wire message: it has no prefix, it separates fields with NUL, and it
        // holds the source as plain text rather than base64.
        StringBuilder out = new StringBuilder();
        int written = 0;
        for (Screen screen : screens)
        {
            // Same 64-screen cutoff as encode, so screens that would not be sent do not change the
            // key.
            if (written++ >= MAX_SCREENS)
            {
                break;
            }
            // positionSeconds is left out, so advancing playback keeps the key, but the live flag
            // is in, so a switch between live and a timed position changes it. Two lists that
            // differ only in a non-live position give equal keys. Speakers enter through the
            // list's toString form of their records.
            out.append(screen.id()).append('\0').append(screen.world()).append('\0')
                .append(fixed(screen.x())).append(',').append(fixed(screen.y())).append(',')
                .append(fixed(screen.z())).append('\0').append(screen.facing().id()).append('\0')
                .append(fixed(screen.widthBlocks())).append(',').append(fixed(screen.heightBlocks()))
                .append('\0').append(screen.playing() ? '1' : '0').append('\0')
                .append(screen.live() ? '1' : '0').append('\0').append(screen.source() == null ? NONE : screen.source())
                .append('\0').append(screen.pixelWidth()).append('x').append(screen.pixelHeight()).append('\0')
                .append(screen.speakers()).append('\n');
        }
        return out.toString();
    }

    /** The whole snapshot, or null if the message is missing, too long or not this version. Screens past the
     * 64th are ignored; malformed rows are skipped. */
    public static List<Screen> parse(String message)
    {
        // Length is counted in chars, up to 262,144, before any splitting. A message without the
        // exact version line, including one from another version, yields null rather than an empty
        // list.
        if (message == null || message.length() > MAX_MESSAGE_LENGTH || !message.startsWith(PREFIX))
        {
            return null;
        }
        List<Screen> screens = new ArrayList<>();
        // K rows are gathered by screen id, because a speaker may arrive before its screen; each
        // list keeps its speakers in row order.
        Map<String, List<Speaker>> speakers = new LinkedHashMap<>();
        // split drops trailing empty strings, so a final newline adds no row; the version line
        // starts with neither S nor K and is passed over.
        for (String row : message.split("\n"))
        {
            if (row.startsWith("K "))
            {
                speaker(row, speakers);
            }
            else if (row.startsWith("S ") && screens.size() < MAX_SCREENS)
            {
                // S rows past the 64th screen are skipped, while K rows are still read to the
                // end, so the 64th screen keeps the speakers whose rows follow it.
                String[] column = row.split(" ");
                // Only the 12-column form without pixel hints and the 14-column form are accepted;
                // 13 columns, or any other count, skips the row.
                if (column.length != 12 && column.length != 14)
                {
                    continue;
                }
                try
                {
                    // A bad number throws NumberFormatException, a subclass of
                    // IllegalArgumentException, and a bad id or world throws from the constructor,
                    // so the one catch below covers both. A world that is not valid base64 decodes
                    // to null and rejects the row, while a source that fails to decode only
                    // becomes no playback. Speakers start empty and are attached after the loop.
                    screens.add(new Screen(column[1], text(column[2]), Double.parseDouble(column[3]),
                        Double.parseDouble(column[4]), Double.parseDouble(column[5]), Facing.parse(column[6]),
                        Double.parseDouble(column[7]), Double.parseDouble(column[8]), text(column[11]),
                        "1".equals(column[9]), Double.parseDouble(column[10]),
                        column.length == 14 ? Integer.parseInt(column[12]) : 0,
                        column.length == 14 ? Integer.parseInt(column[13]) : 0, List.of()));
                }
                catch (IllegalArgumentException skip)
                {
                    // A malformed row is skipped; the rest still parse.
                }
            }
        }
        // With no K rows the screens are returned as built, without a second pass.
        if (speakers.isEmpty())
        {
            return screens;
        }
        List<Screen> withSpeakers = new ArrayList<>(screens.size());
        for (Screen screen : screens)
        {
            // The list can be empty, because speaker creates it before parsing the row; an empty
            // list keeps the original screen. K rows whose id matches no screen are dropped, and
            // two screens that share an id both receive the same speakers.
            List<Speaker> mine = speakers.get(screen.id());
            withSpeakers.add(mine == null || mine.isEmpty() ? screen
                : new Screen(screen.id(), screen.world(), screen.x(), screen.y(), screen.z(), screen.facing(),
                    screen.widthBlocks(), screen.heightBlocks(), screen.source(), screen.playing(),
                    screen.positionSeconds(), screen.pixelWidth(), screen.pixelHeight(), mine));
        }
        return withSpeakers;
    }

    /**
     * Parses one 7-column K row: marker, screen id, x, y, z, facing, range. Rows beyond the 16th
     * for an id are ignored, matching the constructor's cap.
     */
    private static void speaker(String row, Map<String, List<Speaker>> into)
    {
        String[] column = row.split(" ");
        if (column.length != 7)
        {
            return;
        }
        try
        {
            // The list is created before the numbers are parsed, so a malformed first row still
            // leaves an empty entry, which parse tolerates.
            List<Speaker> mine = into.computeIfAbsent(column[1], id -> new ArrayList<>());
            if (mine.size() >= MAX_SPEAKERS_PER_SCREEN)
            {
                return;
            }
            mine.add(new Speaker(Double.parseDouble(column[2]), Double.parseDouble(column[3]),
                Double.parseDouble(column[4]), Facing.parse(column[5]), Double.parseDouble(column[6])));
        }
        catch (IllegalArgumentException skip)
        {
            // A malformed speaker row is skipped, never the whole set.
        }
    }

    /**
     * Decodes a base64 column to UTF-8 text; "-", null, malformed base64 and text that decodes to
     * blank all give null.
     */
    private static String text(String column)
    {
        if (column == null || NONE.equals(column))
        {
            return null;
        }
        try
        {
            String decoded = new String(Base64.getDecoder().decode(column), StandardCharsets.UTF_8);
            return decoded.isBlank() ? null : decoded;
        }
        catch (IllegalArgumentException malformed)
        {
            return null;
        }
    }

    /**
     * Three decimals under Locale.ROOT keep '.' as the separator, which Double.parseDouble reads
     * back: 1.23456 becomes "1.235" and -1 becomes "-1.000".
     */
    private static String fixed(double value)
    {
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
