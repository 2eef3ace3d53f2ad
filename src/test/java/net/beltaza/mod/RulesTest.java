package net.beltaza.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import net.beltaza.mod.lib.storage.StorageFactory;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, called directly. */
class RulesTest {

    @TempDir
    Path dir;

    static YamlConfiguration yaml(String text) {
        return YamlConfiguration.loadConfiguration(new StringReader(text));
    }

    /** A stand-in object of an API interface whose every method answers the same. */
    static <T> T any(Class<T> type, Object answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer));
    }

    @Test
    void durations() {
        assertEquals(1_800_000, Durations.parse("30m"));
        assertEquals(129_600_000, Durations.parse(" 1D12h "));
        assertEquals(Durations.PERMANENT, Durations.parse("Perm"));
        // Unreadable, zero and overflowing texts all read as 0.
        for (String bad : new String[] {"", "30", "1d5", "h", "1d 12h", "5x", "0m", "-5m",
                "99999999999999999999h", "9223372036854775807s", "200000000y200000000y"}) {
            assertEquals(0, Durations.parse(bad), bad);
        }
        assertEquals("0s", Durations.format(Durations.PERMANENT));
        assertEquals("1s", Durations.format(1));
        assertEquals("2s", Durations.format(1001));
        assertEquals("1m 0s", Durations.format(59_999));
        assertEquals("1h 0m", Durations.format(3_600_000));
        assertEquals("1d 1h", Durations.format(90_061_000));
        assertEquals("106751991167d 7h", Durations.format(Long.MAX_VALUE));
    }

    @Test
    void offenseLadders() {
        YamlConfiguration cfg = yaml("""
                permanent-word: ewig
                offenses:
                  reasons:
                    Spam:
                      reason: "Spam %count% %offense%"
                      0: kick
                      2: tempmute 1h extra
                      5: {type: ban, duration: perm, wipe: true}
                    broken:
                      1: jail
                      2: tempmute
                      3: {type: tempban, duration: soon}
                      4: ban
                """);
        assertNull(Offenses.find(cfg, "nope"));
        Offenses.Ladder spam = Offenses.find(cfg, "SPAM");
        assertEquals("Spam 3 Spam", spam.reason(3));
        // Level 0 is no level: below the first level the first step applies, past the end the last.
        Offenses.Step mute = spam.stepFor(1);
        assertSame(mute, spam.stepFor(4));
        assertEquals(Punishment.Type.MUTE, mute.type());
        assertNull(mute.problem());
        assertEquals("1h 0m", Offenses.time(mute, cfg));
        Offenses.Step ban = spam.stepFor(9);
        assertTrue(ban.type() == Punishment.Type.BAN && ban.wipe() && ban.millis() < 0);
        assertEquals("ewig", Offenses.time(ban, cfg));

        Offenses.Ladder broken = Offenses.find(cfg, "broken");
        assertTrue(broken.stepFor(1).problem().contains("unknown type 'jail'"));
        assertTrue(broken.stepFor(2).problem().contains("tempmute needs a duration"));
        assertTrue(broken.stepFor(3).problem().contains("unreadable duration 'soon'"));
        assertEquals("ewig", Offenses.time(broken.stepFor(4), cfg));
    }

    @Test
    void amnestyWantsTheSameKindConfirmed() throws Exception {
        assertEquals(List.of("all", "bans", "mutes", "warnings", "kicks", "history"), Amnesty.words());
        for (String word : Amnesty.words()) assertEquals(word, Amnesty.Kind.parse(" " + word.toUpperCase() + " ").word());
        assertNull(Amnesty.Kind.parse("nope"));
        // The 60-second window cannot run out in a test; the other branches are taken here.
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            host.send("ban Steve");
            host.send("join Alex");
            host.send("mute Alex");
            assertTrue(host.send("skmod amnesty nope").contains("Unknown kind nope."));
            String bans = "Amnesty bans would remove 1 bans, 0 mutes";
            assertTrue(host.send("skmod amnesty bans confirm").contains(bans), "no open preview");
            String out = host.send("skmod amnesty MUTES confirm");
            assertTrue(out.contains("Amnesty mutes would remove 0 bans, 1 mutes"), out);
            assertTrue(host.send("skmod amnesty bans confirm").contains(bans), "the mutes preview replaced it");
            out = host.send("skmod amnesty bans confirm");
            assertTrue(out.contains("Amnesty bans: removed 1 bans, 0 mutes") && out.contains("1 players"), out);
            assertTrue(host.send("skmod amnesty bans confirm").contains("Nothing to clear for bans."));
            assertTrue(host.send("skmod amnesty mutes").contains("would remove 0 bans, 1 mutes"));
        }
    }

    @Test
    void networkChangesComeOnce() throws Exception {
        assertTrue(NetworkSync.changeKey(999, 5).compareTo(NetworkSync.changeKey(1000, 1)) < 0);
        assertEquals("0000000005000-42", NetworkSync.changeKey(5000, 42));
        YamlConfiguration section = yaml("type: sqlite");
        System.setProperty(NetworkSync.TEST_PROPERTY, "true");
        NetworkSync sync = NetworkSync.create(Logger.getLogger("test"), dir.toFile(), section,
                StorageFactory.baue(any(Plugin.class, dir.toFile()), section));
        System.clearProperty(NetworkSync.TEST_PROPERTY);
        var seen = NetworkSync.class.getDeclaredField("processed");
        seen.setAccessible(true);

        sync.markChanged(7);
        long now = System.currentTimeMillis();
        List<NetworkSync.Change> first = sync.changes(now);
        assertEquals(7, first.get(0).id());
        assertEquals(first, sync.changes(now), "unconfirmed, it comes again");
        sync.confirm(first, now);
        sync.markChanged(8);
        List<NetworkSync.Change> second = sync.changes(now);
        assertEquals(1, second.size(), "the confirmed key stays out in the overlap window");
        assertEquals(8, second.get(0).id());
        sync.confirm(second, now + 600_000);
        assertEquals(Set.of(), seen.get(sync), "keys before the window are forgotten");
        sync.confirm(List.of(), 0);
        assertEquals(List.of(), sync.changes(now), "the watermark did not move back");
        sync.close();
    }

    @Test
    void discordPayload() {
        String payload = new DiscordLog(Logger.getLogger("test"), "1").payload(new DiscordLog.Entry(
                "x".repeat(300), "_".repeat(600), " ", "a\"b\\c\u0001\u2028@everyone", null, "5"));
        assertFalse(payload.contains("\u2028") || payload.contains("\u0001"), payload);
        JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
        JsonObject embed = json.getAsJsonArray("embeds").get(0).getAsJsonObject();
        assertEquals("x".repeat(255) + "\u2026", embed.get("title").getAsString());
        JsonArray fields = embed.getAsJsonArray("fields");
        assertEquals(2, fields.size(), "blank staff and duration dropped");
        assertEquals("\\_".repeat(511) + "\\\u2026", fields.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("a\"b\\\\c\u0001\u2028\\@everyone", fields.get(1).getAsJsonObject().get("value").getAsString());
        assertEquals(new JsonArray(), json.getAsJsonObject("allowed_mentions").get("parse"));
    }

    @Test
    void addresses() throws Exception {
        Player local = any(Player.class, new InetSocketAddress(InetAddress.getByName("::1"), 25565));
        assertEquals("0:0:0:0:0:0:0:1", Ips.of(local));
        assertNull(Ips.of(null));
        assertEquals(Ips.of(local), Ips.parse("::1"));
        assertEquals(Ips.parse("0:0:0:0:0:0:0:1"), Ips.parse("::1"));
        assertEquals("10.0.0.1", Ips.parse(" 010.0.0.1"));
        for (String bad : new String[] {"1.2.3.256", "1.2.3", "1.2.3.4:25565", "::g", "1:2:3:4:5:6:7:8:9",
                "localhost", "example.com", "Steve"}) {
            assertNull(Ips.parse(bad), bad);
        }
        assertTrue(Ips.looksLikeAddress("1.2.3.4") && Ips.looksLikeAddress("::1"));
        assertFalse(Ips.looksLikeAddress("Steve_1"));
    }
}
