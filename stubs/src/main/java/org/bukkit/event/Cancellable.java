/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.event;

/** An event that a handler can call off. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
