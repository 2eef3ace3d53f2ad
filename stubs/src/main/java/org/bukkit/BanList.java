/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit;

import java.time.Instant;
import java.util.Date;
import java.util.Set;

/** A server ban list of targets of type T (profiles or addresses). */
public interface BanList<T> {

    enum Type { PROFILE, IP }

    BanEntry<T> getBanEntry(T target);

    /** A null expiry is permanent. */
    BanEntry<T> addBan(T target, String reason, Date expires, String source);

    BanEntry<T> addBan(T target, String reason, Instant expires, String source);

    void pardon(T target);

    Set<BanEntry<? super T>> getEntries();
}
