/*
 * STAND-IN for Paper's players and console: what the server sends them is printed with their name,
 * chat and action bar as the plain text they would read, plugin messages as base64, kicks with
 * their text. Permissions come from plugin.yml defaults and the console's perm and op words.
 */
package standin.paper;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    volatile boolean online = true;
    volatile Location location;
    volatile GameMode gameMode = GameMode.SURVIVAL;

    StandinPlayer(StandinServer server, String name, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        // Offline-mode servers derive a player's id from the name the same way.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
        this.location = location;
    }

    static Location at(String world, double x, double y, double z) {
        World named = () -> world;
        return new Location(named, x, y, z);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, isOp());
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(name);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] chat: " + plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + "] action bar: " + plain(message));
    }

    @Override
    public void kick(Component reason) {
        server.print("[" + name + "] kicked: " + plain(reason));
        // This only prints and queues a quit on the main thread, and never closes the player's
        // network connection. In Paper, a kick disconnects the client.
        server.runOnMain(() -> server.quit(this));
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // This prints whatever channel and bytes it gets, with no check. Paper refuses a channel
        // the plugin has not registered as outgoing, and sends only on channels the client has
        // registered.
        server.print("[" + name + "] plugin message " + channel + ": " + Base64.getEncoder().encodeToString(message));
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The console: every permission, plain text out. */
    static final class Console implements ConsoleCommandSender {
        private final StandinServer server;

        Console(StandinServer server) {
            this.server = server;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            server.print(plain(message));
        }

        @Override
        public void sendActionBar(Component message) {
            server.print(plain(message));
        }
    }
}
