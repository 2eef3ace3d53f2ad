/*
 * Runs the staff moderation commands and their tab completion. onCommand picks a path by command
 * name: player punishments go through punish and apply, address punishments through punishIp and
 * liftIp, plus lifting, history and the /offense ladders. Every path first turns its target into a
 * UUID or an address with resolve or resolveIp, which hand the result to a callback; that callback
 * may run at once or later on the main thread, after an async lookup. apply is the shared core for
 * player punishments: it checks staff protection, stores, logs, enforces and tells staff, and a
 * warning also triggers escalate.
 */
package net.beltaza.mod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.beltaza.mod.lib.platform.Players;
import net.beltaza.mod.lib.platform.Scheduler;
import net.beltaza.mod.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** The staff commands. */
final class ModCommands implements CommandExecutor, TabCompleter {

    /**
     * The owning plugin, which supplies the settings, the punishment store, the messages and the
     * calls that enforce bans, kicks and mutes.
     */
    private final ModPlugin plugin;

    ModCommands(ModPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercased with Locale.ROOT so matching the command names below does not depend on the
        // server's locale.
        String name = command.getName().toLowerCase(Locale.ROOT);

        // /offense is handled before the argument check because it prints its own usage, which
        // lists the configured reasons.
        if (name.equals("offense")) {
            offense(sender, args);
            return true;
        }

        // Every other command needs a target, and its usage message key is "usage-" plus the
        // command name, for example "usage-tempban".
        if (args.length < 1) {
            plugin.say(sender, "usage-" + name);
            return true;
        }
        String target = args[0];

        switch (name) {
            // Plain ban and mute pass PERMANENT (-1), which apply stores as a permanent expiry.
            // Kick and warn pass 0, and apply stores 0 as the expiry for those types.
            case "ban" -> punish(sender, target, Durations.PERMANENT, join(args, 1), Punishment.Type.BAN);
            case "mute" -> punish(sender, target, Durations.PERMANENT, join(args, 1), Punishment.Type.MUTE);
            case "kick" -> punish(sender, target, 0L, join(args, 1), Punishment.Type.KICK);
            case "warn" -> punish(sender, target, 0L, join(args, 1), Punishment.Type.WARN);

            // The duration is args[1] and the reason starts at args[2]; "/tempban Steve 1d12h
            // spam" parses to 129600000 ms with reason "spam".
            case "tempban", "tempmute" -> {
                if (args.length < 2) {
                    plugin.say(sender, "usage-" + name);
                    return true;
                }
                long duration = Durations.parse(args[1]);
                // parse returns 0 for unreadable or overflowing input. "perm" yields -1, so
                // "/tempban Steve perm" still gives a permanent ban.
                if (duration == 0L) {
                    plugin.say(sender, "bad-duration", Map.of("input", args[1]));
                    return true;
                }
                punish(sender, target, duration, join(args, 2),
                        name.equals("tempban") ? Punishment.Type.BAN : Punishment.Type.MUTE);
            }

            case "unban" -> lift(sender, target, Punishment.Type.BAN);
            case "unmute" -> lift(sender, target, Punishment.Type.MUTE);
            case "history" -> history(sender, target);

            // IP commands accept a player name, an online player or a literal address; resolveIp
            // tells these apart.
            case "ipban" -> punishIp(sender, target, Durations.PERMANENT, join(args, 1), Punishment.Type.IP_BAN);
            case "ipmute" -> punishIp(sender, target, Durations.PERMANENT, join(args, 1), Punishment.Type.IP_MUTE);

            case "iptempban", "iptempmute" -> {
                if (args.length < 2) {
                    plugin.say(sender, "usage-" + name);
                    return true;
                }
                long duration = Durations.parse(args[1]);
                if (duration == 0L) {
                    plugin.say(sender, "bad-duration", Map.of("input", args[1]));
                    return true;
                }
                punishIp(sender, target, duration, join(args, 2),
                        name.equals("iptempban") ? Punishment.Type.IP_BAN : Punishment.Type.IP_MUTE);
            }

            case "ipunban" -> liftIp(sender, target, Punishment.Type.IP_BAN);
            case "ipunmute" -> liftIp(sender, target, Punishment.Type.IP_MUTE);

            default -> plugin.say(sender, "usage-" + name);
        }
        // Always true, so Bukkit never adds its own usage text; every error path has already sent
        // a message.
        return true;
    }

