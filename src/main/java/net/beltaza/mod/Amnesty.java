package net.beltaza.mod;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ban.IpBanList;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * <b>Amnesty</b> - empties the punishment list, of one kind or all of it.
 *
 * <p>The first call only shows a preview; the same kind with {@code confirm} within the time limit
 * carries it out.
 *
 * <h2>What "all" also touches</h2>
 * <p>For "all" and "bans" the server's own ban lists (players and addresses) are emptied as well.
 *
 * <h2>Safety net</h2>
 * <p>Before anything is removed the amnesty writes a backup to {@code backups/amnesty-<date>/} in the
 * plugin folder: the <i>complete</i> list as it was, the removed part in the same schema, and copies of
 * {@code banned-players.json} / {@code banned-ips.json} if they exist. No backup, no removal.
 */
final class Amnesty {

    /** What an amnesty can clear. */
    enum Kind {
        /**
         * Everything, including the history - bans, mutes, kicks, warnings; the server's ban lists as well.
         */
        ALL,
        /** Bans and address bans; the server's ban lists as well. */
        BANS,
        /** Mutes and address mutes. */
        MUTES,
        /** All warnings; the rest of the list stays untouched. */
        WARNINGS,
        /** The kicks. */
        KICKS,
        /** Only punishments that are no longer active. */
        HISTORY;

        /**
         * {@code null} when the word means nothing to the amnesty.
         */
        static Kind parse(String word) {
            for (Kind kind : values()) {
                // Matching is case-insensitive and ignores surrounding spaces, so " Bans " gives
                // BANS. The argument must not be null.
                if (kind.word().equalsIgnoreCase(word.trim())) return kind;
            }
            return null;
        }

        /**
         * The command and locale word.
         */
        String word() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Whether {@code punishment} belongs to this kind at {@code now}. */
        boolean matches(Punishment punishment, long now) {
            return switch (this) {
                case ALL -> true;
                case BANS -> punishment.type() == Punishment.Type.BAN || punishment.type() == Punishment.Type.IP_BAN;
                case MUTES -> punishment.type() == Punishment.Type.MUTE || punishment.type() == Punishment.Type.IP_MUTE;
                case WARNINGS -> punishment.type() == Punishment.Type.WARN;
                case KICKS -> punishment.type() == Punishment.Type.KICK;
                // HISTORY depends on the moment of the check, so the preview and the confirm can
                // select different rows.
                case HISTORY -> !punishment.active(now);
            };
        }

        /** Only these kinds also clear the server's ban lists. */
        boolean clearsBanLists() {
            return this == ALL || this == BANS;
        }
    }

    /** {@code yyyy-MM-dd_HH-mm-ss} - sorts chronologically in the folder listing, no colon. */
    private static final DateTimeFormatter STEMPEL = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /** How long a preview waits for its confirm. */
    private static final long CONFIRM_MILLIS = 60_000L;

    private final ModPlugin plugin;
    /** The open previews - one per sender. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    Amnesty(ModPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Handles the amnesty command; arguments are {@code <kind> [confirm]}.
     */
    void handle(CommandSender staff, String[] args) {
        if (!staff.hasPermission("skmod.amnesty")) {
            plugin.say(staff, "no-permission");
            return;
        }
        if (args.length < 1) {
            plugin.say(staff, "usage-amnesty");
            return;
        }
        Kind kind = Kind.parse(args[0]);
        if (kind == null) {
            plugin.say(staff, "amnesty-unknown", Map.of("input", args[0]));
            return;
        }
        // Only the second argument is read as the confirm word; further arguments are ignored.
        boolean confirmed = args.length > 1 && args[1].equalsIgnoreCase("confirm");
        String who = key(staff);
        plugin.serverweit(() -> {
            long now = System.currentTimeMillis();
            List<Punishment> targets = matching(kind, now);
            int players = kind.clearsBanLists() ? profiles().getEntries().size() : 0;
            int ips = kind.clearsBanLists() ? addresses().getEntries().size() : 0;
            Count count = Count.of(targets);
            // When there is nothing to clear, any open preview of this sender is dropped too, so
            // an old preview cannot be confirmed later.
            if (count.rows() == 0 && players == 0 && ips == 0) {
                pending.remove(who);
                plugin.say(staff, "amnesty-nothing", Map.of("kind", kind.word()));
                return;
            }
            Pending open = pending.get(who);
            // A confirm counts only against an open preview of the same kind that has not run out
            // (inclusive at the limit). Otherwise, even with "confirm", this call is just a new
            // preview.
            if (confirmed && open != null
                    && open.kind() == kind && open.until() >= now) {
                // The preview is taken out before running, so a second confirm finds nothing open
                // and cannot clear twice.
                pending.remove(who);
                execute(staff, kind);
                return;
            }
            // Nothing is removed until the same kind is confirmed within the time limit.
            Map<String, String> v = values(kind, count, players, ips);
            v.put("seconds", String.valueOf(CONFIRM_MILLIS / 1000));
            plugin.say(staff, "amnesty-preview", v);
            if (kind.clearsBanLists()) {
                plugin.say(staff, "amnesty-preview-banlist", v);
            }
            if (kind == Kind.HISTORY) {
                plugin.say(staff, "amnesty-history-note", v);
            }
            plugin.say(staff, "amnesty-confirm", v);
            // Each preview restarts the 60-second window and replaces any earlier preview of this
            // sender, whatever its kind.
            pending.put(who, new Pending(kind, now + CONFIRM_MILLIS));
        });
    }

