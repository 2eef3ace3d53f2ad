/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server thread or off it. */
public interface BukkitScheduler {

    /** On the server thread, at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
