/*
 * STAND-IN for Paper's API, which cannot be had here: only what the TelmeZa plugin calls, under the
 * real package names, served by the stand-in server in standin.paper.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Who typed a command: a player or the console. */
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String node);

    boolean isOp();
}
