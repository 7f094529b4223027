/*
 * STAND-IN for Paper's API, which cannot be had here: only what the TelmeZa plugin calls, under the
 * real package names, served by the stand-in server in standin.paper.
 */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

/** The running server. */
public interface Server {
    String getName();

    String getVersion();

    String getMinecraftVersion();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Messenger getMessenger();

    ConsoleCommandSender getConsoleSender();

    org.bukkit.command.CommandMap getCommandMap();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();

    /** Where jars are put to replace plugins at the next start. */
    File getUpdateFolderFile();
}
