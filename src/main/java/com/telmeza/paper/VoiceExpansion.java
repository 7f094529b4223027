/*
 * %socketsvc_<id>% through PlaceholderAPI, answered by VoicePlaceholders over the live listener.
 * Loaded only when PlaceholderAPI is present.
 */
package com.telmeza.paper;

import com.telmeza.transport.VoiceHostSource;
import com.telmeza.transport.VoicePlaceholders;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

/**
 * Serves PlaceholderAPI requests under the socketsvc identifier by passing the requesting player's
 * UUID and the placeholder parameters to VoicePlaceholders, together with a VoiceHostSource built
 * once from suppliers that read the plugin at each call.
 */
final class VoiceExpansion extends PlaceholderExpansion {
    private final TelmeZaPlugin plugin;
    private final VoiceHostSource source;

    VoiceExpansion(TelmeZaPlugin plugin) {
        this.plugin = plugin;
        // The suppliers read plugin.listener and plugin.settings on every call, so a replaced
        // listener or settings is seen. The name lookup finds only online players and gives null
        // for anyone else.
        this.source = new VoiceHostSource(plugin.getDescription().getVersion(), () -> plugin.listener,
                () -> plugin.settings == null ? null : plugin.settings.server(), name -> {
                    Player player = plugin.getServer().getPlayerExact(name);
                    return player == null ? null : player.getUniqueId();
                });
    }

    @Override
    public String getIdentifier() {
        return "socketsvc";
    }

    @Override
    public String getAuthor() {
        return "TelmeZa";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // A null player is passed on as a null UUID.
        return VoicePlaceholders.resolve(source, player == null ? null : player.getUniqueId(), params);
    }
}
