/*
 * STAND-IN for Paper's API, which cannot be had here: only what the TelmeZa plugin calls, under the
 * real package names, served by the stand-in server in standin.paper.
 */
package org.bukkit.command;

import java.util.List;

/** A command the server knows by name. */
public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The node a sender needs, or null. */
    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }
}
