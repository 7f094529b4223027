/*
 * What is known of whether a player runs the voice client mod.
 */
package com.telmeza.api;

/** Whether a player's client announced itself. */
public enum VoiceClientState {
    /** The client announced itself. */
    PRESENT,
    /** The grace after joining ran out with no announcement. */
    ABSENT,
    /** Not known yet: still within the grace, or not tracked. */
    UNKNOWN
}
