package net.beltaza.mod.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Walks the online players. */
public final class Players {

    private Players() {}

    /** Hands every online player to the action - on that player's own thread under Folia. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (Scheduler.folia()) Scheduler.atEntity(plugin, player, () -> action.accept(player));
            else action.accept(player);
        }
    }

    /** Names of online players that start with the typed text (any case) and the sender can see. */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        String start = prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player viewer && !viewer.canSee(player)) continue;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(start)) names.add(player.getName());
        }
        return names;
    }
}
