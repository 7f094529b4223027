/*
 * Runs a WebSocket voice relay: a client connects with a one-time token in its query string,
 * agrees on optional features through X-TelmeZa headers in the handshake, and its binary
 * microphone or soundboard frames are checked against rate limits, mutes and permissions,
 * rewritten per listener with a gain and a horizontal offset, and queued in that listener's
 * AudioSendQueue. Text frames carry control commands such as deafen, range tier, broadcast and
 * channel groups. Every change becomes a pending roster, status or snapshot message that the flush
 * methods send only to sockets with no buffered data. onStart creates the single sender thread
 * that drains the queues and runs the once-a-second checks, onClose and revokePlayer tear down
 * per-connection state, and stopAudioSender ends the thread and clears everything.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceGroupInfo;
import com.telmeza.api.VoiceMuteInfo;
import com.telmeza.api.addon.ServerScreen;
import com.telmeza.shaded.java_websocket.WebSocket;
import com.telmeza.shaded.java_websocket.drafts.Draft;
import com.telmeza.shaded.java_websocket.drafts.Draft_6455;
import com.telmeza.shaded.java_websocket.exceptions.InvalidDataException;
import com.telmeza.shaded.java_websocket.exceptions.WebsocketNotConnectedException;
import com.telmeza.shaded.java_websocket.framing.Framedata;
import com.telmeza.shaded.java_websocket.framing.PingFrame;
import com.telmeza.shaded.java_websocket.handshake.ClientHandshake;
import com.telmeza.shaded.java_websocket.handshake.ServerHandshakeBuilder;
import com.telmeza.shaded.java_websocket.server.WebSocketServer;
import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every map and set keyed by WebSocket is filled in onOpen and emptied in onClose, revokePlayer or
 * clearStatus, so a new per-connection field has to be added to those places as well. A subclass
 * supplies withPlayerNames and may override the platform hooks, which do nothing here.
 */
public abstract class AbstractVoiceServer extends WebSocketServer {
    /**
     * Completes once the listener is accepting connections, and completes exceptionally if the
     * listener fails or is stopped first. Later failures are also kept in {@link #listenerFailure()}.
     */
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    /**
     * Written only by onError when the error has no connection, meaning the listener itself
     * failed. It is volatile because whichever thread builds a failure report reads it later.
     */
    private volatile Exception listenerFailure;

    /**
     * The same future is returned to every caller. onStart completes it, and onError or
     * stopAudioSender fail it; once it has completed, the other calls have no further effect on
     * it.
     */
    public CompletableFuture<Void> started() {
        return started;
    }

    public Exception listenerFailure() {
        return listenerFailure;
    }

    /** Records listener and client events, read back when a failure report is built. */
    private final ListenerDiagnostics diagnostics = new ListenerDiagnostics();
    /** Every WebSocket handshake passes through this guard, which also counts the listener's bytes. */
    private final HandshakeGuard handshakes = new HandshakeGuard();

    public ListenerDiagnostics diagnostics() {
        return diagnostics;
    }

    /**
     * Read straight from the handshake guard, which onOpen tells about each connection that
     * finishes its handshake.
     */
    public int pendingHandshakes() {
        return handshakes.pendingHandshakes();
    }

    /** Bytes in and out on the listener, sampled once a second. */
    private final TrafficMeter traffic = new TrafficMeter();

    /**
     * The per-second figures come from the samples that the sender thread takes once a second in
     * onStart.
     */
    public long[] trafficPerSecond() {
        return traffic.perSecond();
    }

    /**
     * onOpen makes these sets nested: a spatial client must also be sequenced, and a speaker
     * client must also be spatial. Code that tests spatialClients can therefore assume the
     * connection sends and receives the 16-byte stream and sequence header.
     */
    protected final Set<WebSocket> spatialClients = ConcurrentHashMap.newKeySet();
    protected final Set<WebSocket> speakerClients = ConcurrentHashMap.newKeySet();
    protected final Map<WebSocket, String> sentSpeakers = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by setRoutingSettings. The routing methods copy it into a local first,
     * so a single frame is routed under one settings object even if a reload happens halfway
     * through.
     */
    private volatile VoiceRoutingSettings routingSettings;
    protected final LocationSource locations;
    /**
     * A map shared with the token issuer. onOpen and revokePlayer both lock the map itself, so
     * consuming a token and registering the connection cannot interleave with a revocation of the
     * same player.
     */
    private final Map<String, PendingToken> pendingTokens;
    /**
     * Only authenticated connections have an entry here. During a replacement one player can
     * briefly hold two entries, which is why the counting methods further down apply distinct().
     */
    protected final Map<WebSocket, UUID> connectionToPlayer = new ConcurrentHashMap<>();
    /**
     * The System.nanoTime() value at authentication. onClose turns it into the "after ..." uptime
     * shown in the disconnect line.
     */
    private final Map<WebSocket, Long> connectedAt = new ConcurrentHashMap<>();
    /** How each connection looks from the wire: its own address, or what the proxy before it claims. */
    private final Map<WebSocket, String> clientAddresses = new ConcurrentHashMap<>();
    /**
     * onMessage treats a missing limiter as an unregistered connection and closes it with 4008, so
     * these entries must exist before any audio frame is accepted.
     */
    private final Map<WebSocket, AudioRateLimit> micRateLimits = new ConcurrentHashMap<>();
    private final Map<WebSocket, AudioRateLimit> soundboardRateLimits = new ConcurrentHashMap<>();
    /**
     * Holds only the newest roster that has not yet been sent to each connection. A newer roster
     * overwrites an unsent older one, so a slow reader never receives stale rosters one after
     * another.
     */
    private final Map<WebSocket, String> pendingRosters = new ConcurrentHashMap<>();
    /**
     * One send queue per listener. Frames are offered to it only while holding that listener's
     * WebSocket monitor, the same lock that deafening and the status senders take.
     */
    protected final Map<WebSocket, AudioSendQueue> outbound = new ConcurrentHashMap<>();
    /**
     * Incremented by the drop callback that onOpen hands to each AudioSendQueue, and reported
     * through getRelayDropped.
     */
    private final AtomicLong relayDropped = new AtomicLong();
    private final SlowListeners slowListeners = new SlowListeners();
    private final Map<UUID, String> slowListenerNames = new ConcurrentHashMap<>();
    /**
     * Remains null until onStart runs. The close cleanup, requestDrain and the periodic checks all
     * run on this one daemon thread.
     */
    private volatile ScheduledExecutorService audioSender;
    /** Set once stopping has begun, so a late start cannot create a new sender. */
    private boolean senderStopped;
    private final Object lifecycleLock = new Object();
    /** The thread running the selector loop, so {@link #stop} can tell when it is called from there. */
    private volatile Thread selectorThread;
    /**
     * Rate-limits the warning for ignored control messages to one a minute per connection; any
     * further ignored messages in that minute go unlogged.
     */
    private final Map<WebSocket, Long> lastIgnoredNotice = new ConcurrentHashMap<>();

    /** A listener stream this relay invented toward one listener, so several senders cannot collide. */
    protected record Route(long sourceStream, long listenerStream) {
    }

    /**
     * Connections that agreed on audio version 2. Their incoming frames start with an 8-byte
     * stream and an 8-byte sequence, and the frames relayed to them carry a listener stream and
     * sequence.
     */
    protected final Set<WebSocket> sequenced = ConcurrentHashMap.newKeySet();
    /**
     * Per listener, a route for each audible source. The key is the sender's UUID for microphone
     * audio, or soundboardOriginKey(sender, stream) for each soundboard sound.
     */
    protected final Map<WebSocket, Map<UUID, Route>> routes = new ConcurrentHashMap<>();
    private final Set<WebSocket> statusClients = ConcurrentHashMap.newKeySet();
    private final Set<WebSocket> broadcastUiClients = ConcurrentHashMap.newKeySet();
    /**
     * Changes happen under the connection's own monitor in handleStatus, so a relay thread holding
     * that monitor sees a consistent deafen state and route map.
     */
    protected final Set<WebSocket> deafened = ConcurrentHashMap.newKeySet();
    private final Map<WebSocket, Long> lastStatusPublish = new ConcurrentHashMap<>();
    /**
     * Set whenever a roster change is throttled or a broadcaster changes. flushRosters clears it
     * with compareAndSet and republishes, so any number of changes between flushes cost a single
     * rebuild.
     */
    private final AtomicBoolean rosterDirty = new AtomicBoolean();
    /**
     * 250 ms. A connection whose last roster publish was more recent than this only marks the
     * roster dirty.
     */
    private static final long STATUS_PUBLISH_INTERVAL_NANOS = 250_000_000L;
    private final Map<WebSocket, AudioRateLimit> statusRateLimits = new ConcurrentHashMap<>();
    /**
     * Each text message spends one unit. A connection that goes past 60 a second is closed with
     * 4008 instead of being throttled.
     */
    private static final int STATUS_MESSAGES_PER_SECOND = 60;
    protected final Map<UUID, Long> lastSpeakDenialNotice = new ConcurrentHashMap<>();
    protected final Map<UUID, Long> lastListenDenialNotice = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSoundboardDenialNotice = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastMuteNotice = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBroadcastNotice = new ConcurrentHashMap<>();
    private final Set<UUID> broadcasters = ConcurrentHashMap.newKeySet();
    /**
     * Five seconds between two notices of the same kind to the same player.
     */
    private static final long DENIAL_NOTICE_COOLDOWN_NANOS = 5_000_000_000L;
    protected final VoiceMutes mutes = new VoiceMutes();
    /**
     * The sentX maps store the last message or signature that actually went out on each
     * connection. A flush skips any connection whose cached value matches, and the cache is
     * written only after a send succeeds.
     */
    private final Map<WebSocket, String> sentMutes = new ConcurrentHashMap<>();
    private final Map<WebSocket, VoiceRange> speakerRanges = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> sentRangeOffers = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> sentBroadcastAdmin = new ConcurrentHashMap<>();
    /** Client add-on ids this server offers, answered per client just like the range tiers. */
    private volatile List<String> advertisedAddons = List.of();
    private final Map<WebSocket, String> sentAddonOffers = new ConcurrentHashMap<>();
    private volatile List<String> requiredAddons = List.of();
    private final Map<WebSocket, String> sentAddonRequirements = new ConcurrentHashMap<>();
    /** The configured cinema screens, plus their live play state, applied to every connected client. */
    private final VoiceCinema cinema = new VoiceCinema();
    private final Map<WebSocket, String> sentScreens = new ConcurrentHashMap<>();
    /** When the screens were last sent, so live playback is resent now and then. */
    private volatile long screensPublishedAt;
    private static final long SCREEN_RESYNC_NANOS = 5_000_000_000L;
    private final Set<WebSocket> soundboardClients = ConcurrentHashMap.newKeySet();
    /** The clients that opted into the server's channel groups (V2, negotiated like the others). */
    private final Set<WebSocket> groupClients = ConcurrentHashMap.newKeySet();
    /** The channel groups themselves. */
    protected final VoiceGroups groups = new VoiceGroups();
    /**
     * The group snapshot each client has not yet taken in. It is sent only while the client's socket has
     * no buffered data, the same rule the rosters follow, and the next flush retries.
     */
    private final Map<WebSocket, String> pendingGroupSnapshots = new ConcurrentHashMap<>();
    /** The last group command taken in from each client, by arrival time, so a caller hammering them can only be held. */
    private final Map<WebSocket, Long> lastGroupCommand = new ConcurrentHashMap<>();
    /** The group revision the current snapshots were built from, so they are rebuilt only when it moves. */
    private volatile long publishedGroupRevision = -1L;
    /**
     * Group commands that arrive within 200 ms of the last one accepted from the same connection
     * are dropped without a reply.
     */
    private static final long GROUP_COMMAND_INTERVAL_NANOS = 200_000_000L;
    private final Set<WebSocket> concurrentSoundboardClients = ConcurrentHashMap.newKeySet();
    /**
     * For each player, every active soundboard stream id maps to the System.nanoTime() of its
     * latest frame. routeSoundboard expires entries idle for more than 10 s.
     */
    private final Map<UUID, Map<Long, Long>> activeSoundboardStreams = new ConcurrentHashMap<>();
    /**
     * For each player, the soundboard origin keys that have been given routes, so that
     * cleanupPlayerAudioState can remove them without knowing the stream ids.
     */
    private final Map<UUID, Set<UUID>> soundboardRouteKeys = new ConcurrentHashMap<>();
    /**
     * When each player last started a new soundboard stream. Only version 1 clients are held to
     * the 300 ms gap it enforces.
     */
    private final Map<UUID, Long> lastSoundboardTriggerNanos = new ConcurrentHashMap<>();
    /** When each player last sent microphone audio through the relay, for the in-game talking indicator. */
    private final Map<UUID, Long> lastMicrophoneNanos = new ConcurrentHashMap<>();
    /**
     * How recently a player must have sent audio to count as talking. Longer than one client frame, so
     * a speaker who pauses for a breath does not flicker under whoever is watching. Short enough that
     * the indicator means someone talking now.
     */
    private static final long SPEAKING_WINDOW_NANOS = 400_000_000L;

