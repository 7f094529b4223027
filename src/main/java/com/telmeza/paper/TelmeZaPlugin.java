/*
 * The Paper plugin: reads config.yml and messages.yml, runs the voice listener, hands it where the
 * players are, answers each client mod that announces itself with the voice URL and a one-time
 * token, and keeps the listener alive through failures as ListenerRestarts allows.
 */
package com.telmeza.paper;

import com.telmeza.gameport.GamePortBridge;
import com.telmeza.text.Line;
import com.telmeza.text.Messages;
import com.telmeza.text.MessageSettings;
import com.telmeza.text.Placement;
import com.telmeza.text.adventure.AdventureMessages;
import com.telmeza.api.addon.ScreenState;
import com.telmeza.api.addon.ScreenDirector;
import com.telmeza.transport.AddonProtocol;
import com.telmeza.transport.AddonRootCommands;
import com.telmeza.transport.ConfigView;
import com.telmeza.transport.HandshakeEncoding;
import com.telmeza.transport.ListenerLifecycle;
import com.telmeza.transport.ListenerRestarts;
import com.telmeza.transport.MicrophoneTapSettings;
import com.telmeza.transport.MicrophoneTaps;
import com.telmeza.transport.PendingToken;
import com.telmeza.transport.ServerAddons;
import com.telmeza.transport.ServerSettingsEditor;
import com.telmeza.transport.VoiceClientPresence;
import com.telmeza.transport.VoiceClientRequirement;
import com.telmeza.transport.VoiceServerSettings;
import com.telmeza.update.UpdateSettings;
import net.kyori.adventure.audience.Audience;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

public final class TelmeZaPlugin extends JavaPlugin implements Listener {
    /** The channel on which a player's client mod announces itself. */
    static final String HELLO_CHANNEL = "telmeza:hello";
    /** The channel on which the client is answered with HandshakeEncoding's URL and token. */
    static final String HANDSHAKE_CHANNEL = "telmeza:handshake";
    static final String REQUIRE_CLIENT_EXEMPT = "telmeza.require-client.exempt";
    static final String CONFIG_FILE = "config.yml";
    static final String MESSAGES_FILE = "messages.yml";
    /** A token must be used within this long of its handshake. */
    private static final long TOKEN_MILLIS = 60_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Issued tokens, shared with the listener, which takes its own lock on this map. */
    final Map<String, PendingToken> tokens = new HashMap<>();
    final PaperLocations locations = new PaperLocations();
    final VoiceClientPresence presence = new VoiceClientPresence();
    final AdventureMessages messages = new AdventureMessages(MessageSettings.DEFAULTS);
    final PaperUpdates updates = new PaperUpdates(this);
    /** The server addons, loaded when the listener starts and on reload. */
    volatile ServerAddons addons;
    private final List<String> rootCommands = new ArrayList<>();
    /** The screens and what they play, carried from a listener to the one that replaces it. */
    private List<ScreenState> screens = List.of();
    private VoiceCommand command;
    /** Other plugins' microphone subscriptions, fed by whichever listener runs. */
    private final MicrophoneTaps taps = new MicrophoneTaps();
    private final ListenerRestarts restarts = new ListenerRestarts();
    volatile Settings settings;
    volatile PaperVoiceServer listener;
    /** Game-port sharing: voice WebSockets on the game port go to the listener. */
    private final GamePortBridge bridge = new GamePortBridge(() -> this.bridgeTarget);
    private volatile InetSocketAddress bridgeTarget;
    private final List<Channel> gameListeners = new ArrayList<>();
    /** A reload is running; set and cleared on the main thread. */
    volatile boolean reloading;

    /** Everything read from config.yml; any invalid value fails the whole read. */
    record Settings(ConfigView config, VoiceServerSettings server, VoiceClientRequirement requirement,
                    List<String> advertisedAddons, List<String> requiredAddons, MicrophoneTapSettings taps,
                    UpdateSettings updates, AddonRootCommands roots) {
        static Settings read(ConfigView config) {
            return new Settings(config, VoiceServerSettings.read(config), VoiceClientRequirement.read(config),
                    AddonProtocol.read(config), AddonProtocol.readRequired(config), MicrophoneTapSettings.read(config),
                    new UpdateSettings(config.getBoolean("updates.enabled", true), config.getString("updates.channel", ""),
                            config.getString("updates.endpoint", ""), config.getBoolean("updates.notify-admins", true),
                            config.getBoolean("updates.skip-signature-check", false)),
                    AddonRootCommands.read(config));
        }
    }

