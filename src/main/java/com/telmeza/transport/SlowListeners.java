/*
 * Decides which listeners a socket is losing frames for, from lifetime delivered and lost counters
 * that the caller samples periodically. Each listener keeps a mark of the last sample it was
 * judged against; a new sample is compared only once a full window has passed, and then becomes
 * the new mark. sample updates marks, warning times and the losing map under the object lock,
 * returning only warnings due under the per-listener throttle, while losing() gives other threads
 * a lock-free snapshot.
 */
package com.telmeza.transport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the listeners a socket is losing packets for.
 *
 * <p>Judged from the difference between two samples of lifetime delivered/lost counters,
 * taken at least one window apart, so old losses do not count against a listener now.
 * A listener counts as losing when both the lost count and the lost share in the window
 * reach their thresholds.
 */
final class SlowListeners {

    /** Shortest span between the two samples that are compared. */
    static final long WINDOW_NANOS = 10_000_000_000L;

    /** Fewest lost frames in a window that count as losing. */
    static final long MIN_LOST = 25;

    /** Smallest lost share of a window, in percent, that counts as losing. */
    static final int MIN_PERCENT = 5;

    /** Shortest span between two warnings for the same listener. */
    static final long WARN_EVERY_NANOS = 300_000_000_000L;

    /** Counters seen, and when. */
    private record Mark(long delivered, long lost, long at) {}

    /**
     * percent is the lost share of the window, rounded to a whole percent; lost is the frame
     * count.
     */
    record Losing(int percent, long lost) {}

    /** Guarded by this object's lock. */
    private final Map<UUID, Mark> marks = new HashMap<>();
    /**
     * When each listener was last warned about, on the same clock as now; guarded by the lock.
     */
    private final Map<UUID, Long> warnedAt = new HashMap<>();

    /** Current losing state; concurrent so {@link #losing()} can read it without the lock. */
    private final Map<UUID, Losing> losing = new ConcurrentHashMap<>();

    /**
     * Fold in one sample of {@code deliveries} (delivered, lost, for each listener).
     * Returns the listeners that are losing and were not warned about within
     * {@link #WARN_EVERY_NANOS}, each with its share and count.
     */
    synchronized Map<UUID, Losing> sample(final Map<UUID, long[]> deliveries, final long now) {
        // Forget listeners that are no longer present.
        marks.keySet().retainAll(deliveries.keySet());
        // Listeners missing from this sample lose their mark, losing state and warning time, so a
        // return starts fresh.
        losing.keySet().retainAll(deliveries.keySet());
        warnedAt.keySet().retainAll(deliveries.keySet());

        final var warn = new HashMap<UUID, Losing>();
        for (final var entry : deliveries.entrySet()) {
            final var id = entry.getKey();
            final long delivered = entry.getValue()[0];
            final long lost = entry.getValue()[1];
            final var previous = marks.get(id);
            // A counter lower than the mark means a reset, so the mark restarts here instead of
            // giving a negative difference.
            if (previous == null || delivered < previous.delivered || lost < previous.lost) {
                // New here, or the counters went backwards: start over from this sample.
                marks.put(id, new Mark(delivered, lost, now));
                continue;
            }
            // The old mark is kept, so the span keeps growing; with a sample every 4 seconds, the
            // comparison happens at 12 seconds.
            if (now - previous.at < WINDOW_NANOS) continue;
            marks.put(id, new Mark(delivered, lost, now));

            final long lostInWindow = lost - previous.lost;
            final long sum = lostInWindow + (delivered - previous.delivered);
            // With 30 lost and 570 delivered the share is 30 * 100 / 600 = 5; a window with no
            // traffic counts as 0.
            final int percent = sum == 0 ? 0 : (int) Math.round(lostInWindow * 100.0 / sum);

            // Both thresholds must be met: 30 lost at 5% counts, while 24 lost at 50% does not,
            // and falling short clears the losing state.
            if (lostInWindow < MIN_LOST || percent < MIN_PERCENT) {
                losing.remove(id);
                continue;
            }
            final var current = new Losing(percent, lostInWindow);
            losing.put(id, current);

            final var warned = warnedAt.get(id);
            // Losing state is refreshed every window, but a warning for the same listener is
            // returned at most once per WARN_EVERY_NANOS.
            if (warned == null || now - warned >= WARN_EVERY_NANOS) {
                warnedAt.put(id, now);
                warn.put(id, current);
            }
        }
        return warn;
    }

    /** A snapshot of the listeners currently losing. */
    Map<UUID, Losing> losing() {
        // Returns an immutable copy, so callers never see later samples change it.
        return Map.copyOf(losing);
    }
}
