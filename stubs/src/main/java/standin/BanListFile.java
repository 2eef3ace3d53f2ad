/* Stand-in server (not a real Minecraft server): its ban lists, kept in banned-players.json / banned-ips.json. */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.ban.IpBanList;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.profile.PlayerProfile;

/** One ban list, saved as JSON after every change; expired entries drop out. */
abstract class BanListFile<T> implements BanList<T> {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DATE = "yyyy-MM-dd HH:mm:ss Z";

    private final File file;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    BanListFile(File file) {
        this.file = file;
        if (!file.isFile()) return;
        try {
            List<Map<String, String>> rows = GSON.fromJson(Files.readString(file.toPath()),
                new TypeToken<List<Map<String, String>>>() { }.getType());
            for (Map<String, String> row : rows) {
                String expires = row.get("expires");
                Date until = expires == null || expires.equals("forever") ? null : new SimpleDateFormat(DATE).parse(expires);
                T target = fromJson(row);
                entries.put(key(target), new Entry(target, row.get("reason"), until, row.get("source")));
            }
        } catch (IOException | ParseException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot read " + file.getName() + ": " + e);
        }
    }

    abstract String key(T target);

    abstract T fromJson(Map<String, String> row);

    abstract void toJson(T target, Map<String, String> row);

    @Override
    public synchronized BanEntry<T> getBanEntry(T target) {
        dropExpired();
        return entries.get(key(target));
    }

    @Override
    public BanEntry<T> addBan(T target, String reason, Instant expires, String source) {
        return addBan(target, reason, expires == null ? null : Date.from(expires), source);
    }

    @Override
    public synchronized BanEntry<T> addBan(T target, String reason, Date expires, String source) {
        Entry entry = new Entry(target, reason, expires, source);
        entries.put(key(target), entry);
        save();
        return entry;
    }

    @Override
    public synchronized void pardon(T target) {
        if (entries.remove(key(target)) != null) save();
    }

    @Override
    public synchronized Set<BanEntry<? super T>> getEntries() {
        dropExpired();
        return new LinkedHashSet<>(entries.values());
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        if (entries.values().removeIf(e -> e.expires != null && e.expires.getTime() <= now)) save();
    }

    private void save() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Entry entry : entries.values()) {
            Map<String, String> row = new LinkedHashMap<>();
            toJson(entry.target, row);
            row.put("source", entry.source);
            // Rows carry no created time here, unlike the vanilla server's ban files, which record
            // when each ban was made.
            row.put("expires", entry.expires == null ? "forever" : new SimpleDateFormat(DATE).format(entry.expires));
            row.put("reason", entry.reason);
            rows.add(row);
        }
        try {
            Files.writeString(file.toPath(), GSON.toJson(rows), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.getLogger("Server").severe("Cannot save " + file.getName() + ": " + e);
        }
    }

    private final class Entry implements BanEntry<T> {

        private final T target;
        private final String reason;
        private final Date expires;
        private final String source;

        Entry(T target, String reason, Date expires, String source) {
            this.target = target;
            this.reason = reason;
            this.expires = expires;
            this.source = source;
        }

        @Override
        public T getBanTarget() {
            return target;
        }

        @Override
        public String getReason() {
            return reason;
        }

        @Override
        public Date getExpiration() {
            return expires;
        }

        @Override
        public String getSource() {
            return source;
        }

        @Override
        public void remove() {
            pardon(target);
        }
    }

    /** banned-players.json */
    static final class Profiles extends BanListFile<PlayerProfile> implements ProfileBanList {

        Profiles(File folder) {
            super(new File(folder, "banned-players.json"));
        }

        @Override
        String key(PlayerProfile target) {
            return target.getUniqueId().toString();
        }

        @Override
        PlayerProfile fromJson(Map<String, String> row) {
            return new Profile(UUID.fromString(row.get("uuid")), row.get("name"));
        }

        @Override
        void toJson(PlayerProfile target, Map<String, String> row) {
            row.put("uuid", target.getUniqueId().toString());
            row.put("name", target instanceof Profile profile ? profile.name() : null);
        }
    }

    /** banned-ips.json */
    static final class Addresses extends BanListFile<InetAddress> implements IpBanList {

        Addresses(File folder) {
            super(new File(folder, "banned-ips.json"));
        }

        @Override
        String key(InetAddress target) {
            return target.getHostAddress();
        }

        @Override
        InetAddress fromJson(Map<String, String> row) {
            try {
                return InetAddress.getByName(row.get("ip"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        void toJson(InetAddress target, Map<String, String> row) {
            row.put("ip", target.getHostAddress());
        }
    }

    /** A player profile: account id and name. */
    record Profile(UUID id, String name) implements PlayerProfile {

        @Override
        public UUID getUniqueId() {
            return id;
        }
    }
}
