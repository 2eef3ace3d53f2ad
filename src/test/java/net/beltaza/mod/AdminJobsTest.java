/*
 * Checks the moderation commands end to end. Each test starts a fresh server process through Host
 * in a temporary folder, types console lines that drive both players and commands, and looks for
 * substrings in what is printed. Any change to the message texts or to the default settings can
 * therefore break these checks.
 */
package net.beltaza.mod;

import static net.beltaza.mod.Host.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminJobsTest {

    @TempDir
    Path dir;

    @Test
    void ipMuteCoversEveryAccountOnTheAddress() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve 127.0.0.5");
            host.send("join Alex 127.0.0.5");
            // The notice goes to every account on the address, not only to the one named.
            has(host.send("iptempmute Steve 1h spam"), "[to Steve] ", "[to Alex] ", "You are muted for 1h");
            for (String name : new String[]{"Steve", "Alex"}) {
                String chat = host.send("chat " + name + " hi");
                has(chat, name + "] [SKMod] You are muted for another ");
                // Muted chat must be held back; a '<name>' line would mean that the message was
                // broadcast.
                assertFalse(chat.contains("<" + name + ">"), chat);
            }
            // One IP mute counts as one punishment even though it covers two accounts.
            has(host.send("ipunmute 127.0.0.5"), "Lifted 1 punishment(s) of 127.0.0.5");
            has(host.send("chat Alex hi"), "<Alex> hi");
            host.send("ipmute Alex");
            // A permanent IP mute issued through Alex still silences Steve on the same address,
            // and its message shows no duration but the appeal text.
            has(host.send("chat Steve hi"), "[to Steve] ", "You are muted. Appeal at");
        }
    }

    @Test
    void bannedLoginsGetTheBanScreen() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            host.send("join Alex");
            host.send("ban Steve griefing");
            host.send("tempban Alex 2h spam");
            host.send("ipban 127.0.0.9 bots");
            has(host.send("join Steve"), "Steve (127.0.0.1) was refused: You are permanently banned."
                + " |  | Reason: griefing | By: CONSOLE");
            String alex = host.send("join Alex");
            // The time left is read at the moment of joining and may already be below 2h, so both
            // forms pass.
            assertTrue(alex.matches("(?s).*was refused: You are banned for (1h 59m|2h 0m).*Reason: spam.*"), alex);
            String bob = host.send("join Bob 127.0.0.9");
            has(bob, "Bob (127.0.0.9) was refused: You are permanently banned.", "Reason: bots");
            // The IP ban must show the plugin's permanent-ban screen, not the generic banned text.
            assertFalse(bob.contains("You are banned from this server"), bob);
        }
    }

    @Test
    void immuneTargetNeedsOverride() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            host.send("join Alex");
            host.send("perm Steve skmod.immune");
            host.send("perm Alex skmod.ban");
            String refused = host.send("cmd Alex /ban Steve");
            // Without skmod.override, an immune target is refused with a message; there is no kick
            // and no banned-players.json is written.
            has(refused, "[to Alex] ", "Steve cannot be punished.");
            assertFalse(refused.contains("was kicked"), refused);
            assertFalse(Files.exists(dir.resolve("banned-players.json")));
            host.send("perm Alex skmod.override");
            has(host.send("cmd Alex /ban Steve"), "Steve was kicked: You are permanently banned.");
        }
    }

    @Test
    void reloadReadsTheSettingsAgain() throws Exception {
        try (Host host = new Host(dir)) {
            Path settings = dir.resolve("plugins/SKMod/settings.yml");
            String text = Files.readString(settings);
            // Edits the generated settings in place. The new reload message proves that the file
            // was read again, and switching on the Discord log with a URL shows that reload starts
            // the log too.
            Files.writeString(settings, text.replace("Settings reloaded.", "Fresh settings.")
                .replace("enabled: false", "enabled: true")
                .replace("webhook-url: ''", "webhook-url: http://127.0.0.1:9/hook"));
            has(host.send("skmod reload"), "Fresh settings.", "Discord log active");
        }
    }

    @Test
    void amnestyPreviewsConfirmsBacksUpAndEmptiesBanLists() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            host.send("ban Steve griefing");
            host.send("ipban 127.0.0.7");
            // Without confirm, amnesty only previews. The 2 bans are the player ban and the IP
            // ban, and the server's own lists are counted separately.
            has(host.send("skmod amnesty all"), "would remove 2 bans, 0 mutes",
                "emptied too: 1 players, 1 addresses", "/skmod amnesty all confirm within 60 seconds");
            has(host.send("skmod amnesty all confirm"), "removed 2 bans", "1 players and 1 addresses pardoned",
                "Backup: ");
            File[] backups = dir.resolve("plugins/SKMod/backups").toFile().listFiles();
            assertNotNull(backups);
            // A confirmed amnesty leaves exactly one backup folder, holding the plugin's records
            // and both server ban lists as they were before.
            assertEquals(1, backups.length);
            for (String file : new String[]{"punishments.yml", "removed.yml", "banned-players.json",
                "banned-ips.json"}) {
                assertTrue(new File(backups[0], file).isFile(), file);
            }
            has(Files.readString(backups[0].toPath().resolve("banned-players.json")), "griefing");
            has(Files.readString(backups[0].toPath().resolve("removed.yml")), "griefing");
            // Afterwards both server lists are empty JSON arrays, the history is empty and Steve
            // can join again.
            assertEquals("[]", Files.readString(dir.resolve("banned-players.json")).trim());
            assertEquals("[]", Files.readString(dir.resolve("banned-ips.json")).trim());
            has(host.send("history Steve"), "History of Steve (0)");
            has(host.send("join Steve"), "Steve (127.0.0.1) joined");
        }
    }

    @Test
    void tabCompletes() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            has(host.send("tab console ban St"), "Completions: Steve");
            has(host.send("tab console offense Steve sp"), "Completions: spam");
            // Durations are matched by prefix, so '1' offers 10m, 1h and 1d in that order.
            has(host.send("tab console tempban Steve 1"), "Completions: 10m, 1h, 1d");
            has(host.send("tab console skmod a"), "Completions: amnesty");
        }
    }

    @Test
    void discordLogPostsEmbeds() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 picks a free port. Each request body is queued for the checks, and status 204
        // with length -1 sends an empty reply.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        // The settings line becomes settings.yml before the start, pointing the Discord log at
        // this local port.
        try (Host host = new Host(dir, "discord: {enabled: true, webhook-url: 'http://127.0.0.1:"
                + hook.getAddress().getPort() + "/hook'}")) {
            host.send("join Steve");
            host.send("ban Steve griefing");
            host.send("unban Steve");
            host.send("skmod amnesty all");
            host.send("skmod amnesty all confirm");
            // Posts are awaited in order, for up to 10 seconds each. An empty parse list under
            // allowed_mentions keeps the embed from pinging anyone.
            has(posts.poll(10, TimeUnit.SECONDS), "\"title\":\"Ban #1\"",
                "{\"name\":\"Player\",\"value\":\"Steve\",\"inline\":true}", "\"value\":\"CONSOLE\"",
                "\"value\":\"permanent\"", "{\"name\":\"Reason\",\"value\":\"griefing\",\"inline\":false}",
                "\"allowed_mentions\":{\"parse\":[]}");
            has(posts.poll(10, TimeUnit.SECONDS), "\"title\":\"Unban #1\"");
            has(posts.poll(10, TimeUnit.SECONDS), "\"title\":\"Amnesty\"", "1 punishments removed");
        } finally {
            // The hook stops even when an assertion fails.
            hook.stop(0);
        }
    }
}
