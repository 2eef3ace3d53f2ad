/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit;

import java.util.Date;

/** One entry of a ban list. */
public interface BanEntry<T> {

    T getBanTarget();

    String getReason();

    /** Null for a permanent ban. */
    Date getExpiration();

    String getSource();

    /** Takes this entry off its list. */
    void remove();
}