    // ------------------------------------------------------------------
    // Punishments by player name
    // ------------------------------------------------------------------

    /** Punishes a player by name (/ban, /tempban, /mute, /tempmute, /kick, /warn). */
    private void punish(CommandSender sender, String target, long duration,
                        String reason, Punishment.Type type) {

        // An empty reason falls back to the configured default-reason. It is fixed here, before
        // the possibly delayed callback runs.
        String why = reason.isEmpty() ? plugin.settings().getString("default-reason", "No reason given") : reason;

        resolve(sender, target, (uuid, name) -> {
            Map<String, String> vars = apply(sender, uuid, name, duration, why, type, null);
            // A null result means the target was protected and apply already sent "immune", so the
            // confirmation is skipped.
            if (vars != null) plugin.say(sender, "done", vars);
        });
    }

    /**
     * The shared punishment core for name punishments and offense ladders:
     * staff protection, storing, logging, applying and staff notice.
     *
     * @return the placeholders of the punishment (target, staff, reason,
     *         time) for the caller's confirmation, or {@code null} if the
     *         target is protected
     */
    private Map<String, String> apply(CommandSender sender, UUID uuid, String name, long duration,
                                      String why, Punishment.Type type, String offense) {

        // Protection only shields targets who are online and hold the immune permission, and it
        // never blocks a warning. A sender with skmod.override punishes anyway.
        if (plugin.settings().getBoolean("protect-staff", true) && type != Punishment.Type.WARN) {
            Player online = Bukkit.getPlayer(uuid);
            String immune = plugin.settings().getString("immune-permission", "skmod.immune");

            if (online != null && online.hasPermission(immune)
                    && !sender.hasPermission("skmod.override")) {
                plugin.say(sender, "immune", Map.of("target", name));
                return null;
            }
        }

        // Only BAN and MUTE get an expiry: a negative duration stays PERMANENT, otherwise now plus
        // duration, so 6h at time T expires at T + 21600000. KICK and WARN store 0.
        long until = switch (type) {
            case BAN, MUTE -> duration < 0 ? Durations.PERMANENT : System.currentTimeMillis() + duration;
            default -> 0L;
        };

        // Senders that are not players, such as the console, are recorded as "CONSOLE".
        String staff = sender instanceof Player p ? p.getName() : "CONSOLE";
        // The record is stored before any enforcement, together with the target's IP and the
        // ladder id (null for direct commands). So a following escalate or /offense count already
        // includes this punishment.
        Punishment stored = plugin.store().add(uuid, name, type, why, staff, until, ipOf(uuid), offense);
        plugin.logPunishment(stored, duration, null);

        // Map.of throws on null values, so name, staff and why must be non-null here. A kick or
        // warn has duration 0, so its time reads "0s".
        Map<String, String> vars = Map.of(
                "target", name,
                "staff", staff,
                "reason", why,
                "time", duration < 0 ? plugin.settings().getString("permanent-word", "permanent") : Durations.format(duration));

        switch (type) {
            case BAN -> {
                plugin.applyBan(uuid, name, why, duration, staff);
                plugin.kickIfOnline(uuid, duration < 0 ? "ban-screen-permanent" : "ban-screen-temporary", vars);
            }
            case MUTE -> tell(uuid, duration < 0 ? "you-are-muted-permanent" : "you-are-muted", vars);
            case KICK -> plugin.kickIfOnline(uuid, "kick-screen", vars);
            case WARN -> {
                tell(uuid, "you-are-warned", vars);
                // escalate runs after the warning is stored, so the warning count it reads
                // includes this one.
                escalate(uuid, name, staff);
            }
            default -> { /* IP punishments are applied in punishIp. */ }
        }

        // The notice key comes from the type name, for example "ban-done" or "warn-done".
        plugin.notifyStaff(type.name().toLowerCase(Locale.ROOT) + "-done", vars);
        return vars;
    }

    // ------------------------------------------------------------------
    // Offense ladders
    // ------------------------------------------------------------------

