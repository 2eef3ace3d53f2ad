/* Stand-in for Folia's region schedulers (Paper API): only the members SKMod calls. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region. */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable run);
}
