/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** The server's plugins and their event handlers. */
public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    /** A loaded plugin by name, or null. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);
}
