/*
 * STAND-IN for PlaceholderAPI's expansion base class, which cannot be had here: an expansion
 * answers %<identifier>_<params>% once registered.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Kept across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for params, or null to leave the placeholder as typed. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.register(this);
    }
}
