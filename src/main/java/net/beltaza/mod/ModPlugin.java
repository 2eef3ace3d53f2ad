/*
 * Wires the punishment system together at start: storage, the optional network sync, Discord
 * logging, the commands and the event listeners, which must be set up before anything else uses
 * the fields. Mute checks cancel chat, listed commands and sign edits. A pre-login handler
 * replaces the login result with a custom ban screen, taken from the store or this server's ban
 * lists. Ban-list changes and kicks go through serverweit or the entity scheduler, so under Folia
 * they run on the proper thread. In network mode, polled database changes reach
 * applyNetworkChanges, and reconcileNetworkBans aligns the vanilla lists once after start.
 */
package net.beltaza.mod;

import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.beltaza.mod.lib.platform.Players;
import net.beltaza.mod.lib.platform.Scheduler;
import net.beltaza.mod.lib.storage.StorageFactory;
import net.beltaza.mod.lib.text.Text;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ban.IpBanList;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.profile.PlayerProfile;

/**
 * The main plugin class of SKMod: punishing, the ban/mute screens, chat blocking,
 * the network sync and the admin commands.
 *
 * <p>Folia compatibility: cancelling events happens on whatever thread the event
 * arrives on, while every action that kicks a player or touches the ban lists is
 * scheduled onto the right thread.</p>
 */
public final class ModPlugin extends ModBase implements Listener, CommandExecutor, TabCompleter {

    /** How long a login may wait for network changes to be caught up. */
    private static final long LOGIN_WAIT_MILLIS = 2_000L;

    /**
     * Null until start runs, which is why stop checks it before shutting it down.
     */
    private PunishmentStore store;
    private ModCommands commands;
    private Amnesty amnesty;
    /**
     * Created and configured in start; a reload through /skmod only reconfigures it from the
     * "discord" section.
     */
    private DiscordLog discord;