    /** Punishes via /offense <player> <reason> with the ladder step for the next strike. */
    private void offense(CommandSender sender, String[] args) {
        YamlConfiguration cfg = plugin.settings();
        // Joined once up front because both the usage message and the unknown-reason message show
        // the list.
        String reasons = String.join(", ", Offenses.ids(cfg));

        if (args.length < 2) {
            plugin.say(sender, "usage-offense", Map.of("reasons", reasons));
            return;
        }

        Offenses.Ladder ladder = Offenses.find(cfg, args[1]);
        if (ladder == null) {
            plugin.say(sender, "offense-unknown", Map.of("input", args[1], "reasons", reasons));
            return;
        }
        if (ladder.steps().isEmpty()) {
            plugin.say(sender, "offense-no-steps", Map.of("offense", ladder.id()));
            return;
        }

        // Only offenses of this ladder recorded after this cutoff count toward the next strike.
        long since = Offenses.since(cfg);
        resolve(sender, args[0], (uuid, name) -> {
            // The strike number is the count of earlier offenses plus one, so a player with two
            // earlier strikes on this ladder gets the step for strike 3.
            int strike = plugin.store().countOffenses(uuid, ladder.id(), since) + 1;
            Offenses.Step step = ladder.stepFor(strike);
            if (step.problem() != null) {
                // A broken step punishes nobody - the player stays untouched.
                plugin.getLogger().warning("offenses.reasons." + ladder.id() + "."
                        + step.number() + ": " + step.problem() + " - /offense did nothing.");
                plugin.say(sender, "offense-bad-step", Map.of("offense", ladder.id(),
                        "step", String.valueOf(step.number()), "problem", step.problem()));
                return;
            }

            // The stored reason depends on the strike number, not on free text typed by the
            // sender.
            String reason = ladder.reason(strike);

            // The whole punishment (protection, storage, broadcasts) runs
            // through the shared punishment core.
            if (apply(sender, uuid, name, step.millis(), reason, step.type(), ladder.id()) == null) {
                return;
            }

            plugin.say(sender, "offense-done", Map.of(
                    "target", name,
                    "offense", ladder.id(),
                    "count", String.valueOf(strike),
                    "type", step.word(),
                    "time", Offenses.time(step, plugin.settings()),
                    "reason", reason));

            // The wipe only runs after the punishment went through.
            if (step.wipe()) {
                plugin.runWipe(sender, uuid, name, ladder.id());
            }
        });
    }

    /** The IP of a sentencing target - online first, otherwise the last stored login IP. */
    private String ipOf(UUID uuid) {
        // Falls back to the last login IP stored for the player when no live address is found; the
        // result can still be null.
        String live = Ips.of(Bukkit.getPlayer(uuid));
        return live != null ? live : plugin.store().lastIp(uuid);
    }

    // ------------------------------------------------------------------
    // IP punishments
    // ------------------------------------------------------------------

    private void punishIp(CommandSender sender, String target, long duration,
                          String reason, Punishment.Type type) {

        String why = reason.isEmpty() ? plugin.settings().getString("default-reason", "No reason given") : reason;

        resolveIp(sender, target, (ip, name) -> {
            // An IP punishment hits everyone on the address, so any single online immune player on
            // it blocks the whole punishment unless the sender has skmod.override.
            if (plugin.settings().getBoolean("protect-staff", true)
                    && !sender.hasPermission("skmod.override")) {
                String immune = plugin.settings().getString("immune-permission", "skmod.immune");
                for (Player inside : plugin.onlineOn(ip)) {
                    if (inside.hasPermission(immune)) {
                        plugin.say(sender, "immune", Map.of("target", inside.getName()));
                        return;
                    }
                }
            }

            // Unlike apply, both IP types get an expiry here, using the same rule: negative means
            // permanent, otherwise now plus duration.
            long until = duration < 0 ? Durations.PERMANENT : System.currentTimeMillis() + duration;
            String staff = sender instanceof Player p ? p.getName() : "CONSOLE";

            // The name as typed goes to the log only when the target was not a literal address.
            String writtenName = Ips.looksLikeAddress(target) ? null : target;
            Punishment stored = plugin.store().addIp(ip, type, why, staff, until);
            plugin.logPunishment(stored, duration, writtenName);

            Map<String, String> vars = Map.of(
                    "target", name, "ip", ip, "staff", staff, "reason", why,
                    "time", duration < 0 ? plugin.settings().getString("permanent-word", "permanent") : Durations.format(duration));

            // An IP ban is recorded by the plugin, then everyone on the address is kicked. An IP
            // mute only sends a message to each online player on the address.
            if (type == Punishment.Type.IP_BAN) {
                plugin.applyIpBan(ip, why, duration, staff);
                plugin.kickAllOn(ip, duration < 0 ? "ban-screen-permanent" : "ban-screen-temporary", vars);
                plugin.notifyStaff(duration < 0 ? "ip-banned" : "ip-tempbanned", vars);
            } else {
                for (Player online : plugin.onlineOn(ip)) {
                    plugin.tell(online, duration < 0 ? "you-are-muted-permanent" : "you-are-muted", vars);
                }
                plugin.notifyStaff(duration < 0 ? "ip-muted" : "ip-tempmuted", vars);
            }

            // The "target" placeholder here is the label from resolveIp, the name followed by the
            // address in parentheses.
            plugin.say(sender, "done", vars);
        });
    }

