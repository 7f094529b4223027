/*
 * The voice listener on Paper: names come from the online players on the main thread, logs go to
 * the plugin's logger, a denial notice is shown where its message is placed, and a listener that
 * dies is handed to the plugin to restart.
 */
package com.telmeza.paper;

import com.telmeza.text.Line;
import com.telmeza.transport.AbstractVoiceServer;
import com.telmeza.transport.PendingToken;
import com.telmeza.transport.VoiceRoutingSettings;
import org.bukkit.entity.Player;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Adapts the shared voice listener to the Paper plugin by moving every Bukkit call onto the main
 * thread through onMain, and by passing microphone frames and departures to the plugin's
 * MicrophoneTaps. Work handed to onMain is dropped once the plugin is disabled, so name callbacks,
 * denial notices and failure reports can go undelivered then.
 */
final class PaperVoiceServer extends AbstractVoiceServer {
    private final TelmeZaPlugin plugin;

    PaperVoiceServer(TelmeZaPlugin plugin, InetSocketAddress address, PaperLocations locations,
                     Map<String, PendingToken> tokens, VoiceRoutingSettings settings) {
        super(address, locations, tokens, settings);
        this.plugin = plugin;
    }

    @Override
    protected void withPlayerNames(Set<UUID> ids, Consumer<Map<UUID, String>> callback) {
        plugin.onMain(() -> {
            Map<UUID, String> names = new HashMap<>();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                // Ids of players who are not online are left out of the map; they are not mapped
                // to null.
                if (ids.contains(player.getUniqueId())) names.put(player.getUniqueId(), player.getName());
            }
            callback.accept(names);
        });
    }

    @Override
    protected boolean isActive() {
        return plugin.isEnabled();
    }

    @Override
    protected void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    protected void logWarning(String message) {
        plugin.getLogger().warning(message);
    }

    @Override
    protected String environment() {
        return plugin.getServer().getName() + " " + plugin.getServer().getVersion() + ", " + super.environment();
    }

    @Override
    protected void onMicrophoneFrame(UUID sender, long stream, long sequence, byte[] frame) {
        // The sender's bridge permission is read afresh for each frame, so a frame that arrives
        // after the permission is lost is handled with false.
        plugin.microphoneTaps().frame(sender, stream, sequence, frame, canBridge(sender));
    }

    @Override
    protected void onMicrophoneGone(UUID player) {
        plugin.microphoneTaps().speakerGone(player);
    }

    @Override
    protected void onPermissionDenied(UUID playerId, Line message) {
        plugin.onMain(() -> {
            Player player = plugin.getServer().getPlayer(playerId);
            // A player who left before this task ran gets no notice.
            if (player != null) plugin.deliver(player, message);
        });
    }

    @Override
    protected void onListenerFailure(Exception failure) {
        // Passing this instance lets listenerFailed ignore a report from a listener that is no
        // longer the running one.
        plugin.onMain(() -> plugin.listenerFailed(this, failure));
    }
}
