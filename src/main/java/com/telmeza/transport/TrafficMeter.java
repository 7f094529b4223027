/*
 * Turns the listener's running byte counts into rates over the last ten seconds. sample is called
 * once a second from the relay's timer; perSecond is read by status at any time.
 */
package com.telmeza.transport;

import java.util.ArrayDeque;
import java.util.Locale;

/** Bytes per second in and out of the voice listener. */
public final class TrafficMeter {
    private static final long WINDOW_NANOS = 10_000_000_000L;

    private record Sample(long at, long in, long out) {
    }

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();

    /** Records the running totals at nowNanos and forgets samples older than the window. */
    public synchronized void sample(long nowNanos, long bytesIn, long bytesOut) {
        samples.addLast(new Sample(nowNanos, bytesIn, bytesOut));
        // The oldest kept sample is the last one at least a window old, so the rate covers the
        // whole window once that much time has passed.
        while (samples.size() > 2) {
            var iterator = samples.iterator();
            iterator.next();
            if (nowNanos - iterator.next().at() >= WINDOW_NANOS) samples.removeFirst();
            else break;
        }
    }

    /** {in, out} in bytes per second between the oldest and newest samples; zeros before two samples. */
    public synchronized long[] perSecond() {
        if (samples.size() < 2) return new long[] {0, 0};
        Sample first = samples.peekFirst();
        Sample last = samples.peekLast();
        double seconds = (last.at() - first.at()) / 1_000_000_000.0;
        if (seconds <= 0) return new long[] {0, 0};
        return new long[] {
            Math.round(Math.max(0, last.in() - first.in()) / seconds),
            Math.round(Math.max(0, last.out() - first.out()) / seconds)
        };
    }

    /** An amount of bytes for people: 512 B, 1.5 KiB, 3.2 MiB. */
    public static String bytes(long amount) {
        if (amount < 1024) return amount + " B";
        String[] units = {"KiB", "MiB", "GiB", "TiB"};
        double value = amount;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