    private void liftIp(CommandSender sender, String target, Punishment.Type type) {
        resolveIp(sender, target, (ip, name) -> {
            String staff = sender instanceof Player p ? p.getName() : "CONSOLE";
            // IP records are stored under Punishment.ipKey(ip), the same key history uses when
            // given an address.
            List<Punishment> lifted = plugin.store().revokeActive(Punishment.ipKey(ip), type, staff);
            int count = lifted.size();

            // The ban is lifted from the plugin's ban handling even when no stored record was
            // revoked.
            if (type == Punishment.Type.IP_BAN) plugin.liftIpBan(ip);

            String writtenName = Ips.looksLikeAddress(target) ? null : target;
            plugin.logLift(type, lifted, staff, writtenName, ip);
            Map<String, String> vars = Map.of("target", name, "ip", ip, "staff", staff,
                    "count", String.valueOf(count));

            // The count picks the reply, and staff are only notified when something was actually
            // lifted.
            plugin.say(sender, count > 0 ? "lifted" : "nothing-to-lift", vars);
            if (count > 0) plugin.notifyStaff(type == Punishment.Type.IP_BAN ? "ip-unbanned" : "ip-unmuted", vars);
        });
    }

    /** Resolves a name, an online player or a literal IP to its IP. */
    private void resolveIp(CommandSender sender, String target, BiConsumer<String, String> then) {
        // Literal addresses are normalised by Ips.parse; a null result means the text is not a
        // valid address.
        if (Ips.looksLikeAddress(target)) {
            String parsed = Ips.parse(target);
            if (parsed == null) {
                plugin.say(sender, "bad-ip", Map.of("input", target));
                return;
            }
            // For a literal address, both the address and the display label are the parsed
            // address.
            then.accept(parsed, parsed);
            return;
        }

        Player online = Bukkit.getPlayerExact(target);
        String ip;
        String name;

        // An online player's live address comes first; otherwise the stored UUID for the name
        // leads to its last stored login IP.
        if (online != null) {
            ip = Ips.of(online);
            name = online.getName();
        } else {
            UUID uuid = plugin.store().lookup(target);
            ip = plugin.store().lastIp(uuid);
            name = target;
        }

        // With no known address the callback never runs, so nothing is stored or enforced.
        if (ip == null) {
            plugin.say(sender, "ip-unknown", Map.of("target", target));
            return;
        }
        then.accept(ip, name + " (" + ip + ")");
    }

    // ------------------------------------------------------------------
    // Escalation
    // ------------------------------------------------------------------

