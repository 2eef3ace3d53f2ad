/*
 * Stand-in for the Simple Voice Chat plugin (not the real one): offers the voice chat service and sends one
 * microphone packet of a player on the console line "voice <player>".
 */
package standin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin named voicechat. */
final class VoiceChatPlugin extends JavaPlugin implements CommandExecutor, BukkitVoicechatService, EventRegistration {

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        ((StandInServer) getServer()).registerService(BukkitVoicechatService.class, this);
        getCommand("voice").setExecutor(this);
    }

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        // initialize is never called before registerEvents here, unlike Simple Voice Chat, which
        // passes the plugin its API first.
        plugin.registerEvents(this);
        getLogger().info("Voice chat plugin registered: " + plugin.getPluginId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) onEvent);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = args.length < 1 ? null : Bukkit.getPlayerExact(args[0]);
        if (player == null) {
            sender.sendMessage("Usage: voice <online player>");
            return true;
        }
        Packet packet = new Packet(player);
        for (Consumer<Object> listener : listeners.getOrDefault(MicrophonePacketEvent.class, List.of())) {
            listener.accept(packet);
        }
        sender.sendMessage("Voice packet of " + player.getName() + (packet.cancelled ? " dropped" : " went through"));
        return true;
    }

    /** One microphone packet of a player. */
    private static final class Packet implements MicrophonePacketEvent {

        private final Player player;
        private boolean cancelled;

        Packet(Player player) {
            this.player = player;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            // The packet carries no audio; only the sender's player can be reached through it.
            return () -> () -> player;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