    /**
     * The one "storage" section is handed to both StorageFactory.baue and NetworkSync.create. The
     * store is loaded before any listener or command can query it, and before size() is logged at
     * the end.
     */
    @Override
    protected void start() {
        var section = config().yaml().getConfigurationSection("storage");
        var database = StorageFactory.baue(this, section);
        var sync = NetworkSync.create(getLogger(), getDataFolder(), section, database);
        store = new PunishmentStore(this, database, sync);
        store.load();
        discord = new DiscordLog(getLogger(), getDescription().getVersion());
        discord.configure(config().yaml().getConfigurationSection("discord"));

        if (store.network()) {
            // The poll interval is clamped to 2..300 seconds, with 10 when unset: a configured 1
            // becomes 2, and 600 becomes 300.
            long seconds = Math.max(2L, Math.min(300L,
                config().yaml().getLong("storage.mysql.sync-seconds", 10L)));
            // Changes from the other servers are applied on the server thread.
            store.startSync(this::applyNetworkChanges, seconds);
            // Lines this server's ban list up with the table as a whole.
            Scheduler.global(this, this::reconcileNetworkBans);
            getLogger().info("Network mode: punishments are shared through the database table,"
                + " checked at every login and every " + seconds + " s.");
        }

        commands = new ModCommands(this);
        // Every listed command shares one ModCommands instance as executor and tab completer. A
        // command missing from plugin.yml only logs a warning, so the rest still get registered.
        for (String name : new String[]{"ban", "tempban", "unban", "kick", "mute", "tempmute", "unmute", "warn",
            "history", "offense", "ipban", "iptempban", "ipunban", "ipmute", "iptempmute", "ipunmute"}) {
            var command = getCommand(name);
            if (command == null) {
                getLogger().warning("Command /" + name + " is missing from plugin.yml.");
                continue;
            }
            command.setExecutor(commands);
            command.setTabCompleter(commands);
        }
        // Amnesty is built before /skmod is bound to this class, because onCommand hands the
        // amnesty subcommand to it.
        amnesty = new Amnesty(this);
        var skmod = getCommand("skmod");
        if (skmod != null) {
            skmod.setExecutor(this);
            skmod.setTabCompleter(this);
        }

        // Registers every @EventHandler method of this class with the server.
        getServer().getPluginManager().registerEvents(this, this);

        // The expansion is only attempted when PlaceholderAPI is present; a false return from
        // register leads to a warning instead of failing start.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ModPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skmod_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }
        // Simple Voice Chat is optional: a failure to hook it must not cost the chat mute.
        if (settings().getBoolean("mute.voice-chat", true)
            && getServer().getPluginManager().isPluginEnabled("voicechat")) {
            try {
                // A false return from hook logs nothing; only success and thrown errors are
                // reported.
                if (VoiceMute.hook(this)) {
                    getLogger().info("Simple Voice Chat found - a mute also cuts the microphone.");
                }
            } catch (Throwable voice) {  // LinkageError, too
                getLogger().warning("Simple Voice Chat found, but its API could not be used: " + voice);
            }
        }
        getLogger().info("SKMod ready - " + store.size() + " punishments on record"
            + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    /**
     * The null checks cover a start that failed before the fields were assigned; Discord is shut
     * down before the store.
     */
    @Override
    protected void stop() {
        if (discord != null) discord.shutdown();
        if (store != null) store.shutdown();
    }

    /**
     * Package-level access to the store for the command and helper classes.
     */
    PunishmentStore store() {
        return store;
    }

    // ------------------------------------------------------------------
    // /skmod - the plugin's own admin commands
    // ------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Everything after the word "amnesty" is passed on; no permission check is made here for
        // this path.
        if (args.length > 0 && args[0].equalsIgnoreCase("amnesty")) {
            amnesty.handle(sender, Arrays.copyOfRange(args, 1, args.length));
            return true;
        }
        // Any first word other than "amnesty" or "reload" prints the usage, while a bare /skmod
        // with no arguments falls through and reloads.
        if (args.length > 0 && !args[0].equalsIgnoreCase("reload")) {
            say(sender, "usage-skmod");
            return true;
        }
        if (!sender.hasPermission("skmod.reload")) {
            message(sender, "no-permission");
            return true;
        }
        // Only the config file and the Discord settings are re-read; the storage and sync set up
        // in start keep running unchanged.
        reloadConfigFile();
        discord.configure(config().yaml().getConfigurationSection("discord"));
        message(sender, "reloaded");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> words = new ArrayList<>();
        if (args.length == 1) {
            if (sender.hasPermission("skmod.reload")) words.add("reload");
            if (sender.hasPermission("skmod.amnesty")) words.add("amnesty");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("amnesty")
            && sender.hasPermission("skmod.amnesty")) {
            words.addAll(Amnesty.words());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("amnesty")
            && sender.hasPermission("skmod.amnesty")) {
            words.add("confirm");
        }
        // The typed word is lowercased before the prefix test, so "RE" still offers "reload";
        // words that do not start with it are dropped.
        String start = args[args.length - 1].toLowerCase(Locale.ROOT);
        words.removeIf(word -> !word.startsWith(start));
        return words;
    }

    // ------------------------------------------------------------------
    // Chat blocking while muted
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        long until = muteOf(player);
        if (until == 0L) return;
        event.setCancelled(true);
        tellMuted(player, until);
    }

    /** The expiry time of the mute covering this player, or {@code 0} if there is none. */
    long muteOf(Player player) {
        long until = store.muteUntil(player.getUniqueId());
        if (until == 0L && store.hasIpMutes()) until = store.ipMuteUntil(Ips.of(player));
        return until;
    }

