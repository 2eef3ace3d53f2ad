/* Stand-in server (not a real Minecraft server): a player that a console line let join. */
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** An online player; what the player is sent is printed, tagged with the name. */
final class StandInPlayer implements Player, EntityScheduler {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;

    StandInPlayer(StandInServer server, String name, UUID id, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.address = address;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true here, even for a name joining for the first time, whereas Bukkit reports
        // false for a player who has not played on the server before.
        return true;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void sendMessage(String message) {
        // A player who has left gets nothing.
        if (server.getPlayer(id) == this) server.print("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    @Override
    public boolean canSee(Player other) {
        // Always true here; on Bukkit it is false for a player hidden from this one.
        return true;
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        if (server.getPlayer(id) != this) {
            if (retired != null) retired.run();
            return false;
        }
        // The delay is ignored and the task is queued at once; Folia runs it after that many
        // ticks.
        server.getScheduler().runTask(plugin, run);
        return true;
    }
}