    @Override
    public void onEnable() {
        try {
            Files.createDirectories(dataPath());
            if (!Files.exists(dataPath().resolve(CONFIG_FILE))) {
                try (InputStream bundled = getResource(CONFIG_FILE)) {
                    Files.copy(bundled, dataPath().resolve(CONFIG_FILE));
                }
            }
            if (!Files.exists(dataPath().resolve(MESSAGES_FILE))) {
                Files.writeString(dataPath().resolve(MESSAGES_FILE), MessageSettings.defaultFile());
            }
            try {
                messages.apply(readMessages());
            } catch (IOException | RuntimeException e) {
                // Voice does not wait on the texts: the defaults stand until messages.yml reads.
                getLogger().warning("The default messages are used: " + e.getMessage());
            }
            settings = Settings.read(readConfig());
            taps.logTo(getLogger()::info, getLogger()::warning);
            taps.apply(settings.taps());
        } catch (IOException | RuntimeException e) {
            getLogger().severe("Voice chat is off: " + CONFIG_FILE + " could not be read: " + e.getMessage());
        }
        getServer().getMessenger().registerIncomingPluginChannel(this, HELLO_CHANNEL,
                (channel, player, message) -> announced(player));
        getServer().getMessenger().registerOutgoingPluginChannel(this, HANDSHAKE_CHANNEL);
        getServer().getPluginManager().registerEvents(this, this);
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) new VoiceExpansion(this).register();
        command = new VoiceCommand(this);
        getCommand("ssvc-server").setExecutor(command);
        getCommand("ssvc-server").setTabCompleter(command);
        getServer().getOnlinePlayers().forEach(player -> presence.joined(player.getUniqueId(), System.currentTimeMillis()));
        var scheduler = getServer().getScheduler();
        scheduler.runTaskTimer(this, () -> locations.snapshotAll(getServer().getOnlinePlayers()), 0, 1);
        scheduler.runTaskTimer(this, () -> {
            PaperVoiceServer live = listener;
            if (live != null) live.flushRosters();
        }, 1, 4);
        scheduler.runTaskTimer(this, this::kickClientless, 20, 20);
        watchGamePort();
        if (settings != null) {
            startListener();
            updates.checkOnEnable(settings.updates());
        }
    }

    @Override
    public void onDisable() {
        getServer().getScheduler().cancelTasks(this);
        PaperVoiceServer live = listener;
        setListener(null, null);
        gameListeners.forEach(bridge::unwatch);
        if (live != null) {
            try {
                ListenerLifecycle.stop(live);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        taps.close();
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    /**
     * Where other plugins subscribe to players' microphones, reached through this plugin:
     * {@code ((TelmeZaPlugin) Bukkit.getPluginManager().getPlugin("TelmeZa")).microphoneTaps()}.
     */
    public MicrophoneTaps microphoneTaps() {
        return taps;
    }

    Path dataPath() {
        return getDataFolder().toPath();
    }

    /** config.yml with the bundled default behind it. */
    ConfigView readConfig() throws IOException {
        return new ConfigView(yamlMap(Files.readString(dataPath().resolve(CONFIG_FILE)), CONFIG_FILE), defaults());
    }

    /** The bundled config.yml. */
    Map<?, ?> defaults() throws IOException {
        try (InputStream bundled = getResource(CONFIG_FILE)) {
            return yamlMap(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), "the bundled " + CONFIG_FILE);
        }
    }

    /** messages.yml read, each problem logged. */
    MessageSettings readMessages() throws IOException {
        MessageSettings read = MessageSettings.read(yamlMap(Files.readString(dataPath().resolve(MESSAGES_FILE)), MESSAGES_FILE));
        read.problems().forEach(problem -> getLogger().warning(MESSAGES_FILE + ": " + problem));
        return read;
    }

    static Map<?, ?> yamlMap(String text, String name) {
        Object root;
        try {
            root = new Yaml().load(text);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(name + " is not valid YAML: " + e.getMessage());
        }
        if (root == null) return Map.of();
        if (root instanceof Map<?, ?> map) return map;
        throw new IllegalArgumentException(name + " must be a map of settings");
    }

    /** A listener for these settings, its mutes loaded from the mute file before it takes connections. */
    PaperVoiceServer create(Settings with) {
        var server = with.server();
        var created = new PaperVoiceServer(this, new InetSocketAddress(server.bindAddress(), server.port()),
                locations, tokens, server.routing());
        created.mutes().persistTo(dataPath().resolve("mutes.txt"), message -> getLogger().warning(message));
        created.setAdvertisedAddons(with.advertisedAddons());
        created.setRequiredAddons(with.requiredAddons());
        created.setScreens(screens.stream().map(ScreenState::screen).toList());
        screens.forEach(state -> carry(created.cinema(), state));
        return created;
    }

    /** A screen goes on in a new listener with its source, position and whether it plays. */
    private static void carry(ScreenDirector cinema, ScreenState state) {
        String id = state.screen().id();
        if (state.source() == null) {
            cinema.clear(id);
            return;
        }
        cinema.play(id, state.source(), state.positionSeconds());
        if (!state.playing()) cinema.pause(id);
    }

    /** Starts the listener for the current settings; a failure goes through the restart rule. */
    void startListener() {
        Settings with = settings;
        PaperVoiceServer[] attempt = new PaperVoiceServer[1];
        try {
            setListener(ListenerLifecycle.start(() -> attempt[0] = create(with)), with);
            started(with);
            loadAddons();
        } catch (Exception failure) {
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            if (attempt[0] != null) retry(attempt[0], failure);
        }
    }

    /** What follows every start: the plaintext warning, when there is one. */
    void started(Settings with) {
        String warning = with.server().plaintextWarning();
        if (warning != null) getLogger().warning(warning);
    }

    /** The running listener died: it is dropped and restarted as the rule allows. Main thread. */
    void listenerFailed(PaperVoiceServer failed, Exception failure) {
        if (failed != listener) return;
        // The report is written while the failed listener still counts its connections.
        retry(failed, failure);
        setListener(null, null);
        try {
            ListenerLifecycle.stop(failed);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void retry(PaperVoiceServer failed, Exception failure) {
        boolean again = restarts.tryRestart(System.nanoTime());
        getLogger().log(Level.SEVERE, failed.failureReport(failure, again ? ListenerRestarts.restarting() : ListenerRestarts.exhausted()), failure);
        if (again) {
            getServer().getScheduler().runTaskLater(this, () -> {
                if (listener == null && isEnabled() && settings != null) startListener();
            }, ListenerRestarts.DELAY_MILLIS / 50);
        }
    }

    /**
     * config.yml and messages.yml read again. The same binding is applied to the running listener;
     * a new one replaces it, with the old settings as the rollback. Main thread.
     */
    void reload(Consumer<Line> reply) {
        if (reloading) {
            reply.accept(Line.of(Messages.RELOAD_IN_PROGRESS));
            return;
        }
        Settings next;
        try {
            next = Settings.read(readConfig());
        } catch (IOException | RuntimeException e) {
            reply.accept(Line.of(Messages.RELOAD_REJECTED).with("error", e.getMessage()));
            return;
        }
        try {
            MessageSettings read = readMessages();
            if (read.problems().isEmpty()) messages.apply(read);
            else reply.accept(Line.of(Messages.RELOAD_MESSAGES_REJECTED).with("error", String.join("; ", read.problems())));
        } catch (IOException | RuntimeException e) {
            reply.accept(Line.of(Messages.RELOAD_MESSAGES_REJECTED).with("error", e.getMessage()));
        }
        Settings previous = settings;
        settings = next;
        taps.apply(next.taps());
        PaperVoiceServer live = listener;
        if (live != null) loadAddons();
        if (live == null || previous == null) {
            // Voice was off, perhaps after the automatic restarts ran out: this brings it back.
            startListener();
            reply.accept(listener != null
                    ? Line.of(Messages.RELOAD_LISTENER_RELOADED).with("url", next.server().publicUrl())
                    : Line.of(Messages.RELOAD_NOT_RESTORED));
            return;
        }
        if (previous.server().sameBinding(next.server())) {
            live.setRoutingSettings(next.server().routing());
            live.setAdvertisedAddons(next.advertisedAddons());
            live.setRequiredAddons(next.requiredAddons());
            started(next);
            reply.accept(Line.of(Messages.RELOAD_APPLIED).with("url", next.server().publicUrl()));
            return;
        }
        reply.accept(Line.of(Messages.RELOAD_RESTARTING));
        reloading = true;
        setListener(null, null);
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            ListenerLifecycle.Replacement<PaperVoiceServer> replaced;
            Exception failed = null;
            try {
                replaced = ListenerLifecycle.replace(live, () -> create(next), () -> create(previous));
            } catch (Exception e) {
                replaced = null;
                failed = e;
            }
            var outcome = replaced;
            var failure = failed;
            getServer().getScheduler().runTask(this, () -> {
                reloading = false;
                if (outcome == null) {
                    settings = previous;
                    taps.apply(previous.taps());
                    getLogger().severe("Could not restart or restore the voice listener: " + failure);
                    reply.accept(Line.of(Messages.RELOAD_NOT_RESTORED));
                    return;
                }
                setListener(outcome.server(), outcome.rejected() == null ? next : previous);
                if (outcome.rejected() == null) {
                    started(next);
                    reply.accept(Line.of(Messages.RELOAD_LISTENER_RELOADED).with("url", next.server().publicUrl()));
                } else {
                    settings = previous;
                    taps.apply(previous.taps());
                    reply.accept(Line.of(Messages.RELOAD_FAILED_RESTORED).with("error", String.valueOf(outcome.rejected().getMessage())));
                }
            });
        });
    }

    /** /ssvc-server settings: the list, or one edit written to config.yml and applied as a reload. */
    List<Line> settings(String[] args, String label, Consumer<Line> reply) {
        Settings current = settings;
        if (current == null) return List.of(Line.of(Messages.RELOAD_UNAVAILABLE));
        var request = ServerSettingsEditor.request(List.of(args), label);
        if (request instanceof ServerSettingsEditor.Request.Show) {
            return ServerSettingsEditor.list(current.config(), label, CONFIG_FILE);
        }
        if (request instanceof ServerSettingsEditor.Request.Invalid invalid) return List.of(invalid.reply());
        Path file = dataPath().resolve(CONFIG_FILE);
        ServerSettingsEditor.Edit edit;
        try {
            edit = ServerSettingsEditor.Edit.of(Files.readString(file), current.config(),
                    (ServerSettingsEditor.Request.Change) request);
            if (edit.changes().isEmpty()) return List.of(Line.of(Messages.SETTINGS_UNCHANGED));
            Settings.read(new ConfigView(yamlMap(edit.text(), CONFIG_FILE), defaults()));
        } catch (IOException e) {
            return List.of(Line.of(Messages.SETTINGS_WRITE_FAILED).with("file", CONFIG_FILE).with("error", e.getMessage()));
        } catch (RuntimeException e) {
            return List.of(Line.of(Messages.SETTINGS_REJECTED).with("error", e.getMessage()));
        }
        try {
            ServerSettingsEditor.write(file, edit.text());
        } catch (IOException e) {
            return List.of(Line.of(Messages.SETTINGS_WRITE_FAILED).with("file", CONFIG_FILE).with("error", e.getMessage()));
        }
        edit.replies().forEach(reply);
        reload(reply);
        return List.of();
    }

    /** Loads the addons folder again, and the root commands that follow it. */
    void loadAddons() {
        ServerAddons previous = addons;
        if (previous != null) previous.close();
        ServerAddons loaded = ServerAddons.load(dataPath().resolve("addons"));
        addons = loaded;
        loaded.problems().forEach(problem -> getLogger().warning("Addon not loaded: " + problem));
        if (!loaded.ids().isEmpty()) getLogger().info("Server addons loaded: " + String.join(", ", loaded.ids()));
        CommandMap map = getServer().getCommandMap();
        for (String name : rootCommands) {
            map.getKnownCommands().remove(name);
            map.getKnownCommands().remove(getName().toLowerCase(Locale.ROOT) + ":" + name);
        }
        rootCommands.clear();
        Settings with = settings;
        if (with == null) return;
        with.roots().plan(loaded.ids()).forEach((name, id) -> {
            rootCommands.add(name);
            if (!map.register(getName().toLowerCase(Locale.ROOT), command.new AddonRootCommand(name, id))) {
                getLogger().warning("/" + name + " is already a command; addon " + id + " keeps only /ssvc-server addon " + id);
            }
        });
    }

    /**
     * The running listener, or null; game-port sharing forwards to it, and its voice connections
     * through the game port end with it.
     */
    private void setListener(PaperVoiceServer running, Settings with) {
        PaperVoiceServer outgoing = listener;
        if (outgoing != null) screens = outgoing.cinema().states();
        listener = running;
        bridgeTarget = running == null ? null
                : GamePortBridge.localTarget(with.server().bindAddress(), with.server().port());
        if (running == null) bridge.closeAll();
    }

    /**
     * Installs the bridge on the game's listeners, reached as on Paper: the server's getServer(),
     * its getConnection(), and the List of ChannelFuture it keeps.
     */
    private void watchGamePort() {
        try {
            Object console = getServer().getClass().getMethod("getServer").invoke(getServer());
            Object connection = console.getClass().getMethod("getConnection").invoke(console);
            for (Field field : connection.getClass().getDeclaredFields()) {
                if (!List.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                for (Object entry : (List<?>) field.get(connection)) {
                    if (entry instanceof ChannelFuture future) {
                        bridge.watch(future.channel());
                        gameListeners.add(future.channel());
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            getLogger().warning("Game-port sharing is unavailable: " + e);
        }
        if (!gameListeners.isEmpty()) getLogger().info("Voice connections are also taken on the game port");
    }

    /** A client mod announced itself: it is answered with where to connect and a fresh token. */
    void announced(Player player) {
        presence.detected(player.getUniqueId());
        locations.snapshot(player);
        Settings with = settings;
        if (listener == null || with == null) return;
        byte[] random = new byte[24];
        RANDOM.nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        synchronized (tokens) {
            tokens.values().removeIf(PendingToken::isExpired);
            tokens.put(token, new PendingToken(player.getUniqueId(), System.currentTimeMillis() + TOKEN_MILLIS));
        }
        player.sendPluginMessage(this, HANDSHAKE_CHANNEL, HandshakeEncoding.encode(publicUrl(player, with), token));
    }

    /** The URL a player's client is told to connect to. */
    String publicUrl(Player player, Settings with) {
        // With no URL or host of the owner's, the player is sent to the host they joined by.
        if (with.config().getString("public-url", "").isBlank() && !with.config().containsExplicit("public-host")) {
            String joined = GamePortBridge.urlFor(bridge.joinedVia(player.getAddress()));
            if (joined != null) return joined;
        }
        return with.server().publicUrl();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        presence.joined(player.getUniqueId(), System.currentTimeMillis());
        locations.snapshot(player);
        Settings with = settings;
        updates.joined(player, with == null ? null : with.updates());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        presence.remove(id);
        PaperVoiceServer live = listener;
        if (live != null) live.revokePlayer(id);
        else locations.remove(id);
    }

    /** require-client: those whose client never announced itself within the grace are kicked. */
    private void kickClientless() {
        Settings with = settings;
        if (with == null) return;
        for (UUID id : presence.refusable(System.currentTimeMillis(), with.requirement(),
                id -> { Player player = getServer().getPlayer(id); return player != null && player.hasPermission(REQUIRE_CLIENT_EXEMPT); })) {
            Player player = getServer().getPlayer(id);
            presence.remove(id);
            if (player != null) {
                player.kick(messages.render(Line.of(Messages.KICK_REQUIRE_CLIENT).with("message", with.requirement().message())));
            }
        }
    }

    /** Shows a line to a player or the console where its message is placed. */
    void deliver(Audience to, Line line) {
        Placement placement = messages.placement(line);
        if (placement == Placement.CHAT) to.sendMessage(messages.render(line));
        else if (placement == Placement.ACTION_BAR) to.sendActionBar(messages.render(line));
    }

    /** The plugin jar's file name, which a staged update must have to replace it. */
    String jarName() {
        return getFile().getName();
    }

    /** Runs a task on the main thread, unless the plugin is off. */
    void onMain(Runnable task) {
        if (isEnabled()) getServer().getScheduler().runTask(this, task);
    }
}
