/*
 * Wraps each accepted socket so the server can bound and time out WebSocket handshakes.
 * wrapChannel admits a socket only while the global and per-address limits hold, and records it in
 * pending with its accept time. The Limited channel then counts traffic and enforces the byte cap
 * while the handshake runs. An entry leaves pending on the first read after the handshake
 * finishes, when opened is called, or when sweep finds it past the timeout and closes it.
 * pendingCount skips entries no longer NOT_YET_CONNECTED, so entries that have not been removed
 * yet do not block new sockets.
 */
package com.telmeza.transport;

import com.telmeza.shaded.java_websocket.WebSocketAdapter;
import com.telmeza.shaded.java_websocket.WebSocketImpl;
import com.telmeza.shaded.java_websocket.WebSocketServerFactory;
import com.telmeza.shaded.java_websocket.drafts.Draft;
import com.telmeza.shaded.java_websocket.enums.ReadyState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * The WebSocket server factory that makes the handshake deadline enforceable. It
 * tracks every connection from {@code accept} until its handshake completes, limits
 * how many handshakes may be pending overall and per address, caps handshake size
 * and counts the bytes moved in each direction.
 */
final class HandshakeGuard implements WebSocketServerFactory {

    /**
     * 16,384 bytes read before the handshake completes.
     */
    static final int MAX_HANDSHAKE_BYTES = 16 * 1024;
    /**
     * Ten seconds in nanoseconds, compared against differences of System.nanoTime.
     */
    static final long HANDSHAKE_TIMEOUT_NANOS = 10_000_000_000L;
    /**
     * Both limits count only connections still NOT_YET_CONNECTED; private addresses skip the
     * per-address limit.
     */
    static final int MAX_PENDING = 256, MAX_PENDING_PER_ADDRESS = 16;

    private record Pending(InetAddress address, long acceptedAt) {}

    /**
     * A concurrent map, so sweep can remove entries inside its own forEach.
     */
    private final Map<WebSocketImpl, Pending> pending = new ConcurrentHashMap<>();
    private final LongAdder bytesIn = new LongAdder();
    private final LongAdder bytesOut = new LongAdder();
    private final long timeoutNanos;

    HandshakeGuard() {
        this(HANDSHAKE_TIMEOUT_NANOS);
    }

    /**
     * The no-argument constructor uses HANDSHAKE_TIMEOUT_NANOS.
     */
    HandshakeGuard(final long timeoutNanos) {
        this.timeoutNanos = timeoutNanos;
    }

    @Override
    public WebSocketImpl createWebSocket(final WebSocketAdapter adapter, final Draft draft) {
        return new Connection(adapter, draft);
    }

    @Override
    public WebSocketImpl createWebSocket(final WebSocketAdapter adapter, final List<Draft> drafts) {
        return new Connection(adapter, drafts);
    }

    static final class Connection extends WebSocketImpl {
        Connection(final WebSocketAdapter adapter, final Draft draft) { super(adapter, draft); }
        Connection(final WebSocketAdapter adapter, final List<Draft> drafts) { super(adapter, drafts); }

        /**
         * Makes the no-argument closeConnection hold this connection's monitor.
         */
        @Override
        public synchronized void closeConnection() { super.closeConnection(); }
    }

    @Override
    public void close() {
        // Only forgets tracked handshakes; it closes no connections.
        pending.clear();
    }

    @Override
    public ByteChannel wrapChannel(final SocketChannel channel, final SelectionKey key) throws IOException {
        // The selection key must carry the WebSocketImpl as its attachment, or this cast fails.
        final WebSocketImpl connection = (WebSocketImpl) key.attachment();
        // Null when the remote address is not an InetSocketAddress; such sockets count toward the
        // global limit only.
        final InetAddress address = channel.getRemoteAddress() instanceof InetSocketAddress remote ? remote.getAddress() : null;
        // Both checks throw before put, so a refused socket is never tracked.
        if (pendingCount(null) >= MAX_PENDING) {
            throw new IOException("too many voice handshakes in progress");
        }
        // Private addresses are exempt from the per-address limit.
        if (address != null && !ClientAddress.isPrivate(address)
                && pendingCount(address) >= MAX_PENDING_PER_ADDRESS) {
            // Example: with 16 handshakes pending from one public address, a 17th socket from it
            // is refused here.
            throw new IOException("too many voice handshakes in progress from " + address.getHostAddress());
        }
        // The time comes from System.nanoTime, so sweep must be given a value from the same clock.
        pending.put(connection, new Pending(address, System.nanoTime()));
        return new Limited(channel, connection);
    }

    // Counts connections still handshaking, from one address or, when null, from all.
    private int pendingCount(final InetAddress address) {
        int count = 0;
        for (final var entry : pending.entrySet()) {
            if (entry.getKey().getReadyState() == ReadyState.NOT_YET_CONNECTED
                    && (address == null || address.equals(entry.getValue().address()))) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Drops the entry once the connection has opened; an untracked key leaves the map unchanged.
     */
    void opened(final Object connection) {
        pending.remove(connection);
    }

    /**
     * Subtracting the two times stays correct across nanoTime wraparound. Example: a socket
     * accepted at 5 s and swept at 16 s has waited 11 s, over the 10 s default, so it is closed.
     */
    void sweep(final long now) {
        pending.forEach((connection, entry) -> {
            if (connection.getReadyState() != ReadyState.NOT_YET_CONNECTED) {
                pending.remove(connection);
            } else if (now - entry.acceptedAt() > timeoutNanos) {
                pending.remove(connection);
                // The entry is removed before the close, so a close that throws still leaves it
                // untracked.
                try { connection.closeConnection(-1, "handshake timed out"); } catch (final RuntimeException ignored) {}
            }
        });
    }

    int pendingHandshakes() {
        return pendingCount(null);
    }

    long bytesIn() {
        return bytesIn.sum();
    }

    long bytesOut() {
        return bytesOut.sum();
    }

    /**
     * An inner class, so it can update the guard's byte counters and pending map.
     */
    private final class Limited implements ByteChannel {
        private final SocketChannel channel;
        private final WebSocketImpl connection;
        private long handshakeBytes;
        private boolean counting = true;

        Limited(final SocketChannel channel, final WebSocketImpl connection) {
            this.channel = channel;
            this.connection = connection;
        }

        @Override
        public int read(final ByteBuffer destination) throws IOException {
            final int read = channel.read(destination);
            // Byte totals count every read, before and after the handshake.
            if (read > 0) bytesIn.add(read);
            // Only bytes read before the handshake completes count against the limit.
            if (counting && read > 0) {
                // The first read after the state leaves NOT_YET_CONNECTED stops counting and drops
                // the pending entry.
                if (connection.getReadyState() != ReadyState.NOT_YET_CONNECTED) {
                    counting = false;
                    pending.remove(connection);
                } else if ((handshakeBytes += read) > MAX_HANDSHAKE_BYTES) {
                    throw new IOException("voice handshake larger than " + MAX_HANDSHAKE_BYTES + " bytes");
                }
            }
            return read;
        }

        @Override
        public int write(final ByteBuffer source) throws IOException {
            final int written = channel.write(source);
            // Writes only feed the total; no limit applies to them.
            if (written > 0) bytesOut.add(written);
            return written;
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