    /** Applies the escalation ladder after a warning. */
    private void escalate(UUID uuid, String name, String staff) {
        // Each ladder entry is a type word and a duration, such as "ban 1d" or "mute 6h".
        List<String> ladder = plugin.settings().getStringList("escalation.ladder");
        if (ladder.isEmpty()) return;

        long window = Durations.parse(plugin.settings().getString("escalation.window", "30d"));
        // A window that parses to 0 (unreadable) or -1 (perm) gives a cutoff of 0, so every active
        // warning counts.
        long since = window > 0 ? System.currentTimeMillis() - window : 0L;

        int warnings = plugin.store().countActiveSince(uuid, Punishment.Type.WARN, since);
        if (warnings < 1) return;

        // Uses the step for the warning count, capped at the last step. With three steps, 1
        // warning picks index 0 and 5 warnings pick index 2, so the last step repeats.
        String step = ladder.get(Math.min(warnings, ladder.size()) - 1);
        String[] parts = step.trim().split("\\s+");
        // An entry without both words is ignored.
        if (parts.length < 2) return;

        long duration = Durations.parse(parts[1]);
        if (duration == 0L) {
            plugin.getLogger().warning("escalation.ladder step '" + step + "' has an unreadable duration - skipped.");
            return;
        }

        // With three warnings the default text becomes "Reached 3 warnings"; a single warning uses
        // reason-one.
        String reason = (warnings == 1 ? plugin.settings().getString("escalation.reason-one", "Reached 1 warning")
                : plugin.settings().getString("escalation.reason", "Reached %count% warnings"))
                .replace("%count%", String.valueOf(warnings));

        long until = duration < 0 ? Durations.PERMANENT : System.currentTimeMillis() + duration;
        String time = duration < 0 ? plugin.settings().getString("permanent-word", "permanent") : Durations.format(duration);

        // The warning itself stands, but protection keeps an immune online player from its ban or mute.
        Player online = Bukkit.getPlayer(uuid);
        // Only online immune players are shielded, and unlike apply there is no override check.
        if (plugin.settings().getBoolean("protect-staff", true) && online != null
                && online.hasPermission(plugin.settings().getString("immune-permission", "skmod.immune"))) return;

        // The ban screen shows the staff member who issued the warning, while the record, the
        // applied ban and the staff notice name ESCALATION.
        if (parts[0].equalsIgnoreCase("ban")) {
            Punishment stored = plugin.store().add(uuid, name, Punishment.Type.BAN, reason, "ESCALATION", until, ipOf(uuid));
            plugin.logPunishment(stored, duration, null);
            plugin.applyBan(uuid, name, reason, duration, "ESCALATION");
            plugin.kickIfOnline(uuid, duration < 0 ? "ban-screen-permanent" : "ban-screen-temporary",
                    Map.of("target", name, "staff", staff, "reason", reason, "time", time));
        } else if (parts[0].equalsIgnoreCase("mute")) {
            Punishment stored = plugin.store().add(uuid, name, Punishment.Type.MUTE, reason, "ESCALATION", until, ipOf(uuid));
            plugin.logPunishment(stored, duration, null);
        } else {
            // An unknown type word ends escalation quietly, with nothing stored and no notice.
            return;
        }

        // Staff are told about every escalation that got this far.
        plugin.notifyStaff("escalated", Map.of("target", name, "staff", "ESCALATION",
                "reason", reason, "time", time));
    }

    // ------------------------------------------------------------------
    // Lifting and history
    // ------------------------------------------------------------------

    private void lift(CommandSender sender, String target, Punishment.Type type) {
        resolve(sender, target, (uuid, name) -> {
            String staff = sender instanceof Player p ? p.getName() : "CONSOLE";
            // Revokes every active record of this type for the player and returns them, so count
            // can be above one.
            List<Punishment> lifted = plugin.store().revokeActive(uuid, type, staff);
            int count = lifted.size();

            // The plugin is told to lift the ban even when no record was active.
            if (type == Punishment.Type.BAN) plugin.liftBan(uuid, name);

            plugin.logLift(type, lifted, staff, name, null);
            Map<String, String> vars = Map.of("target", name, "staff", staff, "count", String.valueOf(count));
            plugin.say(sender, count > 0 ? "lifted" : "nothing-to-lift", vars);
            if (count > 0) plugin.notifyStaff("lifted-broadcast", vars);
        });
    }

    private void history(CommandSender sender, String target) {
        // An address shows the records stored under its IP key; anything else is treated as a
        // player name.
        if (Ips.looksLikeAddress(target)) {
            String ip = Ips.parse(target);
            if (ip == null) {
                plugin.say(sender, "bad-ip", Map.of("input", target));
                return;
            }
            printHistory(sender, Punishment.ipKey(ip), ip);
            return;
        }
        resolve(sender, target, (uuid, name) -> printHistory(sender, uuid, name));
    }

