/*
 * Limits automatic restarts of a crashed listener with a sliding window of monotonic restart
 * times, and supplies the messages shown while restarting and once restarts run out. tryRestart
 * first drops timestamps more than ten minutes old, then grants a restart only while fewer than
 * three remain.
 */
package com.telmeza.transport;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The rule for restarting a shared listener that stopped unexpectedly: at most
 * {@value #MAX_RESTARTS} restarts in {@value #WINDOW_NANOS} ns.
 */
public final class ListenerRestarts {

    public static final int MAX_RESTARTS = 3;
    /**
     * Ten minutes in nanoseconds, matching the "last 10 minutes" wording in exhausted.
     */
    public static final long WINDOW_NANOS = 600_000_000_000L;
    public static final long DELAY_MILLIS = 2000L;

    private final Deque<Long> recent = new ArrayDeque<>();

    /**
     * Reserves one restart if the recent window still has room, pruning older attempts first.
     *
     * @param nowNanos the current monotonic clock reading
     * @return true when a restart may proceed
     */
    public synchronized boolean tryRestart(long nowNanos) {
        while (!recent.isEmpty() && nowNanos - recent.peekFirst() > WINDOW_NANOS) recent.removeFirst();
        // Example: after restarts at 0, 1 and 2 minutes, a request at exactly 10 minutes is
        // refused because pruning needs strictly more than the window, and one a moment later is
        // granted.
        if (recent.size() >= MAX_RESTARTS) return false;
        // A refused call records nothing, so repeated denials do not push the window forward.
        recent.addLast(nowNanos);
        return true;
    }

    /** The message used once the automatic restarts are used up. */
    public static String exhausted() {
        return "It has already been restarted " + MAX_RESTARTS + " times in the last 10 minutes, so voice chat is now switched off until the server restarts or /ssvc-server reload. The Minecraft server itself is not affected.";
    }

    /** The message used while a crashed listener is being restarted. */
    public static String restarting() {
        // Integer division of 2000 by 1000 renders the delay as "2 s".
        return "Restarting the voice listener automatically in " + (DELAY_MILLIS / 1000) + " s; players reconnect on their own. The Minecraft server itself is not affected.";
    }
}
