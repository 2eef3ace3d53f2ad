/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.ban;

import java.net.InetAddress;

import org.bukkit.BanList;

/** The server's ban list of addresses. */
public interface IpBanList extends BanList<InetAddress> {
}
