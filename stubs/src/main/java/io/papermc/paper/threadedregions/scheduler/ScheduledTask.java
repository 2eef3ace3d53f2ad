/* Stand-in for Folia's region schedulers (Paper API): only the members SKMod calls. */
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of Folia's schedulers. */
public interface ScheduledTask {
}
