/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit;

import java.util.UUID;

/** A player account, online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();
}
