/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
}
