/* Stand-in for the PlaceholderAPI plugin API: only the members SKMod uses, written from its callers. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

/** A set of %identifier_...% placeholders. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of %identifier_params%, or null when the placeholder is unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with the PlaceholderAPI plugin; false when it is not running or the id is taken. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.register(this);
    }
}
