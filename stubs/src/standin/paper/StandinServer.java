/*
 * STAND-IN for a Paper server, which cannot be had here. It loads the plugin jar it is given, then
 * the plugin jars in its plugins folder (each its plugin.yml, a data folder under the plugins
 * folder, onEnable), runs scheduled tasks on one main thread at 20 ticks a second, and reads its
 * standard input line by line: its own words play players and permissions, any other line is a
 * console command, and "stop" disables the plugins and ends it.
 *
 *   java [-Dstandin.game-port=25565] -jar stubs/target/telmeza-stubs-1.0.0-server.jar \
 *       plugin/target/telmeza-server.jar [folder]
 */
package standin.paper;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class StandinServer implements Server, BukkitScheduler, PluginManager, Messenger {
    private static final long TICK_MILLIS = 50;

    private final Path pluginsFolder;
    private final ClassLoader pluginLoader;
    private final File pluginFile;
    private final PrintStream out;
    private final Thread[] mainThread = new Thread[1];
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        mainThread[0] = thread;
        return thread;
    });
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, StandinPlayer> players = new ConcurrentHashMap<>();
    /** Operators by name; like the game's ops list, it outlasts their leaving. */
    final java.util.Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new ConcurrentHashMap<>();
    private final Map<String, PluginMessageListener> channels = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final List<StandinTask> tasks = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new StandinPlayer.Console(this);
    private final AtomicInteger nextPort = new AtomicInteger(50_000);
    /** The plugin the server was given, then those found in the plugins folder. */
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final GamePort gamePort = new GamePort(this);

    public StandinServer(Path pluginsFolder, ClassLoader pluginLoader, File pluginFile, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.pluginLoader = pluginLoader;
        this.pluginFile = pluginFile;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar telmeza-stubs-server.jar <plugin.jar> [server folder]");
            System.exit(2);
        }
        File jar = new File(args[0]);
        Path folder = Path.of(args.length > 1 ? args[1] : "run").resolve("plugins");
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader());
        StandinServer server = new StandinServer(folder, loader, jar, System.out);
        server.bindGamePort("0.0.0.0", Integer.getInteger("standin.game-port", 25565));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (line.trim().equals("stop")) break;
            server.execute(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Opens the game port; before start, as the game listens before plugins enable. */
    public void bindGamePort(String host, int port) throws InterruptedException {
        gamePort.bind(host, port);
    }

    /** What Paper's server object is reached by: itself here. */
    public StandinServer getServer() {
        return this;
    }

    /** The game's network listener. */
    public GamePort getConnection() {
        return gamePort;
    }

    /**
     * Loads the plugin, then the plugin jars in the plugins folder, each from its plugin.yml, and
     * enables them in that order on the main thread.
     */
    public void start() throws Exception {
        Bukkit.setServer(this);
        load(pluginLoader, pluginLoader.getResource("plugin.yml"), pluginFile);
        File[] dropped = pluginsFolder.toFile().listFiles((folder, name) -> name.endsWith(".jar"));
        if (dropped != null) {
            Arrays.sort(dropped);
            for (File jar : dropped) {
                if (jar.getCanonicalFile().equals(pluginFile.getCanonicalFile())) continue;
                // Its classes see the plugin's, as depend: [TelmeZa] arranges on Paper.
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, pluginLoader);
                load(loader, loader.findResource("plugin.yml"), jar);
            }
        }
        for (JavaPlugin loaded : plugins) {
            call(() -> {
                try {
                    loaded.setEnabled(true);
                } catch (RuntimeException | LinkageError failure) {
                    // As Paper does, a plugin that fails to enable is logged and disabled.
                    print("[SEVERE] Error occurred while enabling " + loaded.getName());
                    printTrace(failure);
                    loaded.setEnabled(false);
                }
                return null;
            });
            if (loaded.isEnabled()) print("Done: " + loaded.getName() + " " + loaded.getDescription().getVersion() + " enabled on the stand-in Paper server");
        }
    }

    /** Creates one plugin from its plugin.yml, with its commands, permissions and logger. */
    @SuppressWarnings("unchecked")
    private void load(ClassLoader loader, URL pluginYml, File file) throws Exception {
        if (pluginYml == null) throw new IllegalStateException("no plugin.yml in " + file);
        Map<String, Object> yml;
        try (InputStream in = pluginYml.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        var description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        Object declared = yml.get("permissions");
        if (declared instanceof Map<?, ?> map) {
            map.forEach((node, body) -> permissions.put(String.valueOf(node),
                    body instanceof Map<?, ?> fields ? (Map<String, Object>) fields : Map.of()));
        }
        JavaPlugin loaded = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        // Only each command's name and permission are read. Aliases, usage and description are
        // ignored, and no name prefixed with the plugin's name and a colon is registered. Paper
        // registers a command under its aliases and under that prefixed name as well.
        if (yml.get("commands") instanceof Map<?, ?> declaredCommands) {
            for (var command : declaredCommands.entrySet()) {
                PluginCommand pluginCommand = new PluginCommand(String.valueOf(command.getKey()), loaded);
                if (command.getValue() instanceof Map<?, ?> fields && fields.get("permission") != null) {
                    pluginCommand.setPermission(String.valueOf(fields.get("permission")));
                }
                own.put(pluginCommand.getName(), pluginCommand);
                commands.put(pluginCommand.getName(), pluginCommand);
            }
        }
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + getFormatter().formatMessage(record));
                // As Paper's console, a record's failure follows its message.
                if (record.getThrown() != null) printTrace(record.getThrown());
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        });
        logger.addHandler(handler);
        loaded.init(this, description, pluginsFolder.resolve(name).toFile(), file, logger, own);
        plugins.add(loaded);
    }

    /** Disables the plugins, the last enabled first, on the main thread and ends the server's threads. */
    public void stop() throws Exception {
        call(() -> {
            for (StandinPlayer player : List.copyOf(players.values())) quit(player);
            for (JavaPlugin loaded : plugins.reversed()) loaded.setEnabled(false);
            return null;
        });
        me.clip.placeholderapi.PlaceholderAPI.unregisterAll();
        gamePort.close();
        main.shutdownNow();
        async.shutdownNow();
        print("Stopped");
    }

    /** Handles one console line on the main thread and waits for it. */
    public void execute(String line) throws Exception {
        call(() -> {
            word(line.trim());
            return null;
        });
    }

    /** The plugin the server was given. */
    public JavaPlugin plugin() {
        return plugins.isEmpty() ? null : plugins.get(0);
    }

    private void word(String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> join(w);
                case "quit" -> quit(player(w[1]));
                case "move" -> player(w[1]).location = StandinPlayer.at(w[2], d(w[3]), d(w[4]), d(w[5]));
                case "gamemode" -> player(w[1]).gameMode = GameMode.valueOf(w[2].toUpperCase());
                case "perm" -> player(w[1]).permissions.put(w[2], Boolean.parseBoolean(w[3]));
                case "op" -> ops.add(w[1]);
                case "hide" -> player(w[1]).hidden.add(player(w[2]).getUniqueId());
                case "show" -> player(w[1]).hidden.remove(player(w[2]).getUniqueId());
                case "as" -> dispatchCommand(player(w[1]), line.split("\\s+", 3)[2]);
                case "send" -> send(player(w[1]), w[2], w.length > 3 ? line.split("\\s+", 4)[3] : "");
                case "papi" -> print("papi: " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player(w[1]), line.split("\\s+", 3)[2]));
                case "tab" -> tab(w[1].equals("console") ? console : player(w[1]), line.split("\\s+", 3)[2]);
                default -> dispatchCommand(console, line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("Stand-in server: cannot do '" + line + "': " + e.getMessage());
        }
    }

    private void join(String[] w) {
        if (players.containsKey(w[1])) throw new IllegalArgumentException(w[1] + " is already online");
        var location = w.length >= 6 ? StandinPlayer.at(w[2], d(w[3]), d(w[4]), d(w[5])) : StandinPlayer.at("world", 0, 64, 0);
        join(w[1], new InetSocketAddress("127.0.0.1", nextPort.getAndIncrement()), location, "");
    }

    /** A player joins from address; null when the name is already online. Main thread. */
    StandinPlayer join(String name, InetSocketAddress address, org.bukkit.Location location, String how) {
        if (players.containsKey(name)) return null;
        var player = new StandinPlayer(this, name, address, location);
        players.put(name, player);
        print(name + " joined the game" + how);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    void quit(StandinPlayer player) {
        if (players.remove(player.getName(), player)) {
            player.online = false;
            callEvent(new PlayerQuitEvent(player));
            print(player.getName() + " left the game");
        }
    }

    private void send(StandinPlayer player, String channel, String text) {
        PluginMessageListener listener = channels.get(channel);
        if (listener == null) throw new IllegalArgumentException("nobody listens on " + channel);
        listener.onPluginMessageReceived(channel, player, text.getBytes(StandardCharsets.UTF_8));
    }

    private void tab(CommandSender sender, String partial) {
        String[] words = partial.split(" ", -1);
        Command command = commands.get(words[0].replaceFirst("^/", ""));
        if (command == null) throw new IllegalArgumentException("no command " + words[0]);
        print("completions: " + command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    private StandinPlayer player(String name) {
        StandinPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static double d(String number) {
        return Double.parseDouble(number);
    }

    boolean permissionDefault(String node, boolean op) {
        Map<String, Object> declared = permissions.get(node);
        Object value = declared == null ? "op" : declared.getOrDefault("default", "op");
        // Only the exact words true, false and not op are read here; Bukkit's permission defaults
        // also accept other spellings such as yes, no, notop or !op, which here fall through to
        // the operator case.
        return switch (String.valueOf(value).toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    synchronized void printTrace(Throwable failure) {
        failure.printStackTrace(out);
        out.flush();
    }

    void runOnMain(Runnable task) {
        main.execute(guard(task));
    }

    private <T> T call(Callable<T> task) throws Exception {
        if (isPrimaryThread()) return task.call();
        Future<T> result = main.submit(task);
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable failure) {
                print("[SEVERE] A task threw: " + failure);
                printTrace(failure);
            }
        };
    }

    // Server

    @Override
    public String getName() {
        return "Paper (stand-in)";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + getMinecraftVersion() + ")";
    }

    @Override
    public String getMinecraftVersion() {
        // A fixed game version, whereas Paper reports the version it actually runs.
        return "1.21.4";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public org.bukkit.command.CommandMap getCommandMap() {
        return new org.bukkit.command.CommandMap() {
            @Override
            public boolean register(String fallbackPrefix, Command command) {
                commands.put(fallbackPrefix + ":" + command.getName(), command);
                return commands.putIfAbsent(command.getName(), command) == null;
            }

            @Override
            public Map<String, Command> getKnownCommands() {
                return commands;
            }
        };
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            print("Unknown command: " + words[0]);
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(net.kyori.adventure.text.Component.text("You do not have permission to use this command."));
            return true;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread[0];
    }

    @Override
    public File getUpdateFolderFile() {
        return pluginsFolder.resolve("update").toFile();
    }

    // BukkitScheduler

    private final class StandinTask implements BukkitTask {
        final Plugin owner;
        volatile ScheduledFuture<?> future;
        volatile Future<?> asyncFuture;

        StandinTask(Plugin owner) {
            this.owner = owner;
        }

        @Override
        public void cancel() {
            if (future != null) future.cancel(false);
            if (asyncFuture != null) asyncFuture.cancel(false);
            tasks.remove(this);
        }

        @Override
        public boolean isCancelled() {
            return (future != null && future.isCancelled()) || (asyncFuture != null && asyncFuture.isCancelled());
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskLater(owner, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delayTicks) {
        StandinTask handle = new StandinTask(owner);
        tasks.add(handle);
        // Delays are wall-clock time, ticks times 50 ms on a scheduled executor, not ticks counted
        // by a game loop as in Paper. So a task with delay 0 runs as soon as the main thread is
        // free, not on the next server tick.
        handle.future = main.schedule(() -> {
            tasks.remove(handle);
            guard(task).run();
        }, Math.max(0, delayTicks) * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return handle;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delayTicks, long periodTicks) {
        StandinTask handle = new StandinTask(owner);
        tasks.add(handle);
        handle.future = main.scheduleAtFixedRate(guard(task), Math.max(0, delayTicks) * TICK_MILLIS,
                Math.max(1, periodTicks) * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return handle;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        StandinTask handle = new StandinTask(owner);
        // The handle is not added to tasks, so cancelTasks leaves this task running, whereas
        // Bukkit's cancelTasks also cancels a plugin's asynchronous tasks.
        handle.asyncFuture = async.submit(guard(task));
        return handle;
    }

    @Override
    public void cancelTasks(Plugin owner) {
        for (StandinTask task : tasks) {
            if (task.owner == owner) task.cancel();
        }
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods found by getMethods are taken, and priority, ignoreCancelled and the
        // owner are ignored. Bukkit also picks up a listener's declared non-public handlers and
        // calls handlers in order of priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order. A failing handler prints only its cause, without the
        // stack trace Paper logs.
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (ReflectiveOperationException e) {
                print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        // PlaceholderAPI is always reported as present and enabled, whether or not its jar is
        // loaded, unlike Paper, which knows only loaded plugins.
        if (name.equals(placeholderApi.getName())) return placeholderApi;
        return plugins.stream().filter(loaded -> loaded.getName().equals(name)).findFirst().orElse(null);
    }

    /** PlaceholderAPI, offered as a plugin of its own. */
    private final Plugin placeholderApi = new Plugin() {
        @Override
        public String getName() {
            return "PlaceholderAPI";
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return new PluginDescriptionFile(getName(), "stand-in", "me.clip.placeholderapi.PlaceholderAPI");
        }

        @Override
        public File getDataFolder() {
            return pluginsFolder.resolve(getName()).toFile();
        }

        @Override
        public Logger getLogger() {
            return Logger.getLogger(getName());
        }

        @Override
        public Server getServer() {
            return StandinServer.this;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    };

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin found = getPlugin(name);
        return found != null && found.isEnabled();
    }

    // Messenger

    @Override
    public void registerIncomingPluginChannel(Plugin owner, String channel, PluginMessageListener listener) {
        // Keeps one listener per channel and ignores the owner, so a later listener replaces an
        // earlier one. Bukkit checks the channel name, keeps every registration and passes each
        // message to all of them.
        channels.put(channel, listener);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin owner, String channel) {
        // Outgoing messages are printed, so nothing needs to be recorded.
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin owner) {
        // Clears the listeners of every plugin, unlike Bukkit, which removes only those registered
        // by the given plugin.
        channels.clear();
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin owner) {
        // Nothing was recorded.
    }
}
