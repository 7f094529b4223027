/*
 * Where one screen's playback stands at the moment it was read.
 */
package com.telmeza.api.addon;

/**
 * @param screen          the screen's definition
 * @param source          what it plays now, or null when cleared
 * @param playing         whether it is playing
 * @param positionSeconds the position in its source; -1 for a live source
 */
public record ScreenState(ServerScreen screen, String source, boolean playing, double positionSeconds) {
}
