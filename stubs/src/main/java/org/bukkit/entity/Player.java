/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** A player who is online. */
public interface Player extends OfflinePlayer, CommandSender {

    InetSocketAddress getAddress();

    void kickPlayer(String message);

    boolean canSee(Player other);

    /** Folia: the scheduler that runs tasks on this player's region. */
    EntityScheduler getScheduler();
}
