package net.beltaza.mod.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Runs work on the right thread, on Folia as well as on a plain server. */
public final class Scheduler {

    /** Folia is told apart by its region server class. */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {}

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Server-wide work: the global region on Folia, the server thread otherwise. */
    public static void global(Plugin plugin, Runnable work) {
        if (FOLIA) Bukkit.getGlobalRegionScheduler().execute(plugin, work);
        else Bukkit.getScheduler().runTask(plugin, work);
    }

    /** Work on a player: the player's own region on Folia, the server thread otherwise. */
    public static void atEntity(Plugin plugin, Player player, Runnable work) {
        if (FOLIA) player.getScheduler().execute(plugin, work, null, 1L);
        else Bukkit.getScheduler().runTask(plugin, work);
    }

    /** Work off every server thread, e.g. a lookup that may wait on the network. */
    public static void async(Plugin plugin, Runnable work) {
        if (FOLIA) Bukkit.getAsyncScheduler().runNow(plugin, task -> work.run());
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, work);
    }
}
