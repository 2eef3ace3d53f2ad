package net.beltaza.mod;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Mutes the voice chat via the voice-chat API (optional dependency). The muted
 * player is told about the mute, but at most once every five seconds.
 */
final class VoiceMute implements VoicechatPlugin {

    /** How long a muted player waits between two messages. */
    private static final long NOTICE_PAUSE_MS = 5_000L;

    private final ModPlugin plugin;
    private final Map<UUID, Long> lastNotice = new ConcurrentHashMap<>();

    /**
     * Private: the only instance is created by hook(), once the service exists.
     */
    private VoiceMute(ModPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the plugin if the voice-chat API is available. */
    static boolean hook(ModPlugin plugin) {
        var service = plugin.getServer().getServicesManager().load(BukkitVoicechatService.class);
        // No voice-chat service is registered, so nothing is hooked and the caller gets false.
        if (service == null) return false;
        service.registerPlugin(new VoiceMute(plugin));
        return true;
    }

    @Override
    public String getPluginId() {
        return "skmod";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
    }

    /** Drops the packet of a muted player and tells them, at most every {@link #NOTICE_PAUSE_MS}. */
    private void onMicrophone(MicrophonePacketEvent event) {
        if (!plugin.isEnabled()) return;
        VoicechatConnection connection = event.getSenderConnection();
        // The pattern also rejects a null player, so only online Bukkit players go on.
        if (connection == null || !(connection.getPlayer().getPlayer() instanceof Player player)) return;
        long until = plugin.muteOf(player);
        if (until == 0L) return; // Not muted - let them pass.
        // The packet is dropped even when the notice is held back by the pause.
        event.cancel();
        // Tell them, but only when the last message is at least five seconds ago.
        long now = System.currentTimeMillis();
        Long last = lastNotice.get(player.getUniqueId());
        // A player without an earlier notice is told at once.
        if (last == null || now - last >= NOTICE_PAUSE_MS) {
            lastNotice.put(player.getUniqueId(), now);
            plugin.tellMuted(player, until);
        }
    }
}