    void tellMuted(Player player, long until) {
        // The time is the remaining span: an expiry 90 000 ms from now is formatted from 90000. A
        // negative expiry picks the permanent message with an empty time.
        String key = until < 0L ? "muted-permanent" : "muted";
        player.sendMessage(Text.chat(Text.apply(prefix() + settings().getString("messages." + key, ""),
            withAppeal(Map.of("time", until < 0L ? "" : Durations.format(until - System.currentTimeMillis()))))));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChatCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        long until = muteOf(player);
        if (until == 0L) return;

        String word = event.getMessage().split(" ", 2)[0];
        if (word.startsWith("/")) word = word.substring(1);
        int colon = word.indexOf(':');
        if (colon >= 0) word = word.substring(colon + 1); // strip the namespace in front (/minecraft:me)
        word = word.toLowerCase(Locale.ROOT);

        List<String> blocked = settings().getStringList("mute.blocked-commands");
        // A missing or empty config list falls back to the built-in list. Matching is exact and
        // case-insensitive, so "/msgs" is not blocked by "msg".
        if (blocked.isEmpty()) blocked = List.of("me", "say", "msg", "tell", "w", "whisper", "r", "reply", "pm", "m");
        for (String entry : blocked) {
            if (word.equals(entry.toLowerCase(Locale.ROOT))) {
                event.setCancelled(true);
                tellMuted(player, until);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        if (!settings().getBoolean("mute.block-signs", true)) return;
        Player player = event.getPlayer();
        long until = muteOf(player);
        if (until == 0L) return;
        event.setCancelled(true);
        tellMuted(player, until);
    }

    // ------------------------------------------------------------------
    // Ban screen on login - before the vanilla ban screen shows up
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // HIGHEST priority lets this run after most other listeners. The checks run in order:
        // catch-up, stored address ban, local address list, stored account ban, and local profile
        // list; the first hit sets the screen and ends the handler. On any throwable the login
        // result is left as it was.
        try {
            if (store.network()) {
                // Pull in what the other servers have just written.
                store.catchUpNow(LOGIN_WAIT_MILLIS);
            }
            InetAddress address = event.getAddress();
            if (address != null) {
                Punishment ipBan = store.activeIpBan(address.getHostAddress());
                if (ipBan != null) {
                    // A negative expiresAt marks a permanent ban and is passed as null, which
                    // selects the permanent screen.
                    banScreen(event, ipBan.reason(), ipBan.expiresAt() < 0L ? null : ipBan.expiresAt(), ipBan.staff());
                    return;
                }
                // The same check against the local address ban list.
                var ipBanEntry = addresses().getBanEntry(address);
                if (ipBanEntry != null) {
                    banScreen(event, ipBanEntry.getReason(),
                        ipBanEntry.getExpiration() == null ? null : ipBanEntry.getExpiration().getTime(),
                        ipBanEntry.getSource());
                    return;
                }
            }
            // Stored account bans are only consulted in network mode; otherwise the local profile
            // list, which applyBan writes to, is the only source.
            if (store.network()) {
                Punishment ban = store.activeBan(event.getUniqueId());
                if (ban != null) {
                    banScreen(event, ban.reason(), ban.expiresAt() < 0L ? null : ban.expiresAt(), ban.staff());
                    return;
                }
            }
            var entry = profiles().getBanEntry(Bukkit.createPlayerProfile(event.getUniqueId(), event.getName()));
            if (entry == null) return;
            banScreen(event, entry.getReason(), entry.getExpiration() == null ? null : entry.getExpiration().getTime(),
                entry.getSource());
        } catch (Throwable screen) {
            getLogger().warning("Ban screen failed, falling back to the vanilla one: " + screen.getMessage());
        }
    }

    /**
     * Null expiry picks the permanent screen with an empty time. The screen lines from the config
     * are joined with newlines. Null reason or staff become empty strings, because Map.of rejects
     * null values.
     */
    private void banScreen(AsyncPlayerPreLoginEvent event, String reason, Long expiresMillis, String staff) {
        String key = expiresMillis == null ? "ban-screen-permanent" : "ban-screen-temporary";
        String time = expiresMillis == null ? "" : Durations.format(expiresMillis - System.currentTimeMillis());
        String screen = String.join("\n", settings().getStringList("messages." + key));
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Text.chat(Text.apply(screen,
            withAppeal(Map.of("reason", reason == null ? "" : reason, "time", time,
                "staff", staff == null ? "" : staff)))));
    }

    // ------------------------------------------------------------------
    // Applying punishments - Folia-safe
    // ------------------------------------------------------------------

    /** Runs work that touches the ban lists or punishes a player on the right thread. */
    void serverweit(Runnable work) {
        if (Scheduler.folia()) {
            Scheduler.global(this, work);
        } else {
            work.run();
        }
    }

    void applyBan(UUID uuid, String name, String reason, long millis, String staff) {
        // The expiry is fixed at call time, before scheduling, so a scheduler delay does not
        // lengthen the ban; 3 600 000 ms gives now plus one hour, and a negative value gives a
        // permanent entry.
        Instant expires = millis < 0 ? null : Instant.now().plusMillis(millis);
        serverweit(() -> {
            PlayerProfile profile = Bukkit.createPlayerProfile(uuid, name);
            profiles().addBan(profile, reason, expires == null ? null : Date.from(expires), staff);
        });
    }

    /**
     * The profile is rebuilt from UUID and name to identify the list entry to pardon.
     */
    void liftBan(UUID uuid, String name) {
        serverweit(() -> profiles().pardon(Bukkit.createPlayerProfile(uuid, name)));
    }

