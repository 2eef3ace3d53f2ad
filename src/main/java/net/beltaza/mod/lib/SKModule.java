package net.beltaza.mod.lib;

import org.bukkit.plugin.java.JavaPlugin;

/** The shared base of the plugins. */
public abstract class SKModule extends JavaPlugin {

    /** Switches this plugin off through the server, e.g. after a failed start. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
