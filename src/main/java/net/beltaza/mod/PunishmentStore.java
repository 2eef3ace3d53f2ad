package net.beltaza.mod;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import net.beltaza.mod.lib.storage.Storage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The punishment log.
 *
 * <p>An expired punishment is no longer <em>active</em>, but it is still part of
 * the history. What is active is kept in maps that are looked up on every single
 * check (chat, commands) - instead of walking the whole history.
 *
 * <p>Persistence works through the shared {@code Storage}: {@link #load()} reads
 * the entire log into memory once on startup. Every change is then written as an
 * individual row on a single background thread, so the callers do not wait for
 * the database.
 *
 * <p><b>Across servers</b> ({@link NetworkSync}) the log catches up with the
 * changes the other servers made - at a fixed interval and on demand at a login.
 *
 * <p>Dates are stored as an epoch-ms number ({@code -1} = permanent), reasons are
 * written plainly.
 */
final class PunishmentStore {

    private static final String NAMESPACE = "punishment-log";
    private final Plugin plugin;
    private final Storage storage;

    private final List<Punishment> history = new ArrayList<>();
    // The active ones for fast access.
    private final Map<UUID, Long> activeMute = new ConcurrentHashMap<>();
    // Active IP mutes and IP bans by address, and the last known address per account.
    private final Map<String, Long> activeIpMute = new ConcurrentHashMap<>();
    private final Map<String, Punishment> activeIpBan = new ConcurrentHashMap<>();
    private final Map<UUID, String> lastIp = new ConcurrentHashMap<>();
    // name (lowercase) -> UUID from the issued punishments - so an offline ban
    // also reaches the player's account.
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    private final Map<UUID, Punishment> activeBan = new ConcurrentHashMap<>();

    private final ScheduledExecutorService writer =
            Executors.newSingleThreadScheduledExecutor(
                    r -> new Thread(r, "SKMod-Save"));
    /**
     * Only used without a network; changed only under the lock, inside load() and add().
     */
    private long nextId = 1L;

    private static final String ALTE_DATEI = "data/punishments.yml";

    private final NetworkSync sync;
    // Delivery of the catch-up results back into the server - set by the plugin
    // via startSync(); by default it does nothing.
    private volatile Function<List<Change>, CompletableFuture<Void>> onChanges =
            c -> CompletableFuture.completedFuture(null);
    // Time of the last catch-up start - so that an on-demand catch-up
    // can skip itself when a newer one has already started.
    private volatile long lastCatchUpStart;
    // Throttle for the warning when the database is not reachable - one per minute at most.
    private volatile long lastSyncWarning;

    PunishmentStore(Plugin plugin, Storage storage, NetworkSync sync) {
        this.plugin = plugin;
        this.storage = storage;
        this.sync = sync;
    }

    /** What changed because of a punishment coming in from outside: before and/or after. */
    record Change(Punishment before, Punishment after) {}

    /** Whether the log takes part in synchronizing across servers. */
    boolean network() {
        return sync != null;
    }

    /** Loads everything from the shared storage into memory once. */
    synchronized void load() {
        history.clear();
        // The starting position comes before the snapshot: so that a punishment
        // coming in while reading is not skipped by the first catch-up.
        if (sync != null) sync.startWatermark(System.currentTimeMillis());
        for (var entry : storage.readAll(NAMESPACE).entrySet()) {
            Punishment punishment = lies(entry.getKey(), entry.getValue());
            if (punishment == null) continue;
            history.add(punishment);
            // nextId ends one past the highest stored number, whatever order the rows come in.
            // Example: ids 1, 5, 3 give nextId 6.
            nextId = Math.max(nextId, punishment.id() + 1L);
            // A number from storage must not be handed out a second time.
            if (sync != null) sync.noteId(punishment.id());
        }
        // Kept sorted by id; rebuild() and of() depend on that order.
        history.sort(Comparator.comparingLong(Punishment::id));
        rebuild();
        // This must come after the loop: the old entries draw fresh numbers, which must lie past
        // every number already loaded.
        uebernehmeAlteDatei();
        if (sync != null) sync.refill();
        plugin.getLogger().info("Loaded " + history.size() + " punishments, "
                + activeMute.size() + " active mutes, "
                + activeIpMute.size() + " active ip mutes, "
                + activeIpBan.size() + " active ip bans.");
    }

    /** The next free number - from the network when synchronized, otherwise counted locally. */
    private long newId() {
        if (sync == null) return nextId++;
        return sync.takeId();
    }

    /** One log entry from its fields; unreadable entries are skipped. */
    private Punishment lies(String key, Map<String, String> f) {
        try {
            // A bad key, a target that is not a UUID or an unknown type throws and skips the
            // entry. A missing type defaults to WARN and a missing staff to CONSOLE.
            return new Punishment(Long.parseLong(key),
                    UUID.fromString(f.getOrDefault("target", "")),
                    f.getOrDefault("name", ""),
                    Punishment.Type.valueOf(f.getOrDefault("type", "WARN")),
                    f.getOrDefault("reason", ""),
                    f.getOrDefault("staff", "CONSOLE"),
                    zahl(f.get("issued-at")), zahl(f.get("expires-at")),
                    zahl(f.get("revoked-at")), f.get("revoked-by"), f.get("ip"),
                    f.get("offense"));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Skipped unreadable punishment " + key
                    + ": " + e.getMessage());
            return null;
        }
    }

    private static long zahl(String s) {
        // A missing, empty or non-numeric value reads as 0, the same value add() stores for
        // revoked-at on a new punishment.
        if (s == null || s.isEmpty()) return 0L;
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0L; }
    }

    /**
     * Takes over the old log file {@code data/punishments.yml}.
     *
     * <p>Every entry gets a fresh number, so it never collides with a number
     * already present in the database. Afterwards the file is renamed to
     * {@code punishments.yml.uebernommen}; while that file exists, the old file is
     * not read again.
     */
    private void uebernehmeAlteDatei() {
        File f = new File(plugin.getDataFolder(), ALTE_DATEI);
        File fertig = new File(plugin.getDataFolder(), ALTE_DATEI + ".uebernommen");
        if (!f.isFile()) return;
        // Already taken over once - not read a second time.
        if (fertig.exists()) {
            plugin.getLogger().warning(ALTE_DATEI + " is still there next to " + fertig.getName()
                    + " - it was taken over before and is NOT read again."
                    + " Delete one of the two.");
            return;
        }
        var section = YamlConfiguration.loadConfiguration(f).getConfigurationSection("punishments");
        int uebernommen = 0;
        if (section != null) {
            for (String key : section.getKeys(false)) {
                var s = section.getConfigurationSection(key);
                if (s == null) continue;
                Map<String, String> rohdaten = new HashMap<>();
                for (String feld : new String[]{"target", "name", "type", "reason", "staff",
                        "issued-at", "expires-at", "revoked-at", "revoked-by", "ip", "offense"}) {
                    if (s.isSet(feld)) rohdaten.put(feld, String.valueOf(s.get(feld)));
                }
                // The number here is only a placeholder for parsing; it is replaced below.
                Punishment alt = lies(String.valueOf(nextId), rohdaten);
                if (alt == null) continue;
                Punishment taken = alt.withId(newId());
                history.add(taken);
                schreibe(taken);
                uebernommen++;
            }
        }
        rebuild();
        // If the rename fails, the next start reads the file again and enters every entry a second
        // time, each with a new number.
        if (!f.renameTo(fertig))
            plugin.getLogger().warning("Could not rename " + ALTE_DATEI + " - it would be read again on the next start.");
        plugin.getLogger().info("Took over " + uebernommen + " punishment(s) from "
                + ALTE_DATEI + "; the old file is kept as " + fertig.getName() + ".");
    }

    /** Rebuilds the runtime indices from the history. */
    private void rebuild() {
        // Every index is cleared and refilled from scratch, and only entries active at this moment
        // go in. The history is sorted by id, so for the same key the highest id wins. The checks
        // read under the same lock, so none of them sees the indices empty meanwhile.
        activeMute.clear();
        activeIpMute.clear(); activeIpBan.clear();
        activeBan.clear(); lastIp.clear(); byName.clear();
        long now = System.currentTimeMillis();
        for (Punishment p : history) index(p, now);
    }

    private void index(Punishment p, long now) {
        // Address punishments do not fill byName or lastIp, so an address used as a target name
        // never shows up in a name lookup.
        if (p.type().byAddress()) {
            // Without an address there is nothing to index.
            if (p.ip() == null || p.ip().isEmpty()) return;
            // An IP mute keeps only its end time, while an IP ban keeps the whole punishment for
            // the ban message.
            if (p.type() == Punishment.Type.IP_MUTE && p.active(now)) activeIpMute.put(p.ip(), p.expiresAt());
            else if (p.type() == Punishment.Type.IP_BAN && p.active(now)) activeIpBan.put(p.ip(), p);
            return;
        }
        if (p.targetName() != null && !p.targetName().isEmpty())
            byName.put(p.targetName().toLowerCase(Locale.ROOT), p.target());
        if (p.ip() != null && !p.ip().isEmpty()) lastIp.put(p.target(), p.ip());
        if (p.type() == Punishment.Type.MUTE && p.active(now)) activeMute.put(p.target(), p.expiresAt());
        else if (p.type() == Punishment.Type.BAN && p.active(now)) activeBan.put(p.target(), p);
    }

    /** Writes a single entry in the background - never in the main thread. */
    private void schreibe(Punishment p) {
        Map<String, String> fields = new HashMap<>();
        fields.put("target", p.target().toString());
        fields.put("name", p.targetName() == null ? "" : p.targetName());
        fields.put("type", p.type().name());
        fields.put("reason", p.reason() == null ? "" : p.reason());
        fields.put("staff", p.staff());
        fields.put("issued-at", String.valueOf(p.issuedAt()));
        fields.put("expires-at", String.valueOf(p.expiresAt()));
        fields.put("revoked-at", String.valueOf(p.revokedAt()));
        if (p.revokedBy() != null) fields.put("revoked-by", p.revokedBy());
        if (p.ip() != null && !p.ip().isEmpty()) fields.put("ip", p.ip());
        if (p.offense() != null) fields.put("offense", p.offense());
        String key = String.valueOf(p.id());
        // Flushed immediately after each write.
        writer.execute(() -> {
            try {
                storage.write(NAMESPACE, key, fields);
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Could not save punishment "
                        + key + ": " + e.getMessage());
                return;
            }
            // Only marked as changed once it is really in the database.
            if (sync != null) sync.markChanged(p.id());
        });
    }

    /**
     * Enters a new punishment.
     *
     * @param expiresAt point in time in epoch-ms; {@code -1} for permanent
     */
    synchronized Punishment add(UUID target, String targetName, Punishment.Type type,
                                String reason, String staff, long expiresAt, String ip) {
        return add(target, targetName, type, reason, staff, expiresAt, ip, null);
    }

    /**
     * @param offense the offense-escalation rule; the duration is already in
     *                {@code expiresAt}. May be {@code null}
     */
    synchronized Punishment add(UUID target, String targetName, Punishment.Type type,
                                String reason, String staff, long expiresAt,
                                String ip, String offense) {
        long now = System.currentTimeMillis();
        Punishment p = new Punishment(newId(), target, targetName, type, reason,
                staff, now, expiresAt, 0L, null, ip, offense);
        history.add(p);
        // Only the new entry is indexed. It replaces any older entry under the same key in the
        // maps.
        index(p, now);
        schreibe(p);
        // Queued behind this punishment's write on the same thread.
        if (sync != null) writer.execute(sync::refill);
        return p;
    }

    /**
     * Enters an IP mute or IP ban against an address. The target is the key
     * derived from the address, and the address serves as the target name.
     */
    synchronized Punishment addIp(String ip, Punishment.Type type, String reason, String staff, long expiresAt) {
        return add(Punishment.ipKey(ip), ip, type, reason, staff, expiresAt, ip);
    }

    /** Revokes all of the target's active punishments of a type. */
    synchronized List<Punishment> revokeActive(UUID target, Punishment.Type type, String revokedBy) {
        long now = System.currentTimeMillis();
        List<Punishment> revoked = new ArrayList<>();
        for (int i = 0; i < history.size(); i++) {
            Punishment p = history.get(i);
            // Every matching active entry is revoked, not just the first one. For address types
            // the target is the key derived from the address.
            if (!p.target().equals(target) || p.type() != type || !p.active(now)) continue;
            Punishment updated = p.revoke(now, revokedBy);
            history.set(i, updated);
            schreibe(updated);
            revoked.add(updated);
            switch (type) {
                case MUTE -> activeMute.remove(target);
                case BAN -> activeBan.remove(target);
                // Address punishments are indexed by their address.
                case IP_MUTE -> activeIpMute.remove(p.ip());
                case IP_BAN -> activeIpBan.remove(p.ip());
                default -> {}
            }
        }
        return revoked;
    }

    /** Until when the target is muted (-1 = permanent), otherwise 0. */
    synchronized long muteUntil(UUID target) {
        // Expired mutes stay in the map until a check finds them; they are removed here.
        Long until = activeMute.get(target);
        if (until == null) return 0L;
        // That also protects against -1: unchecked, -1 is read as already past and
        // would cancel a permanent mute at the mute check.
        if (until >= 0L && until <= System.currentTimeMillis()) {
            activeMute.remove(target);
            return 0L;
        }
        return until;
    }

    /** Until when this IP is muted (-1 = permanent), otherwise 0. */
    synchronized long ipMuteUntil(String ip) {
        if (ip == null) return 0L;
        Long until = activeIpMute.get(ip);
        if (until == null) return 0L;
        if (until >= 0L && until <= System.currentTimeMillis()) {
            activeIpMute.remove(ip);
            return 0L;
        }
        return until;
    }

    /**
     * Whether any IP mute is active at all, so the mute check can stop before
     * it reads an address.
     */
    synchronized boolean hasIpMutes() {
        return !activeIpMute.isEmpty();
    }

    /** An active IP ban on this IP, removed once it has run out. */
    synchronized Punishment activeIpBan(String ip) {
        if (ip == null) return null;
        Punishment p = activeIpBan.get(ip);
        if (p == null) return null;
        if (!p.active(System.currentTimeMillis())) {
            activeIpBan.remove(ip);
            return null;
        }
        return p;
    }

    /** An active ban on this account. An unknown account (without a UUID) has none. */
    synchronized Punishment activeBan(UUID target) {
        Punishment p = target == null ? null : activeBan.get(target);
        if (p == null) return null;
        if (!p.active(System.currentTimeMillis())) {
            // Removes the entry only while it still maps to this same expired ban, so a newer ban
            // stored for the account in the meantime is kept.
            activeBan.remove(target, p);
            return null;
        }
        return p;
    }

    /** The latest IP address recorded for the account, or {@code null} if unknown. */
    synchronized String lastIp(UUID target) {
        return target == null ? null : lastIp.get(target);
    }

    /** The full log of a player, newest to oldest. */
    synchronized List<Punishment> of(UUID target) {
        List<Punishment> result = new ArrayList<>();
        for (Punishment p : history) if (p.target().equals(target)) result.add(p);
        result.sort(Comparator.comparingLong(Punishment::id).reversed());
        return result;
    }

    /** How many non-revoked punishments of the type the player has since a point in time. */
    synchronized int countActiveSince(UUID target, Punishment.Type type, long since) {
        int n = 0;
        for (Punishment p : history)
            if (p.target().equals(target) && p.type() == type
                    && !p.revoked() && p.issuedAt() >= since) n++;
        return n;
    }

    /** How many non-revoked punishments of this offense category the player has since a point in time. */
    synchronized int countOffenses(UUID target, String offense, long since) {
        int n = 0;
        for (Punishment p : history)
            if (p.target().equals(target) && p.offense() != null
                    && p.offense().equalsIgnoreCase(offense)
                    && !p.revoked() && p.issuedAt() >= since) n++;
        return n;
    }

    /** A snapshot of the entire log. */
    synchronized List<Punishment> snapshot() {
        // A copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(history);
    }

    /**
     * Removes log entries completely (amnesty), from memory and from storage.
     *
     * @return the punishments that were actually removed
     */
    synchronized List<Punishment> remove(Set<Long> ids) {
        List<Punishment> removed = new ArrayList<>();
        var it = history.iterator();
        while (it.hasNext()) {
            Punishment p = it.next();
            // Ids that are not in the log are ignored; only the entries found are returned.
            if (ids.contains(p.id())) { removed.add(p); it.remove(); }
        }
        if (removed.isEmpty()) return removed;
        // A removed entry may have been active, so the indices are rebuilt from what remains.
        rebuild();
        List<String> keys = new ArrayList<>();
        for (Punishment p : removed) keys.add(String.valueOf(p.id()));
        writer.execute(() -> {
            try {
                for (String key : keys) storage.delete(NAMESPACE, key);
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Could not delete "
                        + keys.size() + " punishments after an amnesty: " + e.getMessage());
                return;
            }
            // The other servers have to see the deletion too.
            if (sync != null) for (String key : keys) sync.markChanged(Long.parseLong(key));
        });
        return removed;
    }

    /**
     * Starts the regular catch-up with the other servers: every {@code seconds}
     * the changes are pulled into the in-memory log and delivered to
     * {@code onChanges}. The first catch-up runs after one interval.
     */
    void startSync(Function<List<Change>, CompletableFuture<Void>> onChanges, long seconds) {
        if (sync == null) return;
        this.onChanges = onChanges;
        // Runs on the single writer thread, so a catch-up never overlaps a queued write. The catch
        // keeps the schedule alive, because a periodic task that throws is not run again.
        writer.scheduleWithFixedDelay(() -> {
            try {
                deliver(catchUp());
            } catch (RuntimeException e) {
                warnSync("sync failed: " + e);
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    /**
     * Catches up with the database on demand, e.g. at a login. Runs on the writer
     * thread and blocks the caller for at most {@code timeoutMs}. Returns whether
     * the catch-up and its delivery finished in time.
     */
    boolean catchUpNow(long timeoutMs) {
        if (sync == null) return true;
        // A catch-up that started after this point already covers this request.
        long schwelle = System.currentTimeMillis();
        long deadline = schwelle + timeoutMs;
        Future<CompletableFuture<Void>> erledigt;
        try {
            // Skips when a catch-up started after schwelle. At the same millisecond it runs again.
            erledigt = writer.submit(() ->
                    lastCatchUpStart <= schwelle ? deliver(catchUp())
                            : CompletableFuture.completedFuture(null));
        } catch (RejectedExecutionException geschlossen) {
            return false;
        }
        try {
            // First until the catch-up has run...
            CompletableFuture<Void> applied =
                    erledigt.get(timeoutMs, TimeUnit.MILLISECONDS);
            // ...then until its delivery is done, within the remaining time.
            applied.get(Math.max(1L, deadline - System.currentTimeMillis()),
                    TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException zuLangsam) {
            warnSync("the database did not answer within " + timeoutMs
                    + " ms at a login - this server decided with what it already knew");
            return false;
        } catch (InterruptedException unterbrochen) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException fehlgeschlagen) {
            // The queued catch-up or its delivery threw.
            return false;
        }
    }

    /**
     * Hands catch-up changes over to {@code onChanges}. Returns the future of
     * that delivery, or a completed one when there is nothing to deliver or the
     * delivery failed.
     */
    private CompletableFuture<Void> deliver(List<Change> changes) {
        if (changes.isEmpty()) return CompletableFuture.completedFuture(null);
        try {
            return onChanges.apply(changes);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not apply punishments from the network: " + e);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Matches the in-memory log with the database - only over the punishments
     * that have changed in the meantime. New, revoked and deleted punishments
     * from other servers are pulled into memory here.
     */
    private List<Change> catchUp() {
        if (sync == null) return List.of();
        long now = System.currentTimeMillis();
        // Set before the database is read, so an on-demand request made while this runs is already
        // covered by it.
        lastCatchUpStart = now;
        // Rows are read before the lock, so the in-memory log is not locked
        // while waiting for the database.
        Set<Long> ids = new LinkedHashSet<>();
        Map<Long, Map<String, String>> rows = new HashMap<>();
        List<NetworkSync.Change> aenderungen;
        try {
            aenderungen = sync.changes(now);
            for (NetworkSync.Change c : aenderungen) ids.add(c.id());
            rows.putAll(sync.rows(NAMESPACE, ids));
        } catch (SQLException | RuntimeException e) {
            warnSync("could not read punishments from the other servers: " + e.getMessage());
            // Nothing is confirmed on failure.
            return List.of();
        }
        if (aenderungen.isEmpty()) {
            // An empty batch is confirmed too, so the watermark still moves forward.
            sync.confirm(aenderungen, now);
            return List.of();
        }
        List<Change> geaendert = new ArrayList<>();
        synchronized (this) {
            // Position of each number in the history.
            Map<Long, Integer> zuId = new HashMap<>();
            // Positions stay valid through the loop because history.set never shifts entries;
            // removals and additions wait until after the loop.
            for (int i = 0; i < history.size(); i++) zuId.put(history.get(i).id(), i);
            List<Punishment> neu = new ArrayList<>();
            Set<Long> geloescht = new HashSet<>();
            for (long id : ids) {
                Map<String, String> row = rows.get(id);
                Integer i = zuId.get(id);
                Punishment aktuell = i == null ? null : history.get(i);
                if (row == null || row.isEmpty()) {
                    // Gone from the database: deleted on another server.
                    if (aktuell != null) { geloescht.add(id); geaendert.add(new Change(aktuell, null)); }
                    continue;
                }
                Punishment aus = lies(String.valueOf(id), row);
                // An unreadable row is skipped but still confirmed below with the rest.
                if (aus == null) continue;
                sync.noteId(id);
                if (aktuell == null) {
                    // Issued on another server.
                    neu.add(aus);
                    geaendert.add(new Change(null, aus));
                } else if (aus.revoked() && !aktuell.revoked()) {
                    // Another server revoked it: the memory has to show that too.
                    history.set(i, aus);
                    geaendert.add(new Change(aktuell, aus));
                }
                // Any other change is ignored.
            }
            if (!geaendert.isEmpty()) {
                if (!geloescht.isEmpty()) history.removeIf(p -> geloescht.contains(p.id()));
                history.addAll(neu);
                // Entries from other servers may have numbers between local ones, so the order is
                // restored.
                history.sort(Comparator.comparingLong(Punishment::id));
                rebuild();
            }
        }
        // Confirmed only once every change is in memory.
        sync.confirm(aenderungen, now);
        return geaendert;
    }

    // At most one warning per minute.
    private void warnSync(String message) {
        long jetzt = System.currentTimeMillis();
        // lastSyncWarning starts at 0, so the first warning is always logged.
        if (jetzt - lastSyncWarning > 60_000) {
            lastSyncWarning = jetzt;
            plugin.getLogger().warning("Network: " + message);
        }
    }

    /** The UUID of the last recorded punishment target with this name, or {@code null} if unknown. */
    synchronized UUID lookup(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** How many punishments are in the log. */
    synchronized int size() {
        return history.size();
    }

    /** Waits up to five seconds for pending writes, then closes the storage. */
    void shutdown() {
        // Stops the periodic catch-up; writes that are already queued still run before the thread
        // ends.
        writer.shutdown();
        try {
            writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        storage.close();
        // After the writer: queued writes still mark their changes.
        if (sync != null) sync.close();
    }
}
