/*
 * What an addon drives cinema screens through. Ids are matched trimmed and in any case.
 */
package com.telmeza.api.addon;

import java.util.List;

/** The screens and their playback. */
public interface ScreenDirector {
    /** Replaces every definition; a screen whose source is unchanged keeps its playback. */
    void configure(List<ServerScreen> definitions);

    /** Adds or replaces one screen. */
    void define(ServerScreen screen);

    boolean remove(String id);

    List<String> ids();

    boolean has(String id);

    int size();

    List<ScreenState> states();

    /** The screen's state, or null when there is no such screen. */
    ScreenState state(String id);

    /** Plays source (or the current one when blank) from at seconds; false without a source. */
    boolean play(String id, String source, double at);

    boolean pause(String id);

    boolean resume(String id);

    boolean seek(String id, double seconds);

    boolean stop(String id);

    /** Drops the screen's source and stops it. */
    boolean clear(String id);
}
