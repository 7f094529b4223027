/*
 * STAND-IN for Paper's API, which cannot be had here: only what the TelmeZa plugin calls, under the
 * real package names, served by the stand-in server in standin.paper.
 */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
