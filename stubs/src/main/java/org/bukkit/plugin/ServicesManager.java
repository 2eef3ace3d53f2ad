/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.plugin;

/** Services that plugins offer each other. */
public interface ServicesManager {

    /** The registered provider of a service, or null. */
    <T> T load(Class<T> service);
}