    /**
     * The preview key - a player by UUID, anyone else by {@code #} and name.
     */
    private static String key(CommandSender staff) {
        // The "#" keeps a console or command-block name apart from a UUID string.
        return staff instanceof Player player ? player.getUniqueId().toString() : "#" + staff.getName();
    }

    /**
     * The punishments of {@code kind} at {@code now}.
     */
    private List<Punishment> matching(Kind kind, long now) {
        List<Punishment> matching = new ArrayList<>();
        for (Punishment punishment : plugin.store().snapshot()) {
            if (kind.matches(punishment, now)) matching.add(punishment);
        }
        return matching;
    }

    /** Backup first, deletion second - and only if the backup stands. */
    private void execute(CommandSender staff, Kind kind) {
        long now = System.currentTimeMillis();
        // One snapshot feeds both the backup and the removal.
        List<Punishment> snapshot = plugin.store().snapshot();
        List<Punishment> targets = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        for (Punishment punishment : snapshot) {
            if (kind.matches(punishment, now)) {
                targets.add(punishment);
                ids.add(punishment.id());
            }
        }
        File folder;
        try {
            // Runtime errors are caught as well as IOException, so a failure of any kind while
            // writing stops the amnesty before anything is removed.
            folder = backup(snapshot, targets);
        } catch (IOException | RuntimeException e) {
            // No backup, no removal.
            plugin.getLogger().severe("Amnesty (" + kind.word()
                    + ") stopped: the backup could not be written (" + e + "). Nothing was removed.");
            plugin.say(staff, "amnesty-backup-failed",
                    Map.of("kind", kind.word(), "error", String.valueOf(e.getMessage())));
            return;
        }
        // The report counts what the store says it removed, not the selected targets.
        List<Punishment> removed = plugin.store().remove(ids);
        int players = 0;
        int ips = 0;
        if (kind.clearsBanLists()) {
            // Ban lists are cleared only after the store removal. A single failing entry is
            // skipped, not fatal.
            players = clear(profiles());
            ips = clear(addresses());
        }
        Count count = Count.of(removed);
        Map<String, String> v = values(kind, count, players, ips);
        // Forward slashes make the shown path read the same on every platform.
        String path = folder.getPath().replace('\\', '/');
        v.put("backup", path);
        v.put("staff", staff instanceof Player player ? player.getName() : "CONSOLE");
        plugin.say(staff, "amnesty-done", v);
        if (kind.clearsBanLists()) {
            plugin.say(staff, "amnesty-done-banlist", v);
        }
        plugin.say(staff, "amnesty-backup", v);
        plugin.notifyStaff("amnesty-broadcast", v);
        // Only store rows are logged here; pardoned ban-list entries are not part of rows().
        plugin.logAmnesty(v.get("staff"), kind.word(), count.rows());
        plugin.getLogger().info("Amnesty (" + kind.word() + ") by " + v.get("staff") + ": removed "
                + count.bans() + " bans, " + count.mutes() + " mutes, "
                + count.warnings() + " warnings, " + count.kicks() + " kicks, "
                + count.rows() + " history rows"
                + (kind.clearsBanLists()
                ? "; server ban list: " + players + " players and " + ips + " addresses pardoned" : "")
                + ". Backup: " + path);
    }

    // --- what was removed ---

    /**
     * The placeholder values for the messages.
     */
    private Map<String, String> values(Kind kind, Count count, int players, int ips) {
        Map<String, String> v = new HashMap<>();
        v.put("kind", kind.word());
        v.put("bans", String.valueOf(count.bans()));
        v.put("mutes", String.valueOf(count.mutes()));
        v.put("warnings", String.valueOf(count.warnings()));
        v.put("kicks", String.valueOf(count.kicks()));
        v.put("rows", String.valueOf(count.rows()));
        v.put("players", String.valueOf(players));
        v.put("ips", String.valueOf(ips));
        return v;
    }

    /**
     * The server's ban list of player profiles.
     */
    private static ProfileBanList profiles() {
        return Bukkit.getBanList(BanList.Type.PROFILE);
    }

    /**
     * The server's ban list of addresses.
     */
    private static IpBanList addresses() {
        return Bukkit.getBanList(BanList.Type.IP);
    }

