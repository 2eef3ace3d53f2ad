/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A plugin as the server sees it. */
public interface Plugin {

    String getName();

    Logger getLogger();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