    private void printHistory(CommandSender sender, UUID uuid, String name) {
        // Entries are shown in the order the store returns them, up to history-lines (default 10).
        List<Punishment> all = plugin.store().of(uuid);
        plugin.say(sender, "history-header", Map.of("target", name, "count", String.valueOf(all.size())));
        if (all.isEmpty()) return;

        long now = System.currentTimeMillis();
        int shown = plugin.settings().getInt("history-lines", 10);
        String line = plugin.settings().getString("messages.history-line", "");
        // Without its own format, IP lines reuse the normal history-line format.
        String lineIp = plugin.settings().getString("messages.history-line-ip", line);

        for (int i = 0; i < Math.min(shown, all.size()); i++) {
            Punishment p = all.get(i);
            // Revoked wins over active, and active (checked against now) wins over served.
            String state = p.revoked() ? plugin.settings().getString("state-revoked", "revoked")
                    : p.active(now) ? plugin.settings().getString("state-active", "active")
                    : plugin.settings().getString("state-served", "served");

            // The IP format is chosen for any record with an IP, which includes player punishments
            // stored with the target's address.
            boolean isIp = p.ip() != null && !p.ip().isEmpty();
            sender.sendMessage(Text.chat(Text.apply(isIp ? lineIp : line, Map.of(
                    "id", String.valueOf(p.id()),
                    "type", p.type().name(),
                    "ip", isIp ? p.ip() : "",
                    "reason", p.reason(),
                    "staff", p.staff(),
                    "state", state))));
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private void tell(UUID uuid, String key, Map<String, String> vars) {
        Player player = Bukkit.getPlayer(uuid);
        // Offline players are skipped; they get no message.
        if (player != null) plugin.tell(player, key, vars);
    }

    /** Resolves a name to a UUID and passes it on. */
    private void resolve(CommandSender sender, String target, BiConsumer<UUID, String> then) {
        // Lookup order is an exact online name, then the store's name lookup, and only then the
        // async offline-player lookup.
        Player online = Bukkit.getPlayerExact(target);
        if (online != null) {
            then.accept(online.getUniqueId(), online.getName());
            return;
        }

        UUID known = plugin.store().lookup(target);
        if (known != null) {
            // A stored match keeps the name exactly as typed.
            then.accept(known, target);
            return;
        }

        // The offline player lookup may hit the network - never block the main
        // thread with that, otherwise the server freezes during the lookup.
        plugin.say(sender, "looking-up", Map.of("target", target));

        // The result arrives later, so the sender gets "looking-up" first and the callback runs
        // after a delay.
        Scheduler.async(plugin, () -> {
            OfflinePlayer looked = Bukkit.getOfflinePlayer(target);
            UUID uuid = looked.getUniqueId();
            // Falls back to the typed name when the lookup gives no name.
            String name = looked.getName() == null ? target : looked.getName();
            boolean played = looked.hasPlayedBefore();

            // Entity work goes back to the main thread.
            Scheduler.global(plugin, () -> {
                // With require-known-player on (the default), names that have never joined are
                // rejected and nothing is punished.
                if (!played && plugin.settings().getBoolean("require-known-player", true)) {
                    plugin.say(sender, "unknown-player", Map.of("target", target));
                    return;
                }
                then.accept(uuid, name);
            });
        });
    }

    private static String join(String[] args, int from) {
        // Returns "" when no words remain, which punish and punishIp turn into the default reason.
        return from >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();

        // The first argument is always a player name, for every command.
        if (args.length == 1) {
            // Shows only players the sender could actually see.
            out.addAll(Players.visibleNames(sender, args[0]));
            return out;
        }

        String name = command.getName().toLowerCase(Locale.ROOT);

        // Only /offense offers reason names - /ban keeps free reason text.
        if (args.length == 2 && name.equals("offense")) {
            // Reason ids match by prefix without regard to case, so "sp" offers "Spam".
            String given = args[1].toLowerCase(Locale.ROOT);
            for (String offense : Offenses.ids(plugin.settings())) {
                if (offense.toLowerCase(Locale.ROOT).startsWith(given)) out.add(offense);
            }
            return out;
        }

        // Duration suggestions match case-sensitively by prefix, so typing "1" offers "1h" and
        // "1d".
        if (args.length == 2 && (name.equals("tempban") || name.equals("tempmute")
                || name.equals("iptempban") || name.equals("iptempmute"))) {
            for (String suggestion : new String[]{"10m", "1h", "6h", "1d", "7d", "30d"}) {
                if (suggestion.startsWith(args[1])) out.add(suggestion);
            }
        }
        return out;
    }
}
