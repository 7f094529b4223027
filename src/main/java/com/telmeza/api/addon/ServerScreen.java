/*
 * A cinema screen as an addon defines it; VoiceCinema keeps its playback and sends it to clients.
 */
package com.telmeza.api.addon;

import java.util.List;
import java.util.Locale;

/**
 * One screen.
 *
 * @param id              its id, kept in the lower-case form screens are looked up by
 * @param world           the world it stands in
 * @param x               its centre
 * @param y               its centre
 * @param z               its centre
 * @param facing          the way its picture faces
 * @param widthBlocks     its size in blocks
 * @param heightBlocks    its size in blocks
 * @param source          what it plays at first, or null
 * @param playing         whether it starts playing
 * @param live            a live source, which has no position
 * @param loop            whether a source with a duration starts over at its end
 * @param durationSeconds the source's length, or 0 when not known
 * @param pixelWidth      the render resolution, 0 for unset
 * @param pixelHeight     the render resolution, 0 for unset
 * @param speakers        where its sound comes from
 */
public record ServerScreen(String id, String world, double x, double y, double z, Facing facing,
                           double widthBlocks, double heightBlocks, String source, boolean playing,
                           boolean live, boolean loop, double durationSeconds, int pixelWidth,
                           int pixelHeight, List<Speaker> speakers) {
    /** The six axis-aligned facings. */
    public enum Facing {
        NORTH, SOUTH, WEST, EAST, UP, DOWN
    }

    /** One speaker of a screen: a position, a facing and a range in blocks. */
    public record Speaker(double x, double y, double z, Facing facing, double rangeBlocks) {
        public Speaker {
            if (facing == null) facing = Facing.NORTH;
        }
    }

    public ServerScreen {
        id = id == null ? null : id.trim().toLowerCase(Locale.ROOT);
        if (facing == null) facing = Facing.NORTH;
        speakers = speakers == null ? List.of() : List.copyOf(speakers);
    }
}
