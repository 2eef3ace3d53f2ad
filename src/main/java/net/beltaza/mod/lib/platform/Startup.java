package net.beltaza.mod.lib.platform;

import org.bukkit.plugin.Plugin;

/** The line that tells the admin a plugin has started. */
public final class Startup {

    private Startup() {}

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled.");
    }
}