    /**
     * One tester's in-flight probe. The nonce is random rather than a counter so a connection's
     * keepalive pings, which the library also sends and which look just like these, are never mistaken
     * for an answer to a test.
     */
    private static final class PingProbe {
        /**
         * Eight random bytes, echoed back in the pong and compared byte for byte by matches.
         */
        final byte[] nonce = new byte[8];
        final CompletableFuture<Long> roundTrip = new CompletableFuture<>();
        /**
         * Volatile because onPreparePing rewrites it on the library's thread and onWebsocketPong
         * reads it, possibly on a different thread.
         */
        volatile long sentNanos;

        PingProbe() {
            ThreadLocalRandom.current().nextBytes(nonce);
            sentNanos = System.nanoTime();
        }

        /**
         * Returns a match only when the payload is exactly eight bytes long and equal to the
         * nonce. It reads a duplicate, so the frame's own buffer position is left unchanged.
         */
        boolean matches(ByteBuffer payload) {
            if (payload == null || payload.remaining() != nonce.length) {
                return false;
            }
            byte[] seen = new byte[nonce.length];
            payload.duplicate().get(seen);
            return Arrays.equals(seen, nonce);
        }
    }

    /**
     * testConnection uses putIfAbsent, so at most one probe waits on each connection.
     * onPreparePing and onWebsocketPong look it up, and failPingProbe removes it when the
     * connection goes away.
     */
    private final Map<WebSocket, PingProbe> pingProbes = new ConcurrentHashMap<>();

    protected AbstractVoiceServer(
        InetSocketAddress address,
        LocationSource locations,
        Map<String, PendingToken> pendingTokens,
        VoiceRoutingSettings initialSettings
    ) {
        // Only the RFC 6455 draft is accepted, with an empty extension list, so no extension is
        // negotiated.
        super(address, List.of(new Draft_6455(List.of(), VoiceProtocol.CLIENT_MAX)));
        // Voice frames are small; Nagle and delayed-ACK must not hold them.
        this.setTcpNoDelay(true);
        // The port must bind again while connections the previous listener closed linger in TIME_WAIT,
        // or a restart or a reload's rollback fails.
        this.setReuseAddr(true);
        // Handshakes pass through the guard.
        this.setWebSocketFactory(handshakes);
        this.locations = locations;
        this.pendingTokens = pendingTokens;
        this.routingSettings = initialSettings;
        // The group settings are taken from the same settings object, so group behaviour and
        // routing begin from one configuration.
        this.groups.setSettings(initialSettings.groups());
    }

    /**
     * The new settings are stored first so that group publishing and the broadcast check already
     * read them. Afterwards every listener's queue and route map is emptied under that listener's
     * lock; queued audio is discarded, and the next frame from each sender draws a new random
     * listener stream.
     */
    public void setRoutingSettings(VoiceRoutingSettings routingSettings) {
        this.routingSettings = routingSettings;
        groups.setSettings(routingSettings.groups());
        publishGroups();
        if (!routingSettings.broadcastEnabled()) {
            broadcasters().forEach(speaker -> setBroadcasting(speaker, false));
        }
        outbound.forEach((connection, queue) -> {
            synchronized (connection) {
                Map<UUID, Route> routeMap = routes.get(connection);
                queue.clear();
                if (routeMap != null) {
                    routeMap.clear();
                }
            }
        });
    }

    public void reconnectClients() {
        // Closes every authenticated connection with code 1001 and the reason shown. onClose then
        // runs the usual cleanup for each one.
        connectionToPlayer.keySet().forEach(connection -> connection.close(1001, "voice configuration reloaded"));
    }

    public VoiceRoutingSettings getRoutingSettings() {
        return routingSettings;
    }

    public void setAdvertisedAddons(List<String> ids) {
        // A null list is treated as empty before AddonProtocol.clean runs. flushAddonOffers sends
        // the new list to each status client whose cached offer differs.
        this.advertisedAddons = AddonProtocol.clean(ids == null ? List.of() : ids);
    }

    public List<String> advertisedAddons() {
        return advertisedAddons;
    }

    public void setRequiredAddons(List<String> ids) {
        this.requiredAddons = AddonProtocol.clean(ids == null ? List.of() : ids);
    }

    public List<String> requiredAddons() {
        return requiredAddons;
    }

    /** Configures the cinema screens. */
    public void setScreens(List<ServerScreen> screens) {
        // A null list configures no screens. Clients are sent the new set on the next
        // flushScreens, once the snapshot signature changes.
        cinema.configure(screens == null ? List.of() : screens);
    }

    /** The live cinema, so a play command can read the current state before changing it. */
    public VoiceCinema cinema() {
        return cinema;
    }

    public List<CinemaProtocol.Screen> screens() {
        return cinema.snapshot();
    }

    /**
     * Whether the platform is live enough to notify players and publish rosters. Overridden by the
     * platform; always true here.
     */
    protected boolean isActive() {
        // Checked before any roster is published and before a denial notice or broadcast notice is
        // delivered.
        return true;
    }

    // Overridden by the platform to reach its logger; no-ops by default.
    protected void logInfo(String message) {}

    protected void logWarning(String message) {}

    /** Called when the listener itself fails, after {@link #started()} has been failed with the same error. */
    protected void onListenerFailure(Exception ex) {}

    /** The runtime a failure report should name; the platform overrides it to name the server itself too. */
    protected String environment() {
        return "Java " + Runtime.version();
    }

    /**
     * The report a failure leaves behind: the listener's address, how many were connected, the runtime,
     * and what to do next.
     */
    public String failureReport(Exception failure, String next) {
        // The connection count is the library's current set of open sockets, which can include
        // connections that have not yet authenticated.
        return diagnostics.report(failure, getAddress(), getConnections().size(), environment(), next);
    }

    /**
     * Resolves a set of player UUIDs to their current readable names and hands them to the callback,
     * keyed by id; anything that has no name yet is absent from the map.
     */
    protected abstract void withPlayerNames(Set<UUID> ids, Consumer<Map<UUID, String>> callback);

    /** Called for each microphone frame before it is relayed; does nothing by default. */
    protected void onMicrophoneFrame(UUID sender, long stream, long sequence, byte[] frame) {
    }

    /** A player's microphone is gone: end anything attributed to them. */
    protected void onMicrophoneGone(UUID player) {
    }

    /** Called once the audio sender has stopped. */
    protected void onStopped(boolean closeSpatial) {
    }

    /** Called from {@link #flushRosters()} before the groups and other status messages are flushed. */
    protected void flushSpeakers() {
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft, ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder handshake = super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);

        if ("1".equals(request.getFieldValue("X-TelmeZa-Status"))) {
            handshake.put("X-TelmeZa-Status", "1");
        }
        if ("2".equals(request.getFieldValue("X-TelmeZa-Audio"))) {
            handshake.put("X-TelmeZa-Audio", "2");
            if ("1".equals(request.getFieldValue("X-TelmeZa-Spatial"))) {
                handshake.put("X-TelmeZa-Spatial", "1");
            }
        }
        if ("2".equals(request.getFieldValue("X-TelmeZa-Audio"))
                && "1".equals(request.getFieldValue("X-TelmeZa-Spatial"))
                && "1".equals(request.getFieldValue("X-TelmeZa-Speakers"))) {
            handshake.put("X-TelmeZa-Speakers", "1");
        }
        if ("2".equals(request.getFieldValue("X-TelmeZa-Audio"))
                && "1".equals(request.getFieldValue("X-TelmeZa-Spatial"))
                && SoundboardProtocol.supports(request.getFieldValue("X-TelmeZa-Soundboard"))) {
            // The version the client asked for IS the accepted offer: it names the routing
            // model (V1 monophonic, V2 concurrent), so echoing anything else would either
            // enable a mode the client does not handle or hide one it does.
            handshake.put("X-TelmeZa-Soundboard", request.getFieldValue("X-TelmeZa-Soundboard"));
        }
        // Channel groups ride the status connection, and only when the server has them enabled.
        if ("1".equals(request.getFieldValue("X-TelmeZa-Status"))
                && "2".equals(request.getFieldValue("X-TelmeZa-Groups"))
                && routingSettings.groups().enabled()) {
            handshake.put("X-TelmeZa-Groups", "2");
            // Group editing is echoed only to a client that asked for it.
            if ("1".equals(request.getFieldValue("X-TelmeZa-Group-Edit"))) {
                handshake.put("X-TelmeZa-Group-Edit", "1");
            }
        }
        return handshake;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The guard is told about every opened connection before authentication, including ones
        // that are refused and closed a few lines later.
        handshakes.opened(conn);
        if (conn != null) {
            clientAddresses.put(conn, ClientAddress.describe(
                    conn.getRemoteSocketAddress(), handshake::getFieldValue));
        }
        // A malformed percent escape in the query makes parseQuery throw. The connection is then
        // refused with 4001, exactly like a bad token, instead of failing the open.
        Map<String, String> query;
        try {
            query = parseQuery(handshake.getResourceDescriptor());
        } catch (IllegalArgumentException e) {
            logRefusal("Refused a voice connection from " + remote(conn) + ": malformed request query");
            conn.close(4001, "invalid token request");
            return;
        }
        // Null when the query has no token pair, and the refusal message below then says no token
        // was sent.
        String token = query.get("token");

        PendingToken pending;
        // The token is removed before it is validated, so a token is used up by its first attempt
        // even when that attempt is refused because it expired or the player is not in the game.
        synchronized (pendingTokens) {
            pending = token != null ? pendingTokens.remove(token) : null;
            // Example: a token that is known and unexpired, for a player with no location, fails
            // only the last test, and the log reads "player <uuid> is not in the game".
            if (pending == null || pending.isExpired() || locations.get(pending.playerUuid()) == null) {
                String why = token == null
                        ? "no token (not a TelmeZa client?)"
                        : pending == null
                        ? "unknown token (stale, already used, or issued by another server)"
                        : pending.isExpired()
                                ? "token for " + pending.playerUuid() + " expired before the client connected"
                                : "player " + pending.playerUuid() + " is not in the game";
                logRefusal("Refused a voice connection from " + remote(conn) + ": " + why);
                conn.close(4001, "invalid or expired token");
                return;
            }
            // Registration runs while the token lock is still held, so revokePlayer, which takes
            // the same lock, sees either no connection or one that is fully registered.
            connectedAt.put(conn, System.nanoTime());
            connectionToPlayer.put(conn, pending.playerUuid());
            micRateLimits.put(conn, new AudioRateLimit());
            statusRateLimits.put(conn, new AudioRateLimit(STATUS_MESSAGES_PER_SECOND));
            if ("1".equals(handshake.getFieldValue("X-TelmeZa-Status"))) {
                statusClients.add(conn);
            }
            if ("1".equals(handshake.getFieldValue("X-TelmeZa-Broadcast-UI"))) {
                broadcastUiClients.add(conn);
            }
            // Membership is nested just as in the handshake: a client that sends Spatial 1 without
            // Audio 2 is neither sequenced nor spatial, and Speakers or Soundboard count only for
            // a spatial client.
            if ("2".equals(handshake.getFieldValue("X-TelmeZa-Audio"))) {
                sequenced.add(conn);
            }
            if (sequenced.contains(conn) && "1".equals(handshake.getFieldValue("X-TelmeZa-Spatial"))) {
                spatialClients.add(conn);
            }
            if (spatialClients.contains(conn) && "1".equals(handshake.getFieldValue("X-TelmeZa-Speakers"))) {
                speakerClients.add(conn);
            }
            String soundboardVersion = handshake.getFieldValue("X-TelmeZa-Soundboard");
            if (spatialClients.contains(conn) && SoundboardProtocol.supports(soundboardVersion)) {
                soundboardClients.add(conn);
                if ("2".equals(soundboardVersion)) {
                    concurrentSoundboardClients.add(conn);
                }
            }
            // Concurrent soundboard clients (version 2) get a soundboard budget ten times larger,
            // 600 against 60, which fits their running up to ten sounds at once.
            soundboardRateLimits.put(conn, new AudioRateLimit(
                    concurrentSoundboardClients.contains(conn) ? 600 : 60));
            // Group membership also checks whether groups are enabled now, at open, in addition to
            // the check made during the handshake.
            if (statusClients.contains(conn)
                    && "2".equals(handshake.getFieldValue("X-TelmeZa-Groups"))
                    && routingSettings.groups().enabled()) {
                groupClients.add(conn);
            }
            routes.put(conn, new ConcurrentHashMap<>());
            // Drop counts from the queue go into relayDropped, and the queue calls requestDrain
            // whenever it needs the sender thread to drain it.
            outbound.put(conn, new AudioSendQueue(
                    conn,
                    slot -> {},
                    relayDropped::addAndGet,
                    this::requestDrain
            ));
        }

