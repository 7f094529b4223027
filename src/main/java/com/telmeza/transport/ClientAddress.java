/*
 * Names where a voice connection comes from for the log. A proxy on this machine or a private
 * network (the game-port bridge among them) says in X-Forwarded-For whom it forwards; a public
 * peer could claim anything there, so its header is not believed.
 */
package com.telmeza.transport;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Function;

/** Client addresses as logs and limits see them. */
public final class ClientAddress {
    private ClientAddress() {
    }

    /**
     * The peer as "address:port", or "client (via proxy address:port)" when a private peer
     * forwards for someone; "unknown" without a peer.
     *
     * @param headerLookup reads a handshake header by name, or null when there are no headers
     */
    public static String describe(InetSocketAddress remote, Function<String, String> headerLookup) {
        if (remote == null) return "unknown";
        String own = (remote.getAddress() == null ? remote.getHostString() : remote.getAddress().getHostAddress())
                + ":" + remote.getPort();
        if (headerLookup == null || remote.getAddress() == null || !isPrivate(remote.getAddress())) return own;
        String forwarded = headerLookup.apply("X-Forwarded-For");
        if (forwarded == null || forwarded.isBlank()) return own;
        // The first entry is the original client; later ones are proxies on the way.
        String client = forwarded.split(",")[0].trim();
        return client.isEmpty() ? own : client + " (via proxy " + own + ")";
    }

    /** Loopback, site- or link-local, IPv6 unique-local (fc00::/7) or the any-local address. */
    public static boolean isPrivate(InetAddress address) {
        return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                || address.isAnyLocalAddress()
                || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
    }
}
