/*
 * STAND-IN for Paper's API, which cannot be had here: the server's commands by name, where a plugin
 * may add commands at run time.
 */
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    /** Adds a command under its name (and fallbackPrefix:name); false when the name was taken. */
    boolean register(String fallbackPrefix, Command command);

    /** Every known command by name; removing one removes the command. */
    Map<String, Command> getKnownCommands();
}
