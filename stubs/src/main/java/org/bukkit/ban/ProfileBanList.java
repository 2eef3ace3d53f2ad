/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.ban;

import org.bukkit.BanList;
import org.bukkit.profile.PlayerProfile;

/** The server's ban list of player profiles. */
public interface ProfileBanList extends BanList<PlayerProfile> {
}
