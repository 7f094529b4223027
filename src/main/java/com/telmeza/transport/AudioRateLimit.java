/*
 * Decides for each incoming audio packet whether to accept it. A packet is rejected if its size is
 * outside 1 to 1275 bytes or if less than one credit remains. accept is synchronized, so its state
 * stays consistent across threads.
 */
package com.telmeza.transport;

/**
 * Token bucket limiting incoming audio packets. Credit refills at {@code packetsPerSecond} per
 * second of elapsed time (nanoseconds) and is capped at one second's worth.
 */
public final class AudioRateLimit {

    /** Largest accepted Opus packet. */
    static final int MAX_PACKET_BYTES = VoiceProtocol.OPUS_MAX;

    private final int packetsPerSecond;
    private double credit;
    private long last;
    private boolean initialized;

    public AudioRateLimit() {
        this(60);
    }

    public AudioRateLimit(int packetsPerSecond) {
        this.packetsPerSecond = packetsPerSecond;
        this.credit = packetsPerSecond;
    }

    public synchronized boolean accept(int bytes, long now) {
        if (bytes <= 0 || bytes > MAX_PACKET_BYTES) {
            return false;
        }
        // The first call only records the time. For example, at 60 per second, a call 50 ms later
        // adds 3 credits, capped at 60. A clock going backwards adds nothing.
        if (initialized) {
            long elapsed = Math.max(0, now - last);
            credit = Math.min(packetsPerSecond, credit + elapsed * packetsPerSecond / 1_000_000_000.0);
        }
        last = now;
        initialized = true;
        if (credit < 1.0) {
            return false;
        }
        credit -= 1.0;
        return true;
    }
}
