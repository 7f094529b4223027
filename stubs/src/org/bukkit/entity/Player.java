/*
 * STAND-IN for Paper's API, which cannot be had here: only what the TelmeZa plugin calls, under the
 * real package names, served by the stand-in server in standin.paper.
 */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

import java.net.InetSocketAddress;
import java.util.UUID;

/** A player in the game. */
public interface Player extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    GameMode getGameMode();

    boolean canSee(Player other);

    boolean isOnline();

    InetSocketAddress getAddress();

    void kick(Component reason);

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
