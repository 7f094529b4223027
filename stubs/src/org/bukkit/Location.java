/*
 * STAND-IN for Paper's API, which cannot be had here: only what the TelmeZa plugin calls, under the
 * real package names, served by the stand-in server in standin.paper.
 */
package org.bukkit;

/** A point in a world. */
public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
