/* Stand-in for Folia's region schedulers (Paper API): only the members SKMod calls. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the region that owns one entity. */
public interface EntityScheduler {

    /** False when the entity is gone; then {@code retired} runs instead, if given. */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
}
