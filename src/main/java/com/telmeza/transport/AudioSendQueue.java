/*
 * Holds outgoing audio packets for one WebSocket and feeds them to it only as fast as its send
 * buffer drains. Offers enqueue under the socket's monitor, apply expiry and the two caps, then
 * drain. flush drains again later and reports whether a backlog remains. The pending deque and the
 * per-speaker counts must change together, which forget keeps in step, and every discarded packet
 * is reported through the dropped callback.
 */
package com.telmeza.transport;

import com.telmeza.shaded.java_websocket.WebSocket;
import com.telmeza.shaded.java_websocket.WebSocketImpl;
import com.telmeza.shaded.java_websocket.exceptions.WebsocketNotConnectedException;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongConsumer;

/**
 * Bounded queue of audio packets waiting to be sent on one WebSocket. All state is guarded by the
 * socket's monitor. Packets are sent only while the socket's own outgoing queue has room; the
 * local queue is capped per speaker and in total, and old packets expire.
 */
public final class AudioSendQueue {

    /** Packets one speaker may have waiting; beyond this the speaker's oldest is dropped. */
    private static final int MAX_PER_SPEAKER = 25;

    /** Packets waiting in total; beyond this the oldest is dropped. */
    private static final int MAX_TOTAL = 256;

    /** Age in nanoseconds after which a waiting packet is dropped. */
    private static final long MAX_AGE = 600_000_000L;

    /** Frames allowed in the socket's outgoing queue before sending pauses. */
    static final int IN_SOCKET = 8;

    private record Packet(UUID speaker, ByteBuffer bytes, long at) {
    }

    private final ArrayDeque<Packet> pending = new ArrayDeque<>();
    /**
     * Counts of waiting packets per speaker. An entry exists only while its count is at least one.
     */
    private final Map<UUID, Integer> perSpeaker = new HashMap<>();
    private final WebSocket socket;
    private final LongConsumer sent;
    private final LongConsumer dropped;
    /**
     * Runs when an offer leaves packets waiting, so the owner can arrange a later flush.
     */
    private final Runnable backlogged;
    private boolean closed;

    /** Cumulative sent packets and packets dropped by the per-speaker cap, total cap or expiry. */
    private long delivered;
    private long lost;

    public AudioSendQueue(WebSocket socket, LongConsumer sent, LongConsumer dropped) {
        this(socket, sent, dropped, () -> {
        });
    }

    public AudioSendQueue(WebSocket socket, LongConsumer sent, LongConsumer dropped,
                          Runnable backlogged) {
        this.socket = socket;
        this.sent = sent;
        this.dropped = dropped;
        this.backlogged = backlogged;
    }

    /** Copy the buffer's remaining bytes and enqueue the copy; the caller keeps its buffer. */
    public void offer(UUID speaker, ByteBuffer bytes, long now) {
        byte[] copy = new byte[bytes.remaining()];
        // duplicate reads through a separate position, so the caller's buffer position and limit
        // stay unchanged.
        bytes.duplicate().get(copy);
        enqueue(speaker, ByteBuffer.wrap(copy), now);
    }

    /** Enqueue a buffer the queue may keep without copying. */
    public void offerOwned(UUID speaker, ByteBuffer bytes, long now) {
        enqueue(speaker, bytes, now);
    }

    private void enqueue(UUID speaker, ByteBuffer bytes, long now) {
        // the backlog callback runs after the socket monitor is released
        boolean waiting;
        synchronized (socket) {
            // Offers after close, or on a socket that is not open, are reported as dropped but not
            // counted as lost.
            if (closed || !socket.isOpen()) {
                dropped.accept(1);
                return;
            }

            expire(now);
            // At 25 waiting packets, the speaker's oldest is removed before the new one is added,
            // so a speaker's count stays at most 25.
            if (perSpeaker.getOrDefault(speaker, 0) >= MAX_PER_SPEAKER) {
                for (Iterator<Packet> it = pending.iterator(); it.hasNext(); ) {
                    Packet old = it.next();
                    if (old.speaker.equals(speaker)) {
                        it.remove();
                        forget(old);
                        lost++;
                        dropped.accept(1);
                        break;
                    }
                }
            }
            // The total cap is checked after the per-speaker drop, so at most one packet leaves
            // here and the deque never exceeds 256.
            if (pending.size() == MAX_TOTAL) {
                forget(pending.removeFirst());
                lost++;
                dropped.accept(1);
            }

            pending.addLast(new Packet(speaker, bytes, now));
            perSpeaker.merge(speaker, 1, Integer::sum);
            // The backlog result is computed inside the lock, but the callback runs after release,
            // so backlogged never runs while this monitor is held.
            waiting = drain(now);
        }
        if (waiting) {
            backlogged.run();
        }
    }

    /**
     * Send until the socket has no room. Returns whether packets still wait locally. A socket that
     * is no longer open closes the queue for good.
     */
    public boolean flush(long now) {
        synchronized (socket) {
            if (closed) {
                return false;
            }
            if (!socket.isOpen()) {
                close();
                return false;
            }

            expire(now);
            return drain(now);
        }
    }

    private boolean drain(long now) {
        // Each packet is removed and forgotten before sending, so the counts stay in step even
        // when a send fails.
        while (!pending.isEmpty() && hasRoom()) {
            Packet packet = pending.removeFirst();
            forget(packet);
            try {
                socket.send(packet.bytes);
                delivered++;
                sent.accept(1);
            } catch (WebsocketNotConnectedException ex) {
                dropped.accept(1);
                close();
                return false;
            }
        }
        return !pending.isEmpty();
    }

    private boolean hasRoom() {
        if (socket instanceof WebSocketImpl impl) {
            // For the library's own implementation, the outgoing frame queue is checked directly,
            // and sending pauses at 8 queued frames.
            return impl.outQueue.size() < IN_SOCKET;
        }
        return !socket.hasBufferedData();
    }

    private void forget(Packet packet) {
        perSpeaker.computeIfPresent(packet.speaker,
                (id, count) -> count <= 1 ? null : count - 1);
    }

    private void expire(long now) {
        // With nondecreasing times, the oldest packet is always at the head, so the scan stops at
        // the first young one. For example, a packet added at 0 is dropped by a call at 600 ms.
        while (!pending.isEmpty() && now - pending.getFirst().at >= MAX_AGE) {
            forget(pending.removeFirst());
            lost++;
            dropped.accept(1);
        }
    }

    /** Number of packets waiting locally. */
    public int pendingFrames() {
        synchronized (socket) {
            return pending.size();
        }
    }

    /** The cumulative {@code {delivered, lost}} counts, read together. */
    public long[] delivery() {
        synchronized (socket) {
            return new long[]{delivered, lost};
        }
    }

    /** Remove all waiting packets of one speaker. */
    public void removeSpeaker(UUID speaker) {
        synchronized (socket) {
            if (!perSpeaker.containsKey(speaker)) {
                return;
            }
            int before = pending.size();
            pending.removeIf(p -> p.speaker.equals(speaker));
            perSpeaker.remove(speaker);
            // The reported count is the number of packets removed. It is at least one, because a
            // speaker has a count entry only while it has packets waiting.
            dropped.accept(before - pending.size());
        }
    }

    /** Close the queue for good; later offers are dropped. */
    public void close() {
        synchronized (socket) {
            closed = true;
            // clear reports every waiting packet as dropped, though not as lost.
            clear();
        }
    }

    public void clear() {
        synchronized (socket) {
            dropped.accept(pending.size());
            pending.clear();
            perSpeaker.clear();
        }
    }
}