    /**
     * Empties a ban list and counts the removed entries - an entry that cannot be removed is logged and skipped.
     */
    private int clear(BanList<?> list) {
        int removed = 0;
        // The entries are copied first because each remove() changes the list being walked.
        for (BanEntry entry : new ArrayList<>(list.getEntries())) {
            try {
                entry.remove();
                removed++;
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Amnesty: could not remove '" + entry.getBanTarget()
                        + "' from the server's ban list: " + e);
            }
        }
        return removed;
    }

    // --- the backup ---

    /**
     * <b>The safety net.</b> Writes the full list, the removed part and copies of the server's ban list
     * files into a new folder.
     */
    private File backup(List<Punishment> all, List<Punishment> removed) throws IOException {
        File root = new File(plugin.getDataFolder(), "backups");
        // A folder from the same second gets a counter suffix.
        String base = "amnesty-" + LocalDateTime.now().format(STEMPEL);
        File folder = new File(root, base);
        for (int counter = 2; folder.exists(); counter++) {
            folder = new File(root, base + "-" + counter);
        }
        // mkdirs also creates "backups" on the first run. A false result becomes an IOException,
        // so nothing is removed.
        if (!folder.mkdirs()) throw new IOException("cannot create " + folder);
        // The whole snapshot is written, not just the removed part, so the full state before the
        // amnesty can be restored.
        write(new File(folder, "punishments.yml"), all, List.of(
                "SKMod - every punishment as it was before the amnesty.",
                "Same shape as the old data/punishments.yml."));
        write(new File(folder, "removed.yml"), removed, List.of(
                "SKMod - the punishments this amnesty removed.",
                "To bring them back: stop the server, copy this file to",
                "plugins/SKMod/data/punishments.yml and start it again - SKMod",
                "takes it over once (delete data/punishments.yml.uebernommen first",
                "if that file exists)."));
        for (String ledger : new String[]{"banned-players.json", "banned-ips.json"}) {
            // A relative name, resolved against the process working directory. A missing file is
            // simply not copied.
            File source = new File(ledger);
            if (source.isFile()) {
                Files.copy(source.toPath(), new File(folder, ledger).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return folder;
    }

    /**
     * One punishment file in the schema {@code punishments.yml} uses.
     */
    private static void write(File file, List<Punishment> list, List<String> header) throws IOException {
        YamlConfiguration data = new YamlConfiguration();
        data.options().setHeader(header);
        for (Punishment entry : list) {
            // Entries are keyed by id; two entries with the same id would leave only the last one.
            String path = "punishments." + entry.id();
            data.set(path + ".target", entry.target().toString());
            // A null name or reason is written as an empty string. revoked-by, ip (also when
            // empty) and offense are left out when absent.
            data.set(path + ".name", entry.targetName() == null ? "" : entry.targetName());
            data.set(path + ".type", entry.type().name());
            data.set(path + ".reason", entry.reason() == null ? "" : entry.reason());
            data.set(path + ".staff", entry.staff());
            data.set(path + ".issued-at", entry.issuedAt());
            data.set(path + ".expires-at", entry.expiresAt());
            data.set(path + ".revoked-at", entry.revokedAt());
            if (entry.revokedBy() != null) data.set(path + ".revoked-by", entry.revokedBy());
            if (entry.ip() != null && !entry.ip().isEmpty()) data.set(path + ".ip", entry.ip());
            if (entry.offense() != null) data.set(path + ".offense", entry.offense());
        }
        data.save(file);
    }

    /**
     * The words for tab completion - exactly the ones {@link Kind#parse} accepts.
     */
    static List<String> words() {
        List<String> words = new ArrayList<>();
        // Same words and order as the enum declaration, so completion never offers a word parse()
        // rejects.
        for (Kind kind : Kind.values()) words.add(kind.word());
        return words;
    }

    /**
     * The counts of one amnesty - for the preview, the finished report and the log entry alike.
     */
    record Count(int bans, int mutes, int warnings, int kicks) {

        static Count of(List<Punishment> list) {
            int bans = 0;
            int mutes = 0;
            int warnings = 0;
            int kicks = 0;
            for (Punishment punishment : list) {
                // A type outside these cases is counted nowhere and so adds nothing to rows().
                switch (punishment.type()) {
                    case BAN, IP_BAN -> bans++;
                    case MUTE, IP_MUTE -> mutes++;
                    case WARN -> warnings++;
                    case KICK -> kicks++;
                }
            }
            return new Count(bans, mutes, warnings, kicks);
        }

        /**
         * All counted rows.
         */
        int rows() {
            // Zero here, with no ban-list entries, is what makes an amnesty report "nothing".
            return bans + mutes + warnings + kicks;
        }
    }

    /**
     * A preview that waits for its confirm.
     */
    private record Pending(Kind kind, long until) {
    }
}