        // Any older connection of the same player is closed with 4000 after the new one is
        // registered. Its onClose therefore finds the player still mapped and treats the close as
        // a hand-over, keeping the player's audio state.
        for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
            if (entry.getKey() != conn && entry.getValue().equals(pending.playerUuid())) {
                entry.getKey().close(4000, "replaced");
            }
        }
        diagnostics.connected(pending.playerUuid());
        logInfo("Voice client connected: " + pending.playerUuid()
                + " from " + remote(conn)
                + (spatialClients.contains(conn) ? "" : " (older client without spatial audio)"));
        // The group snapshot is forced so that the newcomer receives groups even when the group
        // revision has not changed.
        publishRoster();
        publishGroups(true);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        UUID sender = connectionToPlayer.get(conn);
        if (sender == null) {
            return;
        }

        // A duplicate lets the reads below move its position without touching the buffer the
        // library passed in.
        message = message.duplicate();
        int kind = SoundboardProtocol.MIC;
        if (soundboardClients.contains(conn)) {
            if (!message.hasRemaining()) {
                conn.close(4008, "empty audio frame");
                return;
            }
            // Kind 0 is microphone audio and kind 1 is a soundboard sound; any other value closes
            // the connection.
            kind = message.get() & 0xFF;
            if (kind != SoundboardProtocol.MIC && kind != SoundboardProtocol.SOUNDBOARD) {
                conn.close(4008, "invalid soundboard kind");
                return;
            }
        }

        boolean isSoundboard = kind == SoundboardProtocol.SOUNDBOARD;
        AudioRateLimit limit = (isSoundboard ? soundboardRateLimits : micRateLimits).get(conn);
        int header = sequenced.contains(conn) ? VoiceProtocol.SEQUENCE_BYTES : 0;
        int payload = message.remaining() - header;
        // A null limiter means the connection is not registered, for example after revokePlayer
        // has already cleared it. An empty or oversized payload is a protocol breach and closes
        // with 4008.
        if (limit == null || payload <= 0 || payload > VoiceProtocol.OPUS_MAX) {
            conn.close(4008, "audio packet limit exceeded");
            return;
        }

        // A frame over the rate limit is dropped but the connection stays open; overRateLimit only
        // counts it and logs now and then.
        if (!limit.accept(payload, System.nanoTime())) {
            overRateLimit(conn, sender, isSoundboard);
            return;
        }

        long stream = header == 0 ? 0L : message.getLong();
        long sequence = header == 0 ? 0L : message.getLong();
        // Sequenced senders need a positive stream and a sequence in [0, Long.MAX_VALUE).
        // Unsequenced senders have both read as 0, and the relay below treats that 0 stream as "no
        // stream".
        if (header != 0 && (stream <= 0L || sequence < 0L || sequence == Long.MAX_VALUE)) {
            conn.close(4008, "invalid audio sequence");
            return;
        }

        if (isSoundboard) {
            routeSoundboard(conn, sender, stream, sequence, message);
            return;
        }

        routeMicrophone(conn, sender, stream, sequence, message);
    }

    /**
     * The gates run in order: sender location, deafen, mute, speak permission. Only a frame that
     * passes all of them counts as talking and is fanned out to each other open connection, with a
     * gain and an offset computed for that listener.
     */
    private void routeMicrophone(WebSocket conn, UUID sender, long stream, long sequence, ByteBuffer message) {
        VoiceRoutingSettings settings = routingSettings;
        LocationSource.Location senderLoc = locations.get(sender);
        if (senderLoc == null) {
            // A sender without a location keeps no routes toward anyone.
            routes.values().forEach(routeMap -> routeMap.remove(sender));
            return;
        }

        // A deafened player's own microphone is not relayed.
        if (deafened.contains(conn)) {
            return;
        }
        // A muted speaker's frames are never relayed; they are told why, at most every few seconds.
        if (mutes.silenced(sender, locations.isMuteExempt(sender))) {
            notifyPermissionDenied(sender, lastMuteNotice,
                    mutes.explain(sender, locations.isMuteExempt(sender)));
            return;
        }
        if (!locations.canSpeak(sender)) {
            notifyPermissionDenied(sender, lastSpeakDenialNotice, Line.of(Messages.SPEAK_DENIED));
            return;
        }
        // The speaker's chosen range tier scales the gain toward every listener.
        VoiceRange tier = speakerRanges.getOrDefault(conn, VoiceRange.NORMAL);
        boolean broadcasting = broadcasters.contains(sender);
        // The reminder is throttled to once every five seconds, and it goes only to a broadcaster
        // whose client has no broadcast UI. The frame is relayed either way.
        if (broadcasting && !broadcastUiClients.contains(conn)) {
            notifyPermissionDenied(sender, lastBroadcastNotice, Line.of(Messages.BROADCASTING));
        }
        lastMicrophoneNanos.put(sender, System.nanoTime());

        // The hook gets its own copy, so it cannot disturb the buffer that is duplicated for every
        // listener below.
        byte[] microphoneFrame = new byte[message.remaining()];
        message.duplicate().get(microphoneFrame);
        onMicrophoneFrame(sender, stream, sequence, microphoneFrame);

        for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
            WebSocket other = entry.getKey();
            // Skips both the sending socket and every other socket of the same player, so a player
            // whose connection is being handed over never hears themselves.
            if (other == conn || entry.getValue().equals(sender) || !other.isOpen()) continue;
            // May be null. It is dereferenced below only when the pair is not grouped, and in that
            // case routableGain has already returned 0 for a missing location, so the loop has
            // moved on.
            LocationSource.Location otherLoc = locations.get(entry.getValue());

            Map<UUID, Route> listenerRoutes = routes.get(other);
            if (listenerRoutes == null) continue;

            // A broadcast reaches every listener who is not deafened, at full gain, wherever they are.
            int gain = broadcasting
                    ? (deafened.contains(other) ? 0 : 255)
                    : routableGain(sender, senderLoc, entry.getValue(), otherLoc,
                            deafened.contains(other), settings, tier);
            // Listen permission is checked only for listeners who would otherwise hear the sender,
            // so the throttled denial notice reaches just those who are actually missing audio.
            if (gain > 0 && !locations.canListen(entry.getValue())) {
                notifyPermissionDenied(entry.getValue(), lastListenDenialNotice, Line.of(Messages.LISTEN_DENIED));
                gain = 0;
            }
            // At gain 0 the route and any of this sender's frames still queued for the listener
            // are dropped, so audio stops immediately instead of draining out of the queue.
            if (gain == 0) {
                listenerRoutes.remove(sender);
                AudioSendQueue queue = outbound.get(other);
                if (queue != null) queue.removeSpeaker(sender);
                continue;
            }

            // Group members and broadcasts are heard as if beside the listener.
            boolean grouped = broadcasting
                    || groups.audibility(sender, entry.getValue()) == VoiceGroups.Audibility.GROUP;
            float dx = grouped ? 0.0F : (float) (senderLoc.x() - otherLoc.x());
            float dz = grouped ? 0.0F : (float) (senderLoc.z() - otherLoc.z());

            // The listener's monitor is the lock shared with deafening and the status senders.
            // isOpen and the queue are checked again inside it because the connection may have
            // closed since the loop checked.
            synchronized (other) {
                if (!other.isOpen()) continue;
                AudioSendQueue queue = outbound.get(other);
                if (queue == null) continue;
                boolean v2 = sequenced.contains(other);

                // Kind byte for spatial clients, 16 sender + 1 gain + 4 dx + 4 dz, then the listener
                // stream and sequence for sequenced clients, then the payload.
                ByteBuffer relay = ByteBuffer.allocate((spatialClients.contains(other) ? 1 : 0)
                        + 25 + (v2 ? VoiceProtocol.SEQUENCE_BYTES : 0) + message.remaining());
                // Kind 0 marks microphone audio to spatial listeners; soundboard relays use kind 2
                // instead.
                if (spatialClients.contains(other)) relay.put((byte) 0);
                relay.putLong(sender.getMostSignificantBits());
                relay.putLong(sender.getLeastSignificantBits());
                relay.put((byte) gain);
                relay.putFloat(dx);
                relay.putFloat(dz);
                if (v2) {
                    // An unsequenced sender has no stream to map, so a sequenced listener receives
                    // zero stream and sequence, and any earlier route from that sender is dropped.
                    if (stream == 0L) {
                        listenerRoutes.remove(sender);
                        relay.putLong(0L).putLong(0L);
                    } else {
                        Route route = listenerRoutes.get(sender);
                        // A new source stream, or no route yet, draws a fresh random listener
                        // stream. The sender's sequence is forwarded unchanged under it.
                        if (route == null || route.sourceStream() != stream) {
                            route = new Route(stream,
                                    ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE));
                            listenerRoutes.put(sender, route);
                        }
                        relay.putLong(route.listenerStream()).putLong(sequence);
                    }
                }
                // A duplicate is copied in so the shared message keeps its position for the next
                // listener.
                relay.put(message.duplicate());
                relay.flip();
                // The frame is filed under the sender's UUID, the same key removeSpeaker uses when
                // the route is pruned.
                queue.offerOwned(sender, relay, System.nanoTime());
            }
        }
    }

    /**
     * The checks run in order: feature enabled, mute, soundboard permission, stream bookkeeping,
     * then location. A sound whose sender has no location still counts as an active stream, but it
     * reaches nobody.
     */
    private void routeSoundboard(WebSocket connection, UUID sender, long stream, long sequence, ByteBuffer message) {
        if (!routingSettings.soundboardEnabled()) {
            return;
        }
        if (mutes.silenced(sender, locations.isMuteExempt(sender))) {
            notifyPermissionDenied(sender, lastMuteNotice,
                    mutes.explain(sender, locations.isMuteExempt(sender)));
            return;
        }
        if (!locations.canSoundboard(sender)) {
            notifyPermissionDenied(sender, lastSoundboardDenialNotice, Line.of(Messages.SOUNDBOARD_DENIED));
            return;
        }

        long now = System.nanoTime();
        Map<Long, Long> activeStreams = activeSoundboardStreams.computeIfAbsent(sender, ignored -> new ConcurrentHashMap<>());
        // Streams silent for more than 10 s are expired. The loop works on a copy of the entries,
        // and the two-argument remove skips an entry whose timestamp a concurrent frame has just
        // refreshed.
        for (Map.Entry<Long, Long> entry : List.copyOf(activeStreams.entrySet())) {
            if (now - entry.getValue() > 10_000_000_000L
                    && activeStreams.remove(entry.getKey(), entry.getValue())) {
                removeSoundboardRoute(sender, entry.getKey());
            }
        }

        // Only the first frame of a stream counts as a trigger. A version 1 client within 300 ms
        // of its last trigger is ignored, and otherwise its new sound replaces all active ones. A
        // version 2 client may have ten streams at once, and an eleventh new stream is dropped.
        if (!activeStreams.containsKey(stream)) {
            // Version 1 clients play one sound at a time with a minimum gap between triggers;
            // version 2 clients may run up to ten at once.
            if (!concurrentSoundboardClients.contains(connection)) {
                Long lastTrigger = lastSoundboardTriggerNanos.get(sender);
                if (lastTrigger != null
                        && now - lastTrigger < TimeUnit.MILLISECONDS.toNanos(SoundboardProtocol.MIN_TRIGGER_INTERVAL_MILLIS)) {
                    return;
                }
                for (Long replaced : activeStreams.keySet()) {
                    removeSoundboardRoute(sender, replaced);
                }
                activeStreams.clear();
            } else if (activeStreams.size() >= SoundboardProtocol.MAX_CONCURRENT_STREAMS) {
                return;
            }
            lastSoundboardTriggerNanos.put(sender, now);
        }
        // Every accepted frame refreshes its stream's timestamp, which keeps the stream alive
        // through the 10 s expiry above.
        activeStreams.put(stream, now);

        VoiceRoutingSettings settings = routingSettings;
        LocationSource.Location senderLoc = locations.get(sender);
        if (senderLoc == null) {
            return;
        }
        // Each sound gets its own key, separate from the sender's microphone key and from their
        // other sounds. Listeners therefore hold a separate route and queue slot for each sound,
        // and removeSoundboardRoute can find them again.
        UUID originKey = soundboardOriginKey(sender, stream);
        soundboardRouteKeys.computeIfAbsent(sender, ignored -> ConcurrentHashMap.newKeySet()).add(originKey);

        for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
            WebSocket other = entry.getKey();
            // All of the sender's own connections are skipped by comparing UUIDs, the socket that
            // sent the frame included.
            if (entry.getValue().equals(sender) || !other.isOpen()) continue;
            LocationSource.Location otherLocation = locations.get(entry.getValue());
            Map<UUID, Route> listenerRoutes = routes.get(other);
            if (listenerRoutes == null) continue;

            // Soundboard audio always uses the NORMAL tier and has no broadcast override, so its
            // gain is governed only by groups, distance and the listener's deafen state.
            int gain = routableGain(sender, senderLoc, entry.getValue(), otherLocation,
                    deafened.contains(other), settings);
            if (gain > 0 && !locations.canListen(entry.getValue())) {
                notifyPermissionDenied(entry.getValue(), lastListenDenialNotice, Line.of(Messages.LISTEN_DENIED));
                gain = 0;
            }
            if (gain == 0) {
                listenerRoutes.remove(originKey);
                AudioSendQueue queue = outbound.get(other);
                if (queue != null) queue.removeSpeaker(originKey);
                continue;
            }

            boolean grouped = groups.audibility(sender, entry.getValue()) == VoiceGroups.Audibility.GROUP;
            float dx = grouped ? 0.0F : (float) (senderLoc.x() - otherLocation.x());
            float dz = grouped ? 0.0F : (float) (senderLoc.z() - otherLocation.z());
            synchronized (other) {
                if (!other.isOpen()) continue;
                AudioSendQueue queue = outbound.get(other);
                if (queue == null) continue;
                boolean v2 = sequenced.contains(other);
                boolean spatial = spatialClients.contains(other);
                ByteBuffer relay = ByteBuffer.allocate((spatial ? 1 : 0)
                        + 25 + (v2 ? VoiceProtocol.SEQUENCE_BYTES : 0) + message.remaining());
                if (spatial) {
                    // Kind 2 marks soundboard audio to spatial listeners, as opposed to kind 0 for
                    // the microphone.
                    relay.put((byte) 2);
                }
                relay.putLong(sender.getMostSignificantBits());
                relay.putLong(sender.getLeastSignificantBits());
                relay.put((byte) gain);
                relay.putFloat(dx);
                relay.putFloat(dz);
                // Soundboard frames come only from spatial clients, which are always sequenced, so
                // the stream is positive and needs none of the zero-stream case the microphone
                // path handles.
                if (v2) {
                    Route route = listenerRoutes.get(originKey);
                    if (route == null || route.sourceStream() != stream) {
                        route = new Route(stream, ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE));
                        listenerRoutes.put(originKey, route);
                    }
                    relay.putLong(route.listenerStream()).putLong(sequence);
                }
                relay.put(message.duplicate());
                relay.flip();
                queue.offerOwned(originKey, relay, System.nanoTime());
            }
        }
    }

    /**
     * Combines the player's UUID and the stream id deterministically, so the same pair always
     * gives the same key; the cleanup methods depend on that to find routes they did not record.
     */
    protected static UUID soundboardOriginKey(UUID player, long stream) {
        return new UUID(player.getMostSignificantBits() ^ 0x536F756E64626F61L ^ stream,
                player.getLeastSignificantBits() ^ Long.rotateLeft(stream, 29));
    }

    /**
     * Removes the key from the player's tracked set, from every listener's route map and from
     * every send queue, so the sound's pending frames are discarded everywhere.
     */
    private void removeSoundboardRoute(UUID player, long stream) {
        UUID key = soundboardOriginKey(player, stream);
        Set<UUID> keys = soundboardRouteKeys.get(player);
        if (keys != null) keys.remove(key);
        routes.values().forEach(route -> route.remove(key));
        outbound.values().forEach(queue -> queue.removeSpeaker(key));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Every text frame, authenticated or not, goes through handleStatus with the current time,
        // and handleStatus's rate limit applies to every one.
        handleStatus(conn, message, System.nanoTime());
    }

    /**
     * Logs at most once a minute per connection; other ignored messages in that minute are dropped
     * without a line.
     */
    private void ignoreControlMessage(WebSocket conn, String message, String why) {
        long now = System.nanoTime();
        Long last = lastIgnoredNotice.get(conn);
        if (last != null && now - last < 60_000_000_000L) {
            return;
        }
        lastIgnoredNotice.put(conn, now);

        UUID player = connectionToPlayer.get(conn);
        // A hostile client chooses the bytes and their log reaches the console verbatim, so
        // cap the length and drop control characters before the preview goes anywhere.
        String shown = message.length() > 80 ? message.substring(0, 80) + "..." : message;
        logWarning("Ignored a voice control message from "
                + (player == null ? "an unauthenticated connection" : player)
                + " (" + why + "): \"" + shown.replaceAll("\\p{Cntrl}", "?") + "\"");
    }

    /** Accumulated rate-limit drop counts and window starts, per connection. */
    private final Map<WebSocket, long[]> overLimit = new ConcurrentHashMap<>();

    /** The hidden-players revision the current rosters and group snapshots were built from. */
    private volatile long lastHiddenRevision;

    /** How many refused connections are logged each minute before the rest are only counted. */
    private static final int REFUSALS_LOGGED_PER_MINUTE = 20;

    /**
     * The window starts 60 s in the past, so the first drop is logged at once with a count of 1.
     * Drops during the next minute are only counted, and the first drop after that minute logs the
     * whole count. Example: 30 drops over the minute and one more after it log "Dropped 31".
     */
    private void overRateLimit(WebSocket conn, UUID sender, boolean soundboard) {
        long now = System.nanoTime();
        long[] cell = overLimit.computeIfAbsent(conn, c -> new long[]{0, now - 60_000_000_000L});
        long dropped;
        String what;
        String noun;
        synchronized (cell) {
            cell[0] += 1;
            if (now - cell[1] < 60_000_000_000L) {
                return;
            }
            dropped = cell[0];
            cell[0] = 0;
            cell[1] = now;
            what = soundboard ? " soundboard" : " microphone";
            noun = dropped == 1 ? "" : "s";
        }
        // Not a reason to drop the connection: a client behind a network stall delivers a
        // burst of frames it buffered while blocked, all at once, and that must not cost it
        // the voice it came back for. A misbehaving client hits this every window, and the
        // line says so.
        logWarning("Dropped " + dropped + what + " packet" + noun + " from " + sender
                + " over the rate limit. A few at a time is a network stall delivering buffered"
                + " audio at once and is harmless; a steady stream is a misbehaving client.");
    }

    /**
     * Public and time-parameterised, so a caller can supply the clock. Unregistered connections
     * have no limiter and are not throttled here, but every branch below ignores them. Commands
     * are dispatched by prefix, and deafen is accepted only in its exact forms ending in 1 or 0.
     */
    public void handleStatus(WebSocket conn, String message, long now) {
        AudioRateLimit limit = statusRateLimits.get(conn);
        if (limit != null && !limit.accept(1, now)) {
            conn.close(4008, "control message flood");
            return;
        }
        if (message.startsWith("SSVC_GROUP_V1:")) {
            handleGroupCommand(conn, message, now);
            return;
        }
        if (message.startsWith("SSVC_RANGE_V1:")) {
            handleRangeCommand(conn, message, now);
            return;
        }
        if (message.startsWith("SSVC_BROADCAST_V1:")) {
            handleBroadcastCommand(conn, message);
            return;
        }
        if (!connectionToPlayer.containsKey(conn) || !statusClients.contains(conn)
                || !(message.equals("SSVC_DEAFEN_V1:1") || message.equals("SSVC_DEAFEN_V1:0"))) {
            ignoreControlMessage(conn, message,
                    statusClients.contains(conn) ? "not a known control message"
                        : "this connection did not negotiate status messages");
            return;
        }
        // Deafening and pruning the listener's routes happen under the connection lock the relay
        // also takes, so no frame is queued after the routes are cleared.
        synchronized (conn) {
            // The return value of add or remove shows whether anything changed; a repeated deafen
            // or undeafen stops here without publishing.
            boolean changed = message.endsWith("1") ? deafened.add(conn) : deafened.remove(conn);
            if (!changed) return;
            Map<UUID, Route> route = routes.get(conn);
            if (route != null) {
                AudioSendQueue queue = outbound.get(conn);
                if (queue != null) {
                    // The listener's pending frames from every route are purged before the routes
                    // are cleared, so after an undeafen each sender starts on a new listener
                    // stream.
                    route.keySet().forEach(queue::removeSpeaker);
                }
                route.clear();
            }
        }
        // Throttled per connection: a second toggle within 250 ms only marks the roster dirty for
        // the next flush.
        publishStatusChange(conn, now);
    }

    /**
     * The request's key names whose broadcast changes, and it need not be the sender. Only the
     * sender's permission is checked here, and setBroadcasting then enforces the feature switch
     * and the target's connection.
     */
    private void handleBroadcastCommand(WebSocket conn, String message) {
        UUID sender = connectionToPlayer.get(conn);
        if (sender == null || !statusClients.contains(conn)) {
            ignoreControlMessage(conn, message, "this connection did not negotiate status messages");
            return;
        }
        Map.Entry<UUID, Boolean> request = VoiceStatus.parseBroadcast(message);
        if (request == null) {
            ignoreControlMessage(conn, message, "not a broadcast request");
            return;
        }
        // Only a player allowed to broadcast may start or stop one.
        if (!locations.canBroadcast(sender)) {
            ignoreControlMessage(conn, message, "this player may not start or stop broadcasts");
            return;
        }
        setBroadcasting(request.getKey(), request.getValue());
    }

    /**
     * Publishes the roster at most once per interval per connection; a change inside the interval
     * marks the roster dirty for the next flush.
     */
    private void publishStatusChange(WebSocket conn, long now) {
        Long last = lastStatusPublish.get(conn);
        if (last != null && now - last < STATUS_PUBLISH_INTERVAL_NANOS) {
            rosterDirty.set(true);
            return;
        }
        lastStatusPublish.put(conn, now);
        publishRoster();
    }

    /**
     * A tier change is sent to others only through the status rows, so an unchanged tier publishes
     * nothing.
     */
    private void handleRangeCommand(WebSocket conn, String message, long now) {
        if (!connectionToPlayer.containsKey(conn) || !statusClients.contains(conn)) {
            ignoreControlMessage(conn, message, "this connection did not negotiate status messages");
            return;
        }
        VoiceRange tier = RangeProtocol.parseCommand(message);
        if (tier == null) {
            ignoreControlMessage(conn, message, "not a range tier this server knows");
            return;
        }
        // Normal clears the entry rather than storing an explicit entry: no state stands
        // between a speaker and "the configured range", which is the whole point of the tier.
        VoiceRange previous = tier == VoiceRange.NORMAL
                ? speakerRanges.remove(conn) : speakerRanges.put(conn, tier);
        if (previous != tier && (previous != null || tier != VoiceRange.NORMAL)) {
            publishStatusChange(conn, now);
        }
    }

    /**
     * Applies one group command under the connection's own player and permissions. Commands are
     * throttled per connection, and whatever a message claims is checked against the player's
     * permissions and group ownership here.
     */
    private void handleGroupCommand(WebSocket conn, String message, long now) {
        UUID player = connectionToPlayer.get(conn);
        if (player == null || !groupClients.contains(conn) || !groups.enabled()) {
            ignoreControlMessage(conn, message,
                    !groups.enabled() ? "voice groups are switched off on this server"
                            : "this connection did not negotiate voice groups");
            return;
        }
        // The throttle is stamped before parsing, so a malformed command also uses up the
        // connection's 200 ms slot.
        Long last = lastGroupCommand.get(conn);
        if (last != null && now - last < GROUP_COMMAND_INTERVAL_NANOS) {
            return;
        }
        lastGroupCommand.put(conn, now);

        GroupProtocol.Command command = GroupProtocol.parseCommand(message);
        if (command == null) {
            ignoreControlMessage(conn, message, "not a group command this server knows");
            return;
        }
        // LEAVE is the only verb a player without group permission may use. Everything else gets
        // NO_PERMISSION and a forced snapshot that shows the client its capabilities.
        boolean admin = locations.canAdministerGroups(player);
        if (!admin && !locations.canUseGroups(player) && command.verb() != GroupProtocol.Verb.LEAVE) {
            sendGroupResult(conn, command.verb(), VoiceGroups.Result.NO_PERMISSION);
            publishGroups(true);
            return;
        }

        // Each verb checks authority at the level it needs: admins pass every owner check, owners
        // may change their own group, and CREATE also depends on the create permission. MOVE is
        // admin-only.
        VoiceGroups.Result result = switch (command.verb()) {
            case LIST -> VoiceGroups.Result.OK;
            case LEAVE -> groups.leave(player);
            case JOIN -> groups.join(player, command.group(), command.password(), admin);
            case CREATE -> !admin && !locations.canCreateGroups(player)
                    ? VoiceGroups.Result.NO_PERMISSION
                    : groups.create(player, command.name(), command.password(), command.type(), command.persistent());
            case REMOVE -> !admin && !groups.isOwner(player, command.group())
                    ? VoiceGroups.Result.NO_PERMISSION
                    : groups.remove(command.group());
            case TYPE -> !admin && !groups.isOwner(player, command.group())
                    ? VoiceGroups.Result.NO_PERMISSION
                    : groups.setType(command.group(), command.type());
            // A null group means the target is taken out of their group. Otherwise the target is
            // joined with no password and with the admin flag set.
            case MOVE -> !admin ? VoiceGroups.Result.NO_PERMISSION
                    : command.group() == null ? groups.leave(command.target())
                        : groups.join(command.target(), command.group(), null, true);
            // A target who is not on voice and one hidden from the inviter both get NOT_FOUND, so
            // an invite cannot reveal a hidden player.
            case INVITE -> !isOnVoice(command.target())
                        || locations.isHiddenFrom(command.target(), player)
                    ? VoiceGroups.Result.NOT_FOUND
                    : groups.invite(player, command.target());
            case ACCEPT -> groups.acceptInvitation(player, command.group());
            case DECLINE -> groups.declineInvitation(player, command.group());
            case RENAME -> !admin && !groups.isOwner(player, command.group())
                    ? VoiceGroups.Result.NO_PERMISSION
                    : groups.rename(command.group(), command.name());
            case PASSWORD -> !admin && !groups.isOwner(player, command.group())
                    ? VoiceGroups.Result.NO_PERMISSION
                    : groups.setPassword(command.group(), command.password(), true);
            case PERSIST -> !admin && !groups.isOwner(player, command.group())
                    ? VoiceGroups.Result.NO_PERMISSION
                    : groups.setPersistent(command.group(), command.persistent(), true);
            case KICK -> !admin && !groups.isOwner(player, command.group())
                    ? VoiceGroups.Result.NO_PERMISSION
                    : groups.kick(command.group(), command.target());
            case OWNER -> !admin && !groups.isOwner(player, command.group())
                    ? VoiceGroups.Result.NO_PERMISSION
                    : groups.setOwner(command.group(), command.target());
        };
        sendGroupResult(conn, command.verb(), result);
        // A snapshot is forced after LIST, after any success and after a refusal. Any other
        // failure publishes only if the group revision moved.
        publishGroups(command.verb() == GroupProtocol.Verb.LIST || result.ok()
                || result == VoiceGroups.Result.NO_PERMISSION);
    }

    private boolean isOnVoice(UUID player) {
        return player != null && connectionToPlayer.containsValue(player);
    }

    /**
     * Sent under the connection's monitor, the same lock every other sender takes, so this text
     * frame is never written in the middle of another sender's write.
     */
    private void sendGroupResult(WebSocket conn, GroupProtocol.Verb verb, VoiceGroups.Result result) {
        synchronized (conn) {
            if (!conn.isOpen()) return;
            try {
                conn.send(GroupProtocol.encodeResult(verb, result));
            } catch (WebsocketNotConnectedException ignored) {
                // It closed between the check and the send -- nothing useful to do.
            }
        }
    }

    /** Publishes the groups to every group client if they changed since the last snapshot. */
    public void publishGroups() {
        publishGroups(false);
    }

    /**
     * @param force send a snapshot even when the group revision has not moved
     */
    private void publishGroups(boolean force) {
        if (groupClients.isEmpty()) {
            return;
        }
        long revision = groups.revision();
        if (!force && revision == publishedGroupRevision) {
            return;
        }
        publishedGroupRevision = revision;
        // With groups disabled every viewer gets an empty list, still with the capability flags
        // computed below.
        List<VoiceGroupInfo> all = groups.enabled() ? groups.snapshot() : List.of();
        String body = GroupProtocol.encodeGroups(all);
        for (WebSocket connection : groupClients) {
            UUID player = connectionToPlayer.get(connection);
            if (player == null) {
                continue;
            }
            // A player hidden from this viewer appears in no group the viewer can see.
            Predicate<UUID> shown = id -> id.equals(player)
                    || !locations.isHiddenFrom(id, player);
            // Nobody hidden means every viewer reads the body already built; per-viewer copies
            // are encoded only when someone is hidden.
            String visible = all.stream().allMatch(group -> group.members().stream().allMatch(shown)
                    && (group.owner() == null || shown.test(group.owner())))
                        ? body : GroupProtocol.encodeGroups(visibleGroups(all, shown));
            // Capabilities are decided per viewer from their permissions and the group settings.
            boolean admin = locations.canAdministerGroups(player);
            boolean canUse = groups.enabled() && (admin || locations.canUseGroups(player));
            // The flags sent are: may use groups, may create one (the server must allow
            // player-created groups, and the viewer must be an admin or hold both the use and
            // create permissions), is admin, and may invite. Pending invitations are included only
            // for a viewer who may use groups.
            pendingGroupSnapshots.put(connection, GroupProtocol.withCapabilities(visible, canUse,
                    groups.enabled() && groups.settings().allowPlayerCreated()
                        && (admin || locations.canUseGroups(player) && locations.canCreateGroups(player)),
                    groups.enabled() && admin,
                    canUse && groups.settings().allowInvites(),
                    canUse ? groups.invitationsFor(player) : List.of()));
        }
        flushGroups();
    }

    /**
     * Hidden players are removed from member lists and a hidden owner becomes null, but a group is
     * still listed when all of its members are hidden.
     */
    private static List<VoiceGroupInfo> visibleGroups(List<VoiceGroupInfo> groups,
                                                      Predicate<UUID> shown) {
        return groups.stream()
                .map(group -> new VoiceGroupInfo(group.id(), group.name(), group.type(),
                        group.passwordProtected(), group.persistent(),
                        group.owner() != null && shown.test(group.owner()) ? group.owner() : null,
                        group.members().stream().filter(shown).collect(Collectors.toSet())))
                .toList();
    }

    /**
     * Sends each client the snapshot it is still owed, and forgets it only once it is actually
     * queued -- one the socket will not take this round is taken on the next, or on whatever
     * next rewrites the snapshot, whichever comes first. Skipping rather than failing is what
     * keeps a client that has stopped reading from cutting audio for the rest of them.
     */
    private void flushGroups() {
        // Removal uses both key and value, so a newer snapshot that publishGroups wrote while this
        // one was being sent is kept for the next flush.
        pendingGroupSnapshots.forEach((connection, snapshot) -> {
            synchronized (connection) {
                if (!connection.isOpen()) {
                    pendingGroupSnapshots.remove(connection, snapshot);
                    return;
                }
                // A socket that still has buffered data is skipped and keeps its pending snapshot,
                // so a client that has stopped reading does not grow its backlog.
                if (connection.hasBufferedData()) {
                    return;
                }
                try {
                    connection.send(snapshot);
                    pendingGroupSnapshots.remove(connection, snapshot);
                } catch (WebsocketNotConnectedException ignored) {
                }
            }
        });
    }

    /** The channel groups, as administered from the console. */
    public VoiceGroups groups() {
        return groups;
    }

    /** Whether this player may be bridged, as the platform decides. */
    public boolean canBridge(UUID player) {
        return locations.canBridge(player);
    }

    /** Who is silenced. */
    public VoiceMutes mutes() {
        return mutes;
    }

    /**
     * Switches a broadcast on or off, from the command or the client's own toggle alike.
     * The caller checks the player's permission; this only enforces the configured feature.
     */
    public boolean setBroadcasting(UUID playerId, boolean on) {
        if (on && (!routingSettings.broadcastEnabled() || !isConnected(playerId))) {
            return false;
        }
        boolean changed = on ? broadcasters.add(playerId) : broadcasters.remove(playerId);
        if (changed && on && !isConnected(playerId)) {
            broadcasters.remove(playerId);
            return false;
        }
        if (changed) {
            rosterDirty.set(true);
        }
        // A player whose client shows the broadcast state on screen is not also told in chat.
        if (changed && isActive() && !toldOnScreen(playerId)) {
            lastBroadcastNotice.put(playerId, System.nanoTime());
            onPermissionDenied(playerId,
                    Line.of(on ? Messages.BROADCASTING : Messages.BROADCAST_ENDED));
        }
        return changed;
    }

    public boolean isBroadcasting(UUID playerId) {
        return broadcasters.contains(playerId);
    }

    /** Whether one of this player's clients said it shows the broadcast state on screen. */
    private boolean toldOnScreen(UUID playerId) {
        for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
            if (entry.getValue().equals(playerId)
                    && broadcastUiClients.contains(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy, so callers such as setRoutingSettings can switch broadcasts off while iterating over
     * it.
     */
    public Set<UUID> broadcasters() {
        return Set.copyOf(broadcasters);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        micRateLimits.remove(conn);
        soundboardRateLimits.remove(conn);
        concurrentSoundboardClients.remove(conn);
        clearStatus(conn);
        sequenced.remove(conn);
        routes.remove(conn);
        pendingRosters.remove(conn);
        failPingProbe(conn);
        UUID player = connectionToPlayer.remove(conn);
        Long openedAt = connectedAt.remove(conn);
        clientAddresses.remove(conn);
        AudioSendQueue queue = outbound.remove(conn);
        if (queue != null) {
            queue.close();
        }
        // An unauthenticated connection, or one revokePlayer has already unmapped, leaves no
        // roster or per-player state to handle.
        if (player == null) {
            return;
        }
        // Cleanup and the leave line come together, and only once the map says whether the
        // player really left or was handed over to a newer connection.
        Runnable departed = () -> {
            // Checked when the task runs, not at close, so a replacement connection registered in
            // between causes a hand-over and the player's groups, broadcast and routes are kept.
            boolean handedOver = connectionToPlayer.containsValue(player);
            if (!handedOver) {
                cleanupPlayerAudioState(player, true);
            }
            diagnostics.disconnected(player, code, reason, remote);
            String detail = "code " + code
                    + (reason == null || reason.isBlank() ? "" : " " + reason.replaceAll("\\p{Cntrl}", "?"))
                    + (remote ? ", by client" : ", by server")
                    + (openedAt == null ? "" :
                        ", after " + ListenerDiagnostics.uptime(System.nanoTime() - openedAt));
            logInfo(handedOver
                    ? "Voice client moved to its new connection: " + player
                        + " (previous one closed, " + detail + ")"
                    : "Voice client disconnected: " + player + " (" + detail + ")");
            publishRoster();
        };
        // With no sender thread, or one that is shut down, the departure work runs inline on the
        // closing thread.
        ScheduledExecutorService sender = audioSender;
        if (sender != null && !sender.isShutdown()) {
            try {
                // Run on the sender thread so the cleanup is ordered with the other status work there.
                sender.execute(() -> {
                    try {
                        departed.run();
                    } catch (RuntimeException e) {
                        logWarning("Could not clean up after " + player + ": " + e);
                    }
                });
                return;
            } catch (RejectedExecutionException raced) {
                // The sender stopped between the check and execute; clean up here instead.
            }
        }
        departed.run();
    }

    /**
     * Holds the token lock for the whole of the revocation. The location is removed first, so
     * onOpen's check fails for any token still in flight, and then the player's tokens are
     * removed. Each connection is unmapped with the two-argument remove before it is closed, so
     * its later onClose finds no player and returns early.
     */
    public void revokePlayer(UUID player) {
        synchronized (pendingTokens) {
            locations.remove(player);
            pendingTokens.entrySet().removeIf(pendingToken -> pendingToken.getValue().playerUuid().equals(player));
            for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
                if (entry.getValue().equals(player) && connectionToPlayer.remove(entry.getKey(), player)) {
                    micRateLimits.remove(entry.getKey());
                    soundboardRateLimits.remove(entry.getKey());
                    concurrentSoundboardClients.remove(entry.getKey());
                    clearStatus(entry.getKey());
                    sequenced.remove(entry.getKey());
                    routes.remove(entry.getKey());
                    pendingRosters.remove(entry.getKey());
                    failPingProbe(entry.getKey());
                    AudioSendQueue queue = outbound.remove(entry.getKey());
                    if (queue != null) {
                        queue.close();
                    }
                    entry.getKey().close(4003, "player left the game");
                }
            }
        }
        // Per-player cleanup and the roster publish run after the lock is released, on the
        // caller's thread.
        cleanupPlayerAudioState(player);
        publishRoster();
    }

    /**
     * Release whoever is waiting on a test its client will now never answer, so the command can end.
     * Completing rather than cancelling is the point: the caller gets a value it can print, not an
     * exception to explain.
     */
    private void failPingProbe(WebSocket conn) {
        PingProbe probe = pingProbes.remove(conn);
        if (probe != null) {
            probe.roundTrip.complete(-1L);
        }
    }

    private void cleanupPlayerAudioState(UUID player) {
        cleanupPlayerAudioState(player, true);
    }

    /**
     * leftVoice decides whether group membership and broadcasting also end. Routes, queued frames
     * and throttles are dropped in either case, including every soundboard key recorded for the
     * player.
     */
    private void cleanupPlayerAudioState(UUID player, boolean leftVoice) {
        onMicrophoneGone(player);
        if (leftVoice) {
            groups.disconnected(player);
            publishGroups();
            if (broadcasters.remove(player)) {
                rosterDirty.set(true);
            }
        }
        // The player's soundboard keys are taken out first and then removed from every listener's
        // routes and queue, together with the player's microphone key.
        Set<UUID> soundboardKeys = soundboardRouteKeys.remove(player);
        routes.values().forEach(route -> {
            route.remove(player);
            if (soundboardKeys != null) soundboardKeys.forEach(route::remove);
        });
        outbound.values().forEach(q -> {
            q.removeSpeaker(player);
            if (soundboardKeys != null) soundboardKeys.forEach(q::removeSpeaker);
        });
        lastMicrophoneNanos.remove(player);
        lastSpeakDenialNotice.remove(player);
        lastListenDenialNotice.remove(player);
        lastSoundboardDenialNotice.remove(player);
        lastMuteNotice.remove(player);
        lastBroadcastNotice.remove(player);
        activeSoundboardStreams.remove(player);
        lastSoundboardTriggerNanos.remove(player);
    }

    /**
     * Each throttle map stores per-player timestamps of its own, so one kind of notice does not
     * delay another. Example: a speak denial at 0 s and again at 3 s sends one notice, and a third
     * at 6 s sends another.
     */
    protected final void notifyPermissionDenied(UUID playerId, Map<UUID, Long> throttle, Line message) {
        long now = System.nanoTime();
        Long last = throttle.get(playerId);
        if (last != null && now - last < DENIAL_NOTICE_COOLDOWN_NANOS) return;
        throttle.put(playerId, now);

        // The throttle is updated even while inactive; only the notice itself is skipped.
        if (!isActive()) return;
        onPermissionDenied(playerId, message);
    }

    protected void onPermissionDenied(UUID playerId, Line message) {}

    /** Builds one roster message; {@code shown} filters out identities this viewer must not see. */
    private static String roster(Set<UUID> ids, Map<UUID, String> names, Predicate<UUID> shown) {
        StringBuilder message = new StringBuilder("SSVC_PLAYERS_V1\n");
        for (UUID id : ids) {
            String name = names.get(id);
            if (name != null && shown.test(id)) {
                message.append(id).append(' ').append(name).append('\n');
            }
        }
        return message.toString();
    }

    /**
     * Ids come from open connections only and are collected into a TreeSet, so the roster lists
     * players in a stable order. Every mapped connection is a viewer, closed ones included, and
     * flushRosters later discards those.
     */
    private void publishRoster() {
        // Outside a serving lifetime there is nobody to notify.
        if (!isActive()) return;
        Set<UUID> ids = connectionToPlayer.entrySet().stream()
                .filter(entry -> entry.getKey().isOpen())
                .map(Map.Entry::getValue)
                .collect(Collectors.toCollection(TreeSet::new));
        withPlayerNames(ids, names -> {
            // With nobody hidden, every viewer reads the same roster and status, built once;
            // a filtered copy is built only for a viewer from whom someone is hidden.
            String everyone = roster(ids, names, id -> true);
            String everyoneStatus = statusRow();
            for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
                WebSocket connection = entry.getKey();
                UUID viewer = entry.getValue();
                // You are always visible to yourself.
                Predicate<UUID> shown = id ->
                        id.equals(viewer) || !locations.isHiddenFrom(id, viewer);
                // A viewer is filtered only when at least one listed player is hidden from them;
                // the viewer always counts as shown.
                boolean filtered = ids.stream().anyMatch(shown.negate());
                String roster = filtered ? roster(ids, names, shown) : everyone;
                String status = filtered ? statusRow(shown) : everyoneStatus;
                // Status clients also receive the four status rows after the roster.
                pendingRosters.put(connection, statusClients.contains(connection) ? roster + status : roster);
            }
            flushRosters();
        });
    }

    /** Sends each status client its mute state whenever that state changed. */
    private void flushMutes() {
        long now = System.currentTimeMillis();
        for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
            WebSocket connection = entry.getKey();
            if (!statusClients.contains(connection)) continue;
            UUID player = entry.getValue();
            boolean exempt = locations.isMuteExempt(player);
            String signature = MuteProtocol.signature(mutes, player, exempt);
            if (signature.equals(sentMutes.get(connection))) {
                // Unrelated membership changes must not replay state that the client already holds.
                continue;
            }
            synchronized (connection) {
                if (!connection.isOpen() || connection.hasBufferedData()) continue;
                try {
                    // Send before caching so a transient failure is retried by the next flush
                    // rather than hidden by an optimistic signature.
                    connection.send(MuteProtocol.encode(mutes, player, exempt, now));
                    sentMutes.put(connection, signature);
                } catch (WebsocketNotConnectedException ignored) {
                    // It will be removed by onClose. Never let one closing client block the flush.
                }
            }
        }
        // Do not accumulate signatures for connections that vanished without an ordered close.
        sentMutes.keySet().removeIf(connection -> !connectionToPlayer.containsKey(connection));
    }

    /** Offers the enabled tiers to each status client whenever the effective offer changes. */
    private void flushRangeOffers() {
        // Built once per flush from the current settings. The same string goes to every status
        // client whose cached offer differs from it.
        String offer = RangeProtocol.encodeOffer(routingSettings.tiers());
        for (WebSocket connection : connectionToPlayer.keySet()) {
            if (!statusClients.contains(connection)) continue;
            if (offer.equals(sentRangeOffers.get(connection))) continue;
            synchronized (connection) {
                if (!connection.isOpen() || connection.hasBufferedData()) continue;
                try {
                    // Cache only after the send succeeds, as with mute state.
                    connection.send(offer);
                    sentRangeOffers.put(connection, offer);
                } catch (WebsocketNotConnectedException ignored) {
                    // Closed clients are collected by onClose.
                }
            }
        }
        sentRangeOffers.keySet().removeIf(connection -> !connectionToPlayer.containsKey(connection));
    }

    /**
     * Each status client is told whether its player may broadcast: 1 only when the feature is on
     * and the player holds the permission. The line is resent whenever either of those changes.
     */
    private void flushBroadcastAdmin() {
        for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
            WebSocket connection = entry.getKey();
            if (!statusClients.contains(connection)) continue;
            boolean may = routingSettings.broadcastEnabled() && locations.canBroadcast(entry.getValue());
            String line = "SSVC_BROADCAST_ADMIN_V1:" + (may ? 1 : 0);
            if (line.equals(sentBroadcastAdmin.get(connection))) continue;
            synchronized (connection) {
                if (!connection.isOpen() || connection.hasBufferedData()) continue;
                try {
                    connection.send(line);
                    sentBroadcastAdmin.put(connection, line);
                } catch (WebsocketNotConnectedException ignored) {
                    // Closed clients are collected by onClose.
                }
            }
        }
        sentBroadcastAdmin.keySet().removeIf(connection -> !connectionToPlayer.containsKey(connection));
    }

    /** Sends the client-add-on ids each status client has not yet seen. */
    private void flushAddonOffers() {
        // The offer lists the union of advertised and required add-ons, and the requirement line
        // lists only the required ones. Each has its own cache, so if one send fails the other
        // one's cache is not lost.
        String offer = AddonProtocol.encode(
                AddonProtocol.union(advertisedAddons, requiredAddons));
        String requirement = AddonProtocol.encodeRequired(requiredAddons);
        for (WebSocket connection : connectionToPlayer.keySet()) {
            if (!statusClients.contains(connection)) continue;
            synchronized (connection) {
                if (!connection.isOpen() || connection.hasBufferedData()) continue;
                try {
                    if (!offer.equals(sentAddonOffers.get(connection))) {
                        connection.send(offer);
                        sentAddonOffers.put(connection, offer);
                    }
                    if (!requirement.equals(sentAddonRequirements.get(connection))) {
                        connection.send(requirement);
                        sentAddonRequirements.put(connection, requirement);
                    }
                } catch (WebsocketNotConnectedException ignored) {
                    // Closed clients are collected by onClose.
                }
            }
        }
        sentAddonOffers.keySet().removeIf(connection -> !connectionToPlayer.containsKey(connection));
        sentAddonRequirements.keySet().removeIf(connection -> !connectionToPlayer.containsKey(connection));
    }

    /**
     * Sends the configured cinema screens to each status client that has not seen the current set.
     * While anything is playing, every client is sent them again every five seconds.
     */
    private void flushScreens() {
        // The payload is encoded lazily, only once some client turns out to need it, and at most
        // once per flush.
        List<CinemaProtocol.Screen> current = cinema.snapshot();
        String signature = CinemaProtocol.signature(current);
        long now = System.nanoTime();
        boolean playing = current.stream().anyMatch(CinemaProtocol.Screen::playing);
        // While anything is playing, resend periodically so a client that missed the frame
        // still gets the screens. Idle, the signature alone governs so a static config is sent once.
        boolean resync = playing && now - screensPublishedAt >= SCREEN_RESYNC_NANOS;
        if (resync) {
            sentScreens.clear();
            screensPublishedAt = now;
        }

        String message = null;
        for (WebSocket connection : connectionToPlayer.keySet()) {
            if (!statusClients.contains(connection)) continue;
            if (signature.equals(sentScreens.get(connection))) continue;
            if (message == null) {
                message = CinemaProtocol.encode(current);
            }
            synchronized (connection) {
                if (!connection.isOpen() || connection.hasBufferedData()) continue;
                try {
                    connection.send(message);
                    sentScreens.put(connection, signature);
                } catch (WebsocketNotConnectedException ignored) {
                    // Closed clients are collected by onClose.
                }
            }
        }
        sentScreens.keySet().removeIf(connection -> !connectionToPlayer.containsKey(connection));
    }

    /** Pushes the cinema screens to every connected client now -- after a screen command changes play state. */
    public void publishScreensNow() {
        // Runs on the caller's thread, with the same skip for buffered sockets as the periodic
        // flush. What each client was last sent is forgotten first: the signature leaves the
        // position out, so a seek would otherwise be skipped.
        sentScreens.clear();
        flushScreens();
    }

    /**
     * Rebuilds the roster if it changed, then sends every pending status message to the clients
     * whose sockets have no buffered data.
     */
    public void flushRosters() {
        long hidden = locations.hiddenRevision();
        if (hidden != lastHiddenRevision) {
            lastHiddenRevision = hidden;
            // Who is hidden from whom changed: rebuild the roster and the group snapshots.
            rosterDirty.set(true);
            publishGroups(true);
        }
        if (rosterDirty.compareAndSet(true, false)) {
            publishRoster();
        }
        flushSpeakers();
        flushGroups();
        flushMutes();
        flushRangeOffers();
        flushBroadcastAdmin();
        flushAddonOffers();
        flushScreens();
        // A roster is removed only if it is still the one that was sent; a newer roster written
        // while sending stays for the next flush.
        pendingRosters.forEach((connection, roster) -> {
            synchronized (connection) {
                if (!connection.isOpen()) {
                    pendingRosters.remove(connection, roster);
                    return;
                }
                if (connection.hasBufferedData()) {
                    // Never queue behind a client that is not reading; the next flush retries.
                    return;
                }
                try {
                    connection.send(roster);
                    pendingRosters.remove(connection, roster);
                } catch (WebsocketNotConnectedException ignored) {
                    // Closed clients are collected by onClose.
                }
            }
        });
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            listenerFailure = ex;
            started.completeExceptionally(ex);
            onListenerFailure(ex);
            return;
        }
        UUID player = connectionToPlayer.get(conn);
        logWarning("Voice connection error from " + remote(conn)
                + (player == null ? "" : " (player " + player + ")")
                + ": " + ex.getClass().getSimpleName()
                + (ex.getMessage() == null ? "" : ": " + ex.getMessage()));
    }

    /**
     * At most {@link #REFUSALS_LOGGED_PER_MINUTE} refusal lines a minute, with the rest counted,
     * so a client that hammers the handshake cannot flood the log.
     */
    private final Object refusalLog = new Object();
    private long refusalWindowStart = System.nanoTime();
    private int refusalsInWindow;
    private long refusalsSuppressed;

    /**
     * Example: with 25 refusals in one minute, 20 are logged and 5 are counted. The first refusal
     * after the minute has passed logs a summary of the 5 before its own line.
     */
    private void logRefusal(String line) {
        String summary = null;
        synchronized (refusalLog) {
            long now = System.nanoTime();
            if (now - refusalWindowStart > 60_000_000_000L) {
                if (refusalsSuppressed > 0) {
                    summary = refusalsSuppressed + " more voice connections were refused in the"
                            + " last minute without a log line each";
                }
                refusalWindowStart = now;
                refusalsInWindow = 0;
                refusalsSuppressed = 0;
            }
            if (refusalsInWindow >= REFUSALS_LOGGED_PER_MINUTE) {
                refusalsSuppressed++;
                return;
            }
            refusalsInWindow++;
        }
        if (summary != null) logInfo(summary);
        logInfo(line);
    }

    /**
     * Prefers the address recorded at open, which may reflect a proxy header. Otherwise the raw
     * socket address is described, or a null when there is no connection.
     */
    private String remote(WebSocket conn) {
        String known = conn == null ? null : clientAddresses.get(conn);
        return known != null ? known
                : ClientAddress.describe(conn == null ? null : conn.getRemoteSocketAddress(), null);
    }

    /** The lock guarding the audio sender's start and stop. */
    Object lifecycleLock() {
        return lifecycleLock;
    }

    @Override
    public void run() {
        // Recorded before the loop starts so that stop can recognise a call made from the selector
        // thread.
        selectorThread = Thread.currentThread();
        super.run();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        Thread current = Thread.currentThread();
        // super.stop joins the selector and the worker threads, so called from one of them it would
        // wait on itself; there the stop is handed to a separate thread. Any other caller stops
        // synchronously.
        if (current != selectorThread && !(current instanceof WebSocketWorker)) {
            super.stop(timeout, closeMessage);
            return;
        }

        Thread stopper = new Thread(() -> {
            try {
                super.stop(Math.max(timeout, 1_000), closeMessage);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }, "telmeza-listener-stop");
        stopper.setDaemon(true);
        stopper.start();
    }

    /** Waits up to {@code millis} for the selector thread to exit, unless called from it. */
    public void awaitSelectorExit(long millis) throws InterruptedException {
        Thread selector = selectorThread;
        if (selector != null && selector != Thread.currentThread()) selector.join(millis);
    }

    @Override
    public void onStart() {
        synchronized (lifecycleLock) {
            if (senderStopped) return;
            audioSender = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "telmeza-relay-send");
                thread.setDaemon(true);
                return thread;
            });
            // An initial sample gives the per-second traffic figures a baseline before the first
            // periodic tick.
            traffic.sample(System.nanoTime(), handshakes.bytesIn(), handshakes.bytesOut());
            // Runs every second with a fixed delay: it sweeps stale handshakes, samples traffic
            // and checks slow listeners. Only the listener check is wrapped, so an exception in it
            // is logged instead of propagating.
            audioSender.scheduleWithFixedDelay(() -> {
                long now = System.nanoTime();
                handshakes.sweep(now);
                traffic.sample(now, handshakes.bytesIn(), handshakes.bytesOut());
                try {
                    checkSlowListeners(now);
                } catch (RuntimeException e) {
                    // Logged and contained, so the periodic task keeps running.
                    logWarning("Could not check listeners for lost audio: " + e);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
        diagnostics.started(System.nanoTime());
        InetSocketAddress bound = getAddress();
        logInfo("Voice WebSocket server listening on "
                + (bound == null ? "port " + getPort() : bound.getHostString() + ":" + getPort()));
        started.complete(null);
    }

    /**
     * Samples every listener's delivery counters and warns about those losing audio. Runs once a
     * second on the sender thread; the warned players are named through {@link #withPlayerNames}.
     */
    private void checkSlowListeners(long now) {
        Map<UUID, long[]> deliveries = new HashMap<>();
        for (Map.Entry<WebSocket, UUID> entry : connectionToPlayer.entrySet()) {
            AudioSendQueue queue = outbound.get(entry.getKey());
            if (queue == null || !entry.getKey().isOpen()) continue;
            // One player can hold two connections during a handoff; their losses are added up.
            deliveries.merge(entry.getValue(), queue.delivery(),
                    (a, b) -> new long[]{a[0] + b[0], a[1] + b[1]});
        }
        Map<UUID, SlowListeners.Losing> warn = slowListeners.sample(deliveries, now);
        // Drop listeners that left so the panel cannot keep naming them.
        slowListenerNames.keySet().retainAll(deliveries.keySet());
        if (warn.isEmpty()) return;
        // A player whose name has not resolved is logged and stored under their UUID string.
        withPlayerNames(warn.keySet(), names -> warn.forEach((player, losing) -> {
            String name = names.getOrDefault(player, player.toString());
            slowListenerNames.put(player, name);
            logWarning("Voice to " + name + " is losing audio: " + losing.percent()
                    + "% of frames (" + losing.lost() + ") in the last 10 s were dropped because their"
                    + " connection is not keeping up. /ssvc-server test " + name
                    + " shows their connection; this is logged at most every 5 minutes per player.");
        }));
    }

    /**
     * The players who have just been losing audio, as the send guard names them. Empty on a
     * healthy server, which is what it should read most of the time.
     */
    public List<String> losingListeners() {
        return slowListeners.losing().entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().percent(), a.getValue().percent()))
                .map(entry -> slowListenerNames.getOrDefault(entry.getKey(), entry.getKey().toString())
                        + " " + entry.getValue().percent() + "%")
                .toList();
    }

    /**
     * Drain some queued audio into the sockets.
     *
     * @return whether any queue still holds audio waiting for its socket to take it
     */
    public boolean flushAudio() {
        long now = System.nanoTime();
        boolean waiting = false;
        // Every client's queue drains each pass so no listener stalls another.
        for (AudioSendQueue queue : outbound.values()) {
            waiting |= queue.flush(now);
        }
        return waiting;
    }

    /** Collapses producer wakeups to one drain in flight. */
    private final AtomicBoolean drainScheduled = new AtomicBoolean();

    /** Schedules one drain on the sender thread shortly, unless one is already pending. */
    private void requestDrain() {
        if (!drainScheduled.compareAndSet(false, true)) return;
        ScheduledExecutorService sender = audioSender;
        try {
            if (sender != null) {
                sender.schedule(this::drain, 2, TimeUnit.MILLISECONDS);
                return;
            }
        } catch (RejectedExecutionException ignored) {
        }
        drainScheduled.set(false);
    }

    /**
     * When audio is still waiting, the flag is reset and another drain is scheduled. Otherwise the
     * flag is reset first and the queues are checked again, so a frame that arrived after the
     * flush looked still gets drained.
     */
    private void drain() {
        if (flushAudio()) {
            drainScheduled.set(false);
            requestDrain();
            return;
        }
        drainScheduled.set(false);
        // A frame may have been queued after the flush looked; drain again if so.
        for (AudioSendQueue queue : outbound.values()) {
            if (queue.pendingFrames() > 0) {
                requestDrain();
                return;
            }
        }
    }

    public void stopAudioSender() {
        stopAudioSender(true);
    }

    /**
     * Marks the sender stopped under the lock so onStart cannot create a new one. It waits up to
     * one second for queued work, fails the start future (no effect if it already completed), runs
     * the hook, clears per-connection state, forces the sender down and closes every queue.
     */
    public void stopAudioSender(boolean closeSpatial) {
        ScheduledExecutorService sender;
        synchronized (lifecycleLock) {
            senderStopped = true;
            sender = audioSender;
        }
        if (sender != null) {
            sender.shutdown();
            try {
                sender.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        started.completeExceptionally(new IllegalStateException("Voice listener stopped"));
        onStopped(closeSpatial);

        spatialClients.clear();
        speakerClients.clear();
        soundboardClients.clear();
        groupClients.clear();
        pendingGroupSnapshots.clear();
        lastGroupCommand.clear();
        groups.clear();
        concurrentSoundboardClients.clear();
        sentSpeakers.clear();
        if (sender != null) {
            sender.shutdownNow();
        }
        outbound.values().forEach(AudioSendQueue::close);
        outbound.clear();
        routes.clear();
        sequenced.clear();
        statusClients.clear();
        deafened.clear();
        lastStatusPublish.clear();
        statusRateLimits.clear();
        lastIgnoredNotice.clear();
        overLimit.clear();
        lastSpeakDenialNotice.clear();
        lastListenDenialNotice.clear();
        lastSoundboardDenialNotice.clear();
        activeSoundboardStreams.clear();
        soundboardRouteKeys.clear();
        lastSoundboardTriggerNanos.clear();
    }

    /**
     * Drops one connection's status, capability and cache entries. onClose and revokePlayer call
     * it together with their own removals of routing state.
     */
    private void clearStatus(WebSocket conn) {
        lastIgnoredNotice.remove(conn);
        overLimit.remove(conn);
        groupClients.remove(conn);
        pendingGroupSnapshots.remove(conn);
        lastGroupCommand.remove(conn);
        spatialClients.remove(conn);
        speakerClients.remove(conn);
        soundboardClients.remove(conn);
        sentSpeakers.remove(conn);
        statusClients.remove(conn);
        broadcastUiClients.remove(conn);
        deafened.remove(conn);
        speakerRanges.remove(conn);
        lastStatusPublish.remove(conn);
        statusRateLimits.remove(conn);
        sentRangeOffers.remove(conn);
        sentBroadcastAdmin.remove(conn);
        sentAddonOffers.remove(conn);
        sentAddonRequirements.remove(conn);
        sentScreens.remove(conn);
        sentMutes.remove(conn);
    }

    /** The status lines appended to the roster for status clients: deafened, whispering, shouting, broadcasting. */
    public String statusRow() {
        return statusRow(id -> true);
    }

    /**
     * Four lines, each a list of comma-separated UUIDs. The deafened, whispering and shouting
     * lists are sorted and deduplicated by join, while the broadcasting list follows the set's own
     * iteration order. Example: "SSVC_DEAFENED_V1 a,b" with an empty list yields "SSVC_DEAFENED_V1
     * " and nothing after the space.
     */
    private String statusRow(Predicate<UUID> shown) {
        return "SSVC_DEAFENED_V1 " + join(deafened.stream(), shown)
            + "\nSSVC_WHISPERING_V1 " + join(speakersAt(VoiceRange.WHISPER), shown)
            + "\nSSVC_SHOUTING_V1 " + join(speakersAt(VoiceRange.SHOUT), shown)
            + "\nSSVC_BROADCASTING_V1 "
            + broadcasters.stream().filter(shown).map(UUID::toString).collect(Collectors.joining(","))
            + "\n";
    }

    /** Speakers whose tier this listener is offered; a disabled tier arrives as nobody, not as a setting. */
    private Stream<WebSocket> speakersAt(VoiceRange tier) {
        // A disabled tier lists nobody, even if speakers still have it stored.
        if (!routingSettings.tiers().enabled(tier)) {
            return Stream.empty();
        }
        return speakerRanges.entrySet().stream()
                .filter(entry -> entry.getValue() == tier).map(Map.Entry::getKey);
    }

    /**
     * Turns connections into their players, drops unmapped ones and hidden ones, and lists each
     * remaining player once in UUID order.
     */
    private String join(Stream<WebSocket> connections, Predicate<UUID> shown) {
        return connections
            .map(connectionToPlayer::get)
            .filter(Objects::nonNull)
            .filter(shown)
            .distinct()
            .sorted()
            .map(UUID::toString)
            .collect(Collectors.joining(","));
    }

    public long getRelayDropped() {
        return relayDropped.get();
    }

    public int getConnectedCount() {
        return connectionToPlayer.size();
    }

    /**
     * The soundboard uses this overload, so its gain always uses the NORMAL range tier.
     */
    private int routableGain(
        UUID speaker,
        LocationSource.Location speakerLoc,
        UUID listener,
        LocationSource.Location listenerLoc,
        boolean listenerDeafened,
        VoiceRoutingSettings settings
    ) {
        return routableGain(speaker, speakerLoc, listener, listenerLoc, listenerDeafened,
                settings, VoiceRange.NORMAL);
    }

    private int routableGain(
        UUID speaker,
        LocationSource.Location speakerLoc,
        UUID listener,
        LocationSource.Location listenerLoc,
        boolean listenerDeafened,
        VoiceRoutingSettings settings,
        VoiceRange tier
    ) {
        // A deafened listener gets 0 before groups are consulted, so not even a group member can
        // be heard.
        if (listenerDeafened) return 0;

        // A group decides before geography is consulted at all: a member across the map is as
        // audible as one beside them, and a silenced pair hears nothing at all.
        return switch (groups.audibility(speaker, listener)) {
            case SILENT -> 0;
            case GROUP -> 255;
            default -> {
                if (speakerLoc == null
                        || listenerLoc == null
                        || !speakerLoc.world().equals(listenerLoc.world())) {
                    yield 0;
                }
                // Visibility is decided by the server, not the client.
                if (settings.visiblePlayersOnly() && !locations.isVisibleTo(speaker, listener)) {
                    yield 0;
                }
                // A spectator is heard only by other spectators unless spectator interaction is on.
                if (speakerLoc.spectator() && !listenerLoc.spectator() && !settings.spectatorInteraction()) {
                    yield 0;
                }
                // routeMicrophone writes the result as one unsigned byte, so 255 is full gain and
                // 0 means the route is dropped.
                yield settings.gain(speakerLoc, listenerLoc, speakerLoc.distanceTo(listenerLoc), tier);
            }
        };
    }

    /**
     * Only open connections count, so a player whose socket has closed but is still mapped is
     * reported as not connected.
     */
    public boolean isConnected(UUID player) {
        return connectionToPlayer.entrySet().stream().anyMatch(entry ->
            entry.getValue().equals(player) && entry.getKey().isOpen());
    }

    /**
     * Whether this player has recently sent microphone audio that the relay accepted -- the whole of
     * the talking indicator. The server never sees their words; it only sees when their frames arrived.
     * Frames from a muted, deafened or speak-denied player are not counted.
     */
    public boolean isSpeaking(UUID player) {
        // Example: a frame accepted at t is still talking at t + 300 ms and no longer at t + 500
        // ms, since the window is 400 ms.
        Long last = lastMicrophoneNanos.get(player);
        return last != null && System.nanoTime() - last < SPEAKING_WINDOW_NANOS && isConnected(player);
    }

    /** Whether this player's output is stopped -- by their own ear, and only theirs. */
    public boolean isDeafened(UUID player) {
        // True if any of the player's connections is deafened.
        return deafened.stream().anyMatch(conn -> player.equals(connectionToPlayer.get(conn)));
    }

    /** People talking right now, counted the same way {@link #isSpeaking} counts one. */
    public int getSpeakingCount() {
        // Players with several open connections are counted once, with the same 400 ms window as
        // isSpeaking.
        long now = System.nanoTime();
        return (int) connectionToPlayer.entrySet().stream()
                .filter(entry -> entry.getKey().isOpen())
                .map(Map.Entry::getValue)
                .distinct()
                .filter(player -> {
                    Long last = lastMicrophoneNanos.get(player);
                    return last != null && now - last < SPEAKING_WINDOW_NANOS;
                })
                .count();
    }

    /** Players whose output is stopped, each once however many connections they hold. */
    public int getDeafenedCount() {
        return (int) deafened.stream().map(connectionToPlayer::get)
                .filter(Objects::nonNull).distinct().count();
    }

    /**
     * Applies the relay's gates (connection, speak and listen permission, deafen, mute, broadcast)
     * before the routing gain, so that the test report counts only pairs the relay would actually
     * carry.
     */
    public int audibleGain(UUID speaker, UUID listener) {
        if (speaker.equals(listener) || !isConnected(speaker) || !isConnected(listener)) return 0;
        // Same permission as the relay path, so no route is reported that the relay would refuse.
        if (!locations.canSpeak(speaker) || !locations.canListen(listener)) return 0;
        // Same deafen and mute checks as the relay path.
        if (isDeafened(speaker) || mutes.silenced(speaker, locations.isMuteExempt(speaker))) return 0;
        if (broadcasters.contains(speaker)) {
            return isDeafened(listener) ? 0 : 255;
        }
        // The tier of the speaker's first open connection that has one chosen.
        VoiceRange tier = connectionToPlayer.entrySet().stream()
                .filter(entry -> entry.getValue().equals(speaker) && entry.getKey().isOpen())
                .map(entry -> speakerRanges.get(entry.getKey()))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(VoiceRange.NORMAL);
        return routableGain(speaker, locations.get(speaker), listener, locations.get(listener),
                isDeafened(listener), routingSettings, tier);
    }

    /**
     * Returns -1 when either location is missing or the two players are in different worlds.
     */
    public double distanceBetween(UUID from, UUID to) {
        LocationSource.Location a = locations.get(from);
        LocationSource.Location b = locations.get(to);
        return a == null || b == null || !a.world().equals(b.world()) ? -1 : a.distanceTo(b);
    }

    public boolean canSpeak(UUID player) {
        return locations.canSpeak(player);
    }

    public boolean canListen(UUID player) {
        return locations.canListen(player);
    }

    public boolean canSoundboard(UUID player) {
        return locations.canSoundboard(player);
    }

    /**
     * Measures one player's voice connection with a ping carrying a random nonce, and completes with
     * a report once the matching pong arrives or the timeout passes. The round trip is -1 when no
     * answer came.
     */
    public CompletableFuture<VoiceConnectionReport> testConnection(UUID player, String playerName, long timeoutMillis) {
        WebSocket conn = openConnectionOf(player);
        if (conn == null) {
            return CompletableFuture.completedFuture(VoiceConnectionReport.offline(player, playerName));
        }
        PingProbe probe = new PingProbe();
        PingProbe running = pingProbes.putIfAbsent(conn, probe);
        if (running == null) {
            try {
                conn.sendPing();
            } catch (RuntimeException unsendable) {
                // The connection closed before the ping went out; answer at once rather than
                // waiting out the timeout.
                pingProbes.remove(conn, probe);
                probe.roundTrip.complete(-1L);
            }
        } else {
            // A test is already waiting on this connection: two of them must not race on one nonce.
            probe = running;
        }
        PingProbe active = probe;
        return active.roundTrip.completeOnTimeout(-1L, timeoutMillis, TimeUnit.MILLISECONDS)
                .thenApply(roundTrip -> {
                    pingProbes.remove(conn, active);
                    return report(player, playerName, conn, roundTrip);
                });
    }

    /** Everything the server knows about one player's voice connection, gathered for a test result. */
    private VoiceConnectionReport report(UUID player, String playerName, WebSocket conn, long roundTrip) {
        if (!conn.isOpen()) {
            // The client went away while the test waited; report it as offline.
            return VoiceConnectionReport.offline(player, playerName);
        }
        int audibleTo = 0;
        int audibleFrom = 0;
        for (UUID other : connectedPlayers()) {
            if (other.equals(player)) continue;
            if (audibleGain(player, other) > 0) audibleTo++;
            if (audibleGain(other, player) > 0) audibleFrom++;
        }
        AudioSendQueue queue = outbound.get(conn);
        long[] delivery = queue == null ? new long[2] : queue.delivery();
        InetSocketAddress remote = conn.getRemoteSocketAddress();
        return new VoiceConnectionReport(player, playerName, true, roundTrip,
                remote == null ? "unknown" : remote.toString(),
                sequenced.contains(conn) ? 2 : 1,
                spatialClients.contains(conn),
                statusClients.contains(conn),
                soundboardClients.contains(conn),
                deafened.contains(conn),
                isSpeaking(player),
                locations.canSpeak(player),
                locations.canListen(player),
                locations.canSoundboard(player),
                muteSummary(player),
                rangeSummary(player),
                audibleTo,
                audibleFrom,
                queue == null ? 0 : queue.pendingFrames(),
                delivery[0],
                delivery[1]);
    }

    /** Why this player is silenced, if they are -- a line for a console, not a decision input. */
    private String muteSummary(UUID player) {
        boolean exempt = locations.isMuteExempt(player);
        VoiceMuteInfo mute = mutes.mute(player);
        if (mute == null) {
            return mutes.isEveryoneMuted() && !exempt ? "everybody is muted (mute-all)" : null;
        }
        long remaining = mute.remainingMillis(System.currentTimeMillis());
        return (remaining < 0 ? "permanent" : VoiceMutes.formatDuration(remaining) + " left")
                + (mute.moderator() == null ? "" : ", by " + mute.moderator())
                + (mute.reason() == null ? "" : ", reason: " + mute.reason());
    }

    /** The range override that applies where this player is standing, named by its region or world. */
    private String rangeSummary(UUID player) {
        VoiceRoutingSettings settings = routingSettings;
        VoiceRangeOverrides overrides = settings.rangeOverrides();
        if (!overrides.active()) return null;
        LocationSource.Location where = locations.get(player);
        VoiceRangeOverrides.Range range = overrides.at(where);
        if (range == null) return null;
        VoiceRangeOverrides.Region region = overrides.regionAt(where);
        String place = region != null ? "region '" + region.name() + "'"
                : "world '" + where.world() + "'";
        return range.silent()
                ? place + ": no voice"
                : place + ": " + range.hearingRange() + " blocks, fade from " + range.fadeStartDistance();
    }

    /**
     * Only open connections are included, and each player appears once however many connections
     * they hold.
     */
    public Set<UUID> connectedPlayers() {
        return connectionToPlayer.entrySet().stream()
                .filter(entry -> entry.getKey().isOpen())
                .map(Map.Entry::getValue)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * During a hand-over either of the player's open connections may be returned, whichever the
     * stream finds first.
     */
    private WebSocket openConnectionOf(UUID player) {
        return connectionToPlayer.entrySet().stream()
                .filter(entry -> entry.getValue().equals(player) && entry.getKey().isOpen())
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Keepalive pings are left to the library; a connection with a test waiting gets a ping carrying
     * the test's nonce instead.
     */
    @Override
    public PingFrame onPreparePing(WebSocket conn) {
        PingProbe probe = pingProbes.get(conn);
        if (probe == null) {
            return super.onPreparePing(conn);
        }
        PingFrame frame = new PingFrame();
        frame.setPayload(ByteBuffer.wrap(probe.nonce));
        // Measured from when the ping is actually prepared.
        probe.sentNanos = System.nanoTime();
        return frame;
    }

    /** Completes a waiting test when the pong echoes its nonce. */
    @Override
    public void onWebsocketPong(WebSocket conn, Framedata frame) {
        super.onWebsocketPong(conn, frame);
        PingProbe probe = pingProbes.get(conn);
        if (probe != null && probe.matches(frame.getPayloadData())) {
            probe.roundTrip.complete(Math.max(0L, (System.nanoTime() - probe.sentNanos) / 1_000_000L));
        }
    }

    /**
     * True only if one of the player's open connections negotiated spatial audio.
     */
    public boolean supportsSpatialAudio(UUID player) {
        return connectionToPlayer.entrySet().stream().anyMatch(e ->
            e.getValue().equals(player) && e.getKey().isOpen() && spatialClients.contains(e.getKey()));
    }

    /**
     * Parses the query of the connect request's resource descriptor into a map, percent-decoding the
     * values. Pairs without a key are skipped; a malformed percent escape throws
     * {@link IllegalArgumentException}.
     */
    protected static Map<String, String> parseQuery(String resourceDescriptor) {
        Map<String, String> result = new ConcurrentHashMap<>();
        int qIndex = resourceDescriptor.indexOf('?');
        if (qIndex < 0 || qIndex == resourceDescriptor.length() - 1) {
            return result;
        }
        String query = resourceDescriptor.substring(qIndex + 1);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                result.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