    /** Adds an address to the vanilla IP ban list. */
    void applyIpBan(String ip, String reason, long millis, String staff) {
        // Same expiry rule as applyBan, but the address list takes an Instant rather than a Date.
        Instant expires = millis < 0 ? null : Instant.now().plusMillis(millis);
        serverweit(() -> addresses().addBan(Ips.toAddress(ip), reason, expires, staff));
    }

    void liftIpBan(String ip) {
        serverweit(() -> addresses().pardon(Ips.toAddress(ip)));
    }

    /** Throws an online player off with the given screen. */
    void kickIfOnline(UUID uuid, String key, Map<String, String> args) {
        // The player is looked up at call time, so an offline target is simply skipped. The screen
        // is built on the calling thread and only the kick runs on the player's scheduler.
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        String screen = Text.chat(Text.apply(String.join("\n", settings().getStringList("messages." + key)),
            withAppeal(args)));
        Scheduler.atEntity(this, player, () -> player.kickPlayer(screen));
    }

    /** Everyone currently online with this address. */
    List<Player> onlineOn(String ip) {
        // Compares the given address string with each online player's address; the argument must
        // not be null, since equals is called on it.
        List<Player> matching = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (ip.equals(Ips.of(player))) matching.add(player);
        }
        return matching;
    }

    /** Throws everyone online with this address off. */
    void kickAllOn(String ip, String key, Map<String, String> args) {
        // The screen is built once and reused for every player kicked on that address.
        String screen = Text.chat(Text.apply(String.join("\n", settings().getStringList("messages." + key)),
            withAppeal(args)));
        for (Player player : onlineOn(ip)) {
            Scheduler.atEntity(this, player, () -> player.kickPlayer(screen));
        }
    }

    /**
     * A heavy offense wipes the account clean - through the configured console
     * commands, so that whatever does the wiping decides itself what that means.
     * If no wipe commands are configured, nothing is wiped.
     */
    void runWipe(CommandSender sender, UUID target, String name, String offense) {
        // Each template gets the player, uuid and offense placeholders, is trimmed, and loses a
        // leading slash, so "/clearinv %player%" becomes "clearinv Steve".
        List<String> templates = settings().getStringList("offenses.wipe-commands");
        if (templates.isEmpty()) {
            say(sender, "offense-wipe-empty", Map.of("offense", offense, "target", name));
            getLogger().warning("offenses.reasons." + offense + " has a step with wipe: true,"
                + " but offenses.wipe-commands is empty - nothing was wiped for " + name + ".");
            return;
        }
        List<String> commands = new ArrayList<>();
        for (String template : templates) {
            String command = Text.apply(template, Map.of("player", name, "uuid", target.toString(),
                "offense", offense)).trim();
            commands.add(command.startsWith("/") ? command.substring(1) : command);
        }
        // Commands run in order as the console. A failure or unknown command is logged and the
        // loop moves on. The confirmation below counts the commands built, not those that
        // succeeded, and under Folia it is sent before they run.
        serverweit(() -> {
            for (String command : commands) {
                try {
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                        getLogger().warning("offenses.wipe-commands: the server does not know '"
                            + command + "'.");
                    }
                } catch (Throwable failed) {
                    getLogger().warning("offenses.wipe-commands: '" + command + "' failed: " + failed);
                }
            }
        });
        say(sender, "offense-wiped", Map.of("target", name, "count", String.valueOf(commands.size())));
    }

    /** Posts a finished punishment to the Discord channel. */
    void logPunishment(Punishment punishment, long millis, String name) {
        // A null punishment or inactive Discord log posts nothing.
        if (punishment == null || !discord.active()) return;
        boolean permanent = millis < 0L;
        // The kind combines type and permanence: a BAN with 86 400 000 ms becomes "tempban" with
        // that span formatted, a negative millis gives "ban" and the permanent word. Kicks and
        // warns carry no duration.
        String kind = switch (punishment.type()) {
            case BAN -> permanent ? "ban" : "tempban";
            case MUTE -> permanent ? "mute" : "tempmute";
            case KICK -> "kick";
            case WARN -> "warn";
            case IP_BAN -> permanent ? "ipban" : "iptempban";
            case IP_MUTE -> permanent ? "ipmute" : "iptempmute";
        };
        String duration = switch (punishment.type()) {
            case BAN, MUTE, IP_BAN, IP_MUTE ->
                permanent ? settings().getString("permanent-word", "permanent") : Durations.format(millis);
            default -> "";
        };
        // Address punishments name the target through the IP disclosure setting.
        String target = punishment.type().byAddress()
            ? addressTarget(name, punishment.ip()) : punishment.targetName();
        discord.post(new DiscordLog.Entry(kind, target, punishment.staff(), punishment.reason(), duration,
            String.valueOf(punishment.id())));
    }

    /**
     * Posts a lift as a record of its own.
     *
     * @param rows   The rows that were lifted.
     * @param staff  Who lifted them.
     * @param header The target as it is to appear.
     * @param ip     The IP in question, for address lifts.
     */
    void logLift(Punishment.Type type, List<Punishment> rows, String staff, String header, String ip) {
        // Nothing is posted for an empty lift, an inactive log, or when lift logging is off.
        if (rows.isEmpty() || !discord.active() || !discord.logLifts()) return;
        String kind = switch (type) {
            case BAN -> "unban";
            case MUTE -> "unmute";
            case IP_BAN -> "ipunban";
            case IP_MUTE -> "ipunmute";
            // Kicks and warns cannot be lifted, so they produce no kind and no post.
            default -> null;
        };
        if (kind == null) return;
        StringBuilder ids = new StringBuilder();
        // Ids are joined so that rows 12 and 15 give "12, #15".
        for (Punishment row : rows) ids.append(ids.length() == 0 ? "" : ", #").append(row.id());
        String target = type.byAddress() ? addressTarget(header, ip) : header;
        discord.post(new DiscordLog.Entry(kind, target, staff, "", "", ids.toString()));
    }

    /** A mass lift - one record for the whole amnesty. */
    void logAmnesty(String staff, String target, int rows) {
        // The template receives the target as %kind% and the row count as %rows%; the entry itself
        // carries an empty target.
        if (!discord.active() || !discord.logLifts()) return;
        String reason = Text.apply(settings().getString("discord.amnesty-reason",
            "%kind%: %rows% punishments removed"), Map.of("kind", target, "rows", String.valueOf(rows)));
        discord.post(new DiscordLog.Entry("amnesty", "", staff, reason, "", ""));
    }

    /**
     * The target shown for an address punishment: the IP is only shown when the
     * Discord settings allow it, otherwise the name or the hidden-IP placeholder.
     */
    private String addressTarget(String name, String ip) {
        if (discord.showIp()) return name == null ? ip : name + " (" + ip + ")";
        return name == null ? discord.hiddenIp() : name;
    }

    /**
     * Applies punishments that came in from the network. The ban lists are touched
     * on the server thread; the returned future completes once that is done.
     */
    private CompletableFuture<Void> applyNetworkChanges(List<PunishmentStore.Change> changes) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Scheduler.global(this, () -> {
            try {
                applyNow(changes);
            } finally {
                done.complete(null);
            }
        });
        return done;
    }

    /** Server thread: brings the local ban lists in line with the network changes. */
    private void applyNow(List<PunishmentStore.Change> changes) {
        // One timestamp is used for the whole batch, so every before/after pair is judged against
        // the same moment.
        long now = System.currentTimeMillis();
        for (PunishmentStore.Change change : changes) {
            Punishment before = change.before();
            Punishment after = change.after();
            // For a lift the new row may be null, so the old row supplies the id and the details.
            Punishment shown = after != null ? after : before;
            // Only actual transitions.
            boolean wasActive = before != null && before.active(now);
            boolean nowActive = after != null && after.active(now);
            // Inactive to active applies the punishment, active to inactive lifts it, and no
            // change is skipped. A runtime failure on one change is logged and the rest of the
            // batch continues.
            if (wasActive == nowActive) continue;
            try {
                if (nowActive) networkApplied(after, now);
                else networkLifted(shown);
            } catch (RuntimeException failed) {
                getLogger().warning("Could not apply punishment #" + shown.id() + " from the network: " + failed);
            }
        }
    }

    /** A punishment from another server comes in: bans the account or address locally. */
    private void networkApplied(Punishment punishment, long now) {
        // Map.of rejects nulls, so a missing target name becomes an empty string. The time is the
        // permanent word or the span still left from now.
        Map<String, String> args = Map.of(
            "target", punishment.targetName() == null ? "" : punishment.targetName(),
            "staff", punishment.staff(),
            "reason", punishment.reason(),
            "time", punishment.expiresAt() < 0 ? settings().getString("permanent-word", "permanent")
                : Durations.format(punishment.expiresAt() - now));
        String screenKey = punishment.expiresAt() < 0 ? "ban-screen-permanent" : "ban-screen-temporary";
        // Bans are mirrored into the local lists and the target is kicked. Mutes only inform
        // online players, because muteOf reads the store directly. Kicks and warns do nothing
        // here.
        switch (punishment.type()) {
            case BAN -> {
                mirrorBan(punishment);
                kickIfOnline(punishment.target(), screenKey, args);
            }
            case MUTE -> {
                Player player = Bukkit.getPlayer(punishment.target());
                if (player != null) tell(player, punishment.expiresAt() < 0 ? "you-are-muted-permanent" : "you-are-muted", args);
            }
            case IP_BAN -> {
                // Also into the vanilla ban list of THIS server.
                mirrorIpBan(punishment);
                kickAllOn(punishment.ip(), screenKey, args);
            }
            case IP_MUTE -> {
                // Everyone currently online with the address is told.
                for (Player online : onlineOn(punishment.ip())) {
                    tell(online, punishment.expiresAt() < 0 ? "you-are-muted-permanent" : "you-are-muted", args);
                }
            }
            default -> { }
        }
    }

    /** A lift from another server comes in: removes the account or address ban locally. */
    private void networkLifted(Punishment lifted) {
        // The local entry is kept while another stored ban still holds, and it is removed only
        // when its reason matches the lifted row, so an entry with a different reason stays.
        if (lifted.type() == Punishment.Type.BAN) {
            if (store.activeBan(lifted.target()) != null) return; // another ban still holds
            var entry = profileEntries().get(lifted.target());
            if (entry != null && Objects.equals(entry.getReason(), lifted.reason())) {
                entry.remove();
            }
        } else if (lifted.type() == Punishment.Type.IP_BAN && lifted.ip() != null) {
            if (store.activeIpBan(lifted.ip()) != null) return;
            var entry = addresses().getBanEntry(Ips.toAddress(lifted.ip()));
            if (entry != null && Objects.equals(entry.getReason(), lifted.reason())) {
                entry.remove();
            }
        }
    }

    private void mirrorBan(Punishment punishment) {
        // The row's absolute expiry is used rather than a remaining span, so every server ends the
        // ban at the same moment.
        Date expires = punishment.expiresAt() < 0 ? null : new Date(punishment.expiresAt());
        profiles().addBan(Bukkit.createPlayerProfile(punishment.target(), punishment.targetName()),
            punishment.reason(), expires, punishment.staff());
    }

    /** Mirrors the effective address ban into the vanilla address list of THIS server. */
    private void mirrorIpBan(Punishment punishment) {
        // Rows without an address are skipped, since there is nothing to put on the address list.
        if (punishment.ip() == null || punishment.ip().isEmpty()) return;
        Instant expires = punishment.expiresAt() < 0 ? null : Instant.ofEpochMilli(punishment.expiresAt());
        addresses().addBan(Ips.toAddress(punishment.ip()), punishment.reason(), expires, punishment.staff());
    }

    /**
     * Aligns THIS server's ban lists with the stored punishments in both directions:
     * active bans missing from the vanilla lists are added, revoked ones whose
     * entry still carries the same reason are removed.
     */
    private void reconcileNetworkBans() {
        // The profile entries are read once into a map; address entries are looked up per row.
        long now = System.currentTimeMillis();
        int added = 0;
        int lifted = 0;
        Map<UUID, BanEntry<?>> entries = profileEntries();
        for (Punishment punishment : store.snapshot()) {
            try {
                if (punishment.type() == Punishment.Type.BAN) {
                    // A row is only added when it is the one the store reports as the active ban
                    // for that target, so several active rows for one player mirror just one
                    // entry.
                    if (punishment.active(now) && store.activeBan(punishment.target()) == punishment
                            && !entries.containsKey(punishment.target())) {
                        mirrorBan(punishment);
                        added++;
                    } else if (punishment.revoked() && store.activeBan(punishment.target()) == null) {
                        // The entry is taken out of the map so a second revoked row for the same
                        // player cannot remove it again. An entry with a different reason is put
                        // back and left alone.
                        var entry = entries.remove(punishment.target());
                        if (entry != null && Objects.equals(entry.getReason(), punishment.reason())) {
                            entry.remove();
                            lifted++;
                        } else if (entry != null) {
                            entries.put(punishment.target(), entry); // different reason - leave it
                        }
                    }
                } else if (punishment.type() == Punishment.Type.IP_BAN && punishment.ip() != null && !punishment.ip().isEmpty()) {
                    var address = Ips.toAddress(punishment.ip());
                    if (punishment.active(now) && store.activeIpBan(punishment.ip()) == punishment
                            && addresses().getBanEntry(address) == null) {
                        mirrorIpBan(punishment);
                        added++;
                    } else if (punishment.revoked() && store.activeIpBan(punishment.ip()) == null) {
                        var entry = addresses().getBanEntry(address);
                        if (entry != null && Objects.equals(entry.getReason(), punishment.reason())) {
                            entry.remove();
                            lifted++;
                        }
                    }
                }
            } catch (RuntimeException failed) {
                getLogger().warning("Could not line up punishment #" + punishment.id() + " with the ban list: " + failed);
            }
        }
        // Logs only when at least one entry was added or lifted.
        if (added > 0 || lifted > 0) {
            getLogger().info("Network: " + added + " ban(s) from the other servers added to this server's ban list, "
                + lifted + " lifted.");
        }
    }

    /** This server's profile ban list. */
    @SuppressWarnings("removal")
    private static ProfileBanList profiles() {
        return Bukkit.getBanList(BanList.Type.PROFILE);
    }

    /**
     * Keyed by UUID; entries whose target is not a profile with a UUID are skipped, and a later
     * entry for the same UUID replaces an earlier one.
     */
    private static Map<UUID, BanEntry<?>> profileEntries() {
        Map<UUID, BanEntry<?>> entries = new HashMap<>();
        // Copy the entry set before walking it.
        for (var entry : new ArrayList<>(profiles().getEntries())) {
            if (entry.getBanTarget() instanceof PlayerProfile profile && profile.getUniqueId() != null) {
                entries.put(profile.getUniqueId(), entry);
            }
        }
        return entries;
    }

    private static IpBanList addresses() {
        return Bukkit.getBanList(BanList.Type.IP);
    }

    // ------------------------------------------------------------------
    // Output
    // ------------------------------------------------------------------

    /** Briefs the staff - those with the staff permission and the console. */
    void notifyStaff(String key, Map<String, String> args) {
        // A missing or empty template sends nothing, not even the console line. Unlike tell, no
        // appeal placeholder is added here. The console line has no prefix and its formatting is
        // stripped.
        String template = settings().getString("messages." + key, "");
        if (template == null || template.isEmpty()) return;
        String line = Text.chat(Text.apply(prefix() + template, args));
        String permission = settings().getString("staff-permission", "skmod.notify");
        Players.each(this, player -> {
            if (player.hasPermission(permission)) player.sendMessage(line);
        });
        if (settings().getBoolean("log-to-console", true)) {
            getLogger().info(Text.strip(Text.apply(template, args)));
        }
    }

    /** Tells a player something - on their own thread under Folia. */
    void tell(Player player, String key, Map<String, String> args) {
        // The line is built on the calling thread; only sending it is scheduled on the player's
        // own scheduler.
        String template = settings().getString("messages." + key, "");
        if (template == null || template.isEmpty()) return;
        String line = Text.chat(Text.apply(prefix() + template, withAppeal(args)));
        Scheduler.atEntity(this, player, () -> player.sendMessage(line));
    }

    /** Every message template also carries the appeal address, so it can be inserted anywhere. */
    Map<String, String> withAppeal(Map<String, String> args) {
        // The arguments are copied into a mutable map, since callers pass immutable Map.of maps,
        // and putIfAbsent lets an appeal given by the caller win over the configured one.
        Map<String, String> result = new HashMap<>(args);
        result.putIfAbsent("appeal", settings().getString("appeal", ""));
        return result;
    }

    /**
     * Adds the appeal placeholder before handing off to message.
     */
    void say(CommandSender sender, String key, Map<String, String> args) {
        message(sender, key, withAppeal(args));
    }

    /**
     * Without arguments the message goes out unchanged, with no appeal placeholder added.
     */
    void say(CommandSender sender, String key) {
        message(sender, key);
    }

    /**
     * The live YAML of the plugin config, re-read after a reload.
     */
    YamlConfiguration settings() {
        return config().yaml();
    }
}
