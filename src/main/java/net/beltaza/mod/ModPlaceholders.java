package net.beltaza.mod;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** PlaceholderAPI expansion for the %skmod_*% placeholders. */
final class ModPlaceholders extends PlaceholderExpansion {

    private final ModPlugin plugin;

    private ModPlaceholders(ModPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the placeholders and returns whether that worked. */
    static boolean register(ModPlugin plugin) {
        return new ModPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        // Placeholders are %skmod_*%.
        return "skmod";
    }

    @Override
    public String getAuthor() {
        return "Example Devs";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // PlaceholderAPI keeps the expansion registered across /papi reload.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // With no player, every placeholder resolves to an empty string.
        if (player == null) return "";

        // 0 means not muted and a negative value means permanent, so "muted" is true for both
        // temporary and permanent mutes.
        long mutedUntil = plugin.store().muteUntil(player.getUniqueId());

        // Must match the real escalation counter in ModCommands.escalate - if
        // these two disagree, %skmod_warnings% says 3 while the next /warn
        // actually lands in the next ladder step.
        return switch (params.toLowerCase(Locale.ROOT)) {

            case "muted" -> String.valueOf(mutedUntil != 0L);
            // Remaining time is counted from now. Permanent or no mute gives an empty string.
            case "mute_time" -> mutedUntil <= 0 ? "" : Durations.format(mutedUntil - System.currentTimeMillis());

            case "warnings" -> {
                long window = Durations.parse(plugin.settings().getString("escalation.window", "30d"));
                long since = window > 0 ? System.currentTimeMillis() - window : 0L;
                yield String.valueOf(plugin.store().countActiveSince(player.getUniqueId(),
                        Punishment.Type.WARN, since));
            }

            // This counts every stored entry for the player, including revoked and expired ones.
            case "punishments" -> String.valueOf(plugin.store().of(player.getUniqueId()).size());

            // Returning null tells PlaceholderAPI the placeholder is unknown.
            default -> null;
        };
    }
}
