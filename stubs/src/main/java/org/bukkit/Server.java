/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    <T extends BanList<?>> T getBanList(BanList.Type type);

    PlayerProfile createPlayerProfile(UUID uniqueId, String name);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer getOfflinePlayer(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();
}
