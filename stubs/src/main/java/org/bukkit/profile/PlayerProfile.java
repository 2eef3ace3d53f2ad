/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.profile;

import java.util.UUID;

/** A player's profile: account id and name. */
public interface PlayerProfile {

    UUID getUniqueId();
}
