/*
 * Keeps a rolling record of when the shared listener started and of recent connects and
 * disconnects, and turns that record into a multi-line crash report. started stores the monotonic
 * start instant, and connected and disconnected both go through record, which feeds a list capped
 * at the last twelve events and a separate one-minute count window. report prunes the window and
 * words the failure as a startup failure or a crash, depending on whether started ran. It then
 * adds the connection counts, the event list and the environment line. All shared state is guarded
 * by the instance monitor.
 */
package com.telmeza.transport;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * Remembers the recent lifecycle of the shared voice listener so a crash report can show why it died,
 * not merely where. Thread-safe.
 */
public final class ListenerDiagnostics {

    public static final String SUPPORT_URL = "https://support.example/voice";

    /**
     * Only the newest 12 events are listed in the report; record drops older ones as new ones
     * arrive.
     */
    private static final int KEPT_EVENTS = 12;
    /**
     * 60 seconds in nanoseconds; window entries older than this are pruned before they are
     * counted.
     */
    private static final long WINDOW_NANOS = 60_000_000_000L;
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * nanos is the monotonic instant used for window pruning, while at is wall-clock time used
     * only for the HH:mm:ss column.
     */
    private record Event(long nanos, LocalTime at, boolean connected, UUID player, String detail) {}

    private final Deque<Event> events = new ArrayDeque<>();
    /**
     * Each entry is {nanoTime, 1 for a connect or 0 for a disconnect}, kept apart from events so
     * the one-minute counts are not limited to the last 12 events.
     */
    private final Deque<long[]> window = new ArrayDeque<>();
    /**
     * Zero means started has not been called; everStarted and report both test for it.
     */
    private long startedNanos;

    public synchronized void started(long nanos) {
        this.startedNanos = nanos;
    }

    public void connected(UUID player) {
        record(true, player, null);
    }

    public void disconnected(UUID player, int closeCode, String reason, boolean remote) {
        // Example: closeCode 1006, a blank reason and remote true give "1006, by client";
        // closeCode 1000, reason "bye" and remote false give "1000 bye, by server".
        String detail = closeCode
                + (reason == null || reason.isBlank() ? "" : " " + reason)
                + (remote ? ", by client" : ", by server");
        record(false, player, detail);
    }

    private synchronized void record(boolean connected, UUID player, String detail) {
        long now = System.nanoTime();
        events.addLast(new Event(now, LocalTime.now(), connected, player, detail));
        while (events.size() > KEPT_EVENTS) events.removeFirst();
        window.addLast(new long[]{now, connected ? 1L : 0L});
        // Pruning on every record keeps the window to the last minute even if report is never
        // called.
        prune(now);
    }

    private void prune(long now) {
        while (!window.isEmpty() && now - window.peekFirst()[0] > WINDOW_NANOS) window.removeFirst();
    }

    /**
     * Whether the listener has been up in this server run.
     *
     * @return true once {@link #started} has been called
     */
    public synchronized boolean everStarted() {
        return startedNanos != 0L;
    }

    /**
     * Produces the multi-line crash report.
     *
     * @param cause       the failure that stopped the listener
     * @param bound       the address the listener was bound to
     * @param open        open player connections at the time of the crash
     * @param environment one line describing the environment
     * @param nextStep    the context-specific next step
     * @return the report, without any log prefix
     */
    public synchronized String report(Throwable cause,
                                      InetSocketAddress bound,
                                      int open,
                                      String environment,
                                      String nextStep) {
        long now = System.nanoTime();
        // Pruned again so the counts cover the minute before the report, not the minute before the
        // last event.
        prune(now);
        String address = bound == null ? "unknown address" : bound.getHostString() + ":" + bound.getPort();
        StringBuilder out = new StringBuilder();

        // Each branch says whether the listener never started or had been working and died.
        if (startedNanos == 0L) {
            out.append("TelmeZa voice listener could not start on ").append(address).append(": ")
                    .append(describe(cause)).append('\n');
            out.append("  This is a startup failure: check bind-address and port in the config, and that nothing else is using that port.\n");
        } else {
            out.append("TelmeZa voice listener crashed on ").append(address)
                    .append(" after running ").append(uptime(now - startedNanos)).append(": ")
                    .append(describe(cause)).append('\n');
            out.append("  This is not a config or port problem: the listener had been working. ");
            // String.valueOf turns a null message into "null", so the contains check cannot throw.
            if (cause instanceof IllegalStateException
                    && String.valueOf(cause.getMessage()).contains("flushAndClose")) {
                out.append("It is a race inside the WebSocket library, hit when a client connects and disconnects very quickly.");
            } else {
                out.append("The stack trace below shows where it failed.");
            }
            out.append('\n');
        }
        out.append("  ").append(nextStep).append('\n');

        // Every window entry is 0 or 1, so the disconnect count is the window size minus the
        // connects.
        long connects = window.stream().filter(e -> e[1] == 1L).count();
        out.append("  Connections: ").append(open).append(" open; last 60 s: ")
                .append(connects).append(" connected, ").append(window.size() - connects).append(" disconnected\n");

        if (!events.isEmpty()) {
            out.append("  Recent connection events (newest last):\n");
            for (Event event : List.copyOf(events)) {
                out.append("    ").append(CLOCK.format(event.at()))
                        .append(event.connected() ? "  connected     " : "  disconnected  ")
                        .append(event.player() == null ? "(no player)" : event.player());
                // Only disconnect events carry detail; connected passes null.
                if (event.detail() != null) out.append("  (").append(event.detail()).append(')');
                out.append('\n');
            }
        }

        out.append("  ").append(environment).append('\n');
        out.append("  Report problems with this whole block and the stack trace below on the TelmeZa Discord: ")
                .append(SUPPORT_URL);
        return out.toString();
    }

    private static String describe(Throwable cause) {
        if (cause == null) return "unknown error";
        String message = cause.getMessage();
        // Example: an IOException with message "Address already in use" gives "IOException:
        // Address already in use"; a null message gives just the simple class name.
        return cause.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    static String uptime(long nanos) {
        // Negative input is clamped to zero, giving "0s".
        Duration up = Duration.ofNanos(Math.max(0, nanos));
        long days = up.toDays();
        long hours = up.toHoursPart();
        long minutes = up.toMinutesPart();
        long seconds = up.toSecondsPart();
        // At most three units are shown, and seconds are dropped past an hour: 3,725 s gives "1h
        // 2m", 90 s gives "1m 30s", and 26 h gives "1d 2h 0m".
        if (days > 0) return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }
}
