/*
 * Drives one host per test through console lines and checks the text it answers and the ban files
 * it writes. Each test covers one job: bans, lifts, kicks, mutes, warning escalation, history
 * order, offense ladders and address bans. Replies are checked with has, and file reads the host's
 * JSON ban lists.
 */
package net.beltaza.mod;

import static net.beltaza.mod.Host.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 9 of jobs.md: punishing by name and by address, from the console. */
class PunishJobsTest {

    @TempDir
    Path dir;

    /**
     * Returns "" when the file was never written, so assertFalse checks hold before any ban
     * exists.
     */
    private String file(String name) throws Exception {
        Path file = dir.resolve(name);
        return Files.exists(file) ? Files.readString(file) : "";
    }

    @Test
    void job2BanAndTempban() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("op Alex");
            // Alex is an op on his own address, so he receives the staff broadcast and is not
            // caught by address bans.
            host.send("join Alex 127.0.0.6");
            host.send("join Steve");
            // One tempban is checked in four places: Steve's kick screen, the broadcast to Alex,
            // the console log and the confirmation.
            has(host.send("tempban Steve 1h griefing"),
                "Steve was kicked: You are banned for 1h 0m. |  | Reason: griefing | By: CONSOLE",
                "[to Alex] [SKMod] CONSOLE banned Steve (1h 0m): griefing",
                "INFO]: [SKMod] CONSOLE banned Steve (1h 0m): griefing", "Done: Steve - griefing");
            has(file("banned-players.json"), "\"name\": \"Steve\"", "\"reason\": \"griefing\"");
            // After a permanent ban the file holds a never-ending entry.
            has(host.send("ban Steve"), "CONSOLE banned Steve (permanent): No reason given");
            has(file("banned-players.json"), "\"expires\": \"forever\"");
            has(host.send("tempban Steve soon x"), "Unreadable duration: soon");
            // A name that never joined is refused and nothing is written for it.
            has(host.send("ban Nobody"), "Nobody has never joined this server.");
            assertFalse(file("banned-players.json").contains("Nobody"));
        }
    }

    @Test
    void job3Unban() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            host.send("ban Steve griefing");
            host.send("tempban Steve 1d again");
            has(host.send("join Steve"), "Steve (127.0.0.1) was refused");
            // Both the permanent ban and the 1d tempban are active, so one unban lifts two.
            has(host.send("unban Steve"), "Lifted 2 punishment(s) of Steve.");
            assertFalse(file("banned-players.json").contains("Steve"));
            has(host.send("unban Steve"), "Steve has nothing active to lift.");
            has(host.send("join Steve"), "Steve (127.0.0.1) joined the game");
        }
    }

    @Test
    void job4Kick() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            has(host.send("kick Steve spamming"), "Done: Steve - spamming",
                "Steve was kicked: You were kicked. |  | Reason: spamming | By: CONSOLE");
            has(host.send("history Steve"), "History of Steve (1):", "#1 KICK [served] 127.0.0.1 spamming");
        }
    }

    @Test
    void job5MuteBlocksChatCommandsAndSigns() throws Exception {
        // Four routes for speech: chat, a plain command, a namespaced command and a sign.
        String[] acts = {"chat Steve hi", "cmd Steve /msg Alex hi", "cmd Steve /minecraft:msg Alex hi", "sign Steve hi"};
        // Matches any output showing the act got through; (?s) lets the dots span lines.
        String passed = "(?s).*(<Steve> hi|Unknown command|Steve wrote a sign).*";
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            host.send("join Alex 127.0.0.6");
            has(host.send("tempmute Steve 10m spam"), "[to Steve] [SKMod] You are muted for 10m 0s: spam");
            for (String act : acts) {
                String out = host.send(act);
                has(out, "[to Steve] [SKMod] You are muted for another ");
                // A blocked act must tell the remaining time and show none of the pass markers.
                assertFalse(out.matches(passed), out);
            }
            has(host.send("mute Steve"), "[to Steve] [SKMod] You are muted permanently: No reason given");
            // With the permanent mute also active, chat answers with the general muted text rather
            // than a remaining time.
            has(host.send("chat Steve hi"), "You are muted. Appeal at example.com/appeal");
            has(host.send("unmute Steve"), "Lifted 2 punishment(s) of Steve.");
            for (String act : acts) {
                String out = host.send(act);
                // After the unmute every route passes and no mute text appears.
                assertTrue(out.matches(passed) && !out.contains("muted"), out);
            }
        }
    }

    @Test
    void job6WarningsEscalate() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            // With these defaults the first warning already reaches the limit and mutes for 10m.
            has(host.send("warn Steve rude"), "[to Steve] [SKMod] You were warned by CONSOLE: rude",
                "CONSOLE warned Steve: rude", "Steve reached the warning limit: Reached 1 warning (10m 0s)");
            has(host.send("chat Steve hi"), "You are muted for another");
            has(host.send("warn Steve rude"), "Reached 2 warnings (1h 0m)");
            // The third warning escalates to a 1d ban and kicks Steve.
            has(host.send("warn Steve rude"), "Reached 3 warnings (1d 0h)",
                "Steve was kicked: You are banned for 1d 0h. |  | Reason: Reached 3 warnings");
            // The ban's source marks it as escalation, not as issued by CONSOLE.
            has(file("banned-players.json"), "\"source\": \"ESCALATION\"");
            host.send("join Alex 127.0.0.6");
            // With skmod.immune the warning is still recorded, but no escalation follows and chat
            // stays open.
            host.send("perm Alex skmod.immune");
            String out = host.send("warn Alex rude");
            has(out, "CONSOLE warned Alex: rude");
            assertFalse(out.contains("Alex reached the warning limit"), out);
            has(host.send("chat Alex hi"), "<Alex> hi");
        }
    }

    @Test
    void job7HistoryNewestFirst() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve 127.0.0.5");
            host.send("tempmute Steve 1h spam");
            host.send("unmute Steve");
            host.send("kick Steve bye");
            host.send("ipban 127.0.0.5 evading");
            host.send("ban Steve griefing");
            String out = host.send("history Steve");
            // Numbers follow issue order: 1 mute, 2 kick, 3 address ban, 4 ban. Steve's history
            // lists 4, 2, 1 newest first; #3 belongs to the address alone.
            assertTrue(out.matches("(?s).*History of Steve \\(3\\):\n#4 BAN \\[active] 127.0.0.5 griefing \\(by CONSOLE\\)"
                + "\n#2 KICK \\[served] .*\n#1 MUTE \\[revoked] .*"), out);
            has(host.send("history 127.0.0.5"), "History of 127.0.0.5 (1):", "#3 IP_BAN [active] 127.0.0.5 evading");
        }
    }

    @Test
    void job8OffenseLadders() throws Exception {
        // Extra settings lines: "bad" has an unreadable step, "cheat" is a two-step ladder whose
        // second step wipes.
        try (Host host = new Host(dir, "offenses:", "  wipe-commands: ['/history %player%']", "  reasons:",
                "    bad: {1: tempmute xx}", "    cheat:", "      reason: 'Cheat %count%'", "      1: tempmute 1h",
                "      2: {type: ban, duration: perm, wipe: true}")) {
            host.send("join Steve");
            has(host.send("offense Steve nope"), "Unknown reason nope. Reasons: bad, cheat");
            // A broken step is reported by name and reason.
            has(host.send("offense Steve bad"), "Step 1 of bad is broken: unreadable duration 'xx'");
            has(host.send("offense Steve cheat"), "Steve: cheat strike 1 - tempmute 1h 0m",
                "[to Steve] [SKMod] You are muted for 1h 0m: Cheat 1");
            // The wipe command '/history %player%' runs for Steve, so its output appears in the
            // same reply.
            has(host.send("offense Steve cheat"), "Steve: cheat strike 2 - ban permanent",
                "Steve was kicked: You are permanently banned. |  | Reason: Cheat 2",
                "History of Steve (2):", "Ran 1 wipe command(s) for Steve.");
        }
    }

    @Test
    void job9AddressBans() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve 127.0.0.5");
            host.send("join Alt 127.0.0.5");
            host.send("join Alex 127.0.0.6");
            // Banning by name takes Steve's address and kicks everyone on it, Alt included, but
            // not Alex on .6.
            String out = host.send("ipban Steve evading");
            has(out, "Steve was kicked: You are permanently banned. |  | Reason: evading", "Alt was kicked: You are",
                "CONSOLE banned the address of Steve (127.0.0.5) (permanent): evading", "Done: Steve (127.0.0.5) - evading");
            assertFalse(out.contains("Alex was kicked"), out);
            has(file("banned-ips.json"), "\"ip\": \"127.0.0.5\"");
            has(host.send("join Neu 127.0.0.5"), "Neu (127.0.0.5) was refused");
            // A raw address can be banned even if no player was seen on it.
            has(host.send("iptempban 127.0.0.9 1h x"), "banned the address of 127.0.0.9 for 1h 0m: x");
            has(host.send("ipunban 127.0.0.5"), "Lifted 1 punishment(s) of 127.0.0.5.", "unbanned the address of 127.0.0.5");
            // Lifting .5 leaves the .9 ban in the file.
            assertTrue(file("banned-ips.json").contains("127.0.0.9") && !file("banned-ips.json").contains("127.0.0.5"));
            has(host.send("join Neu 127.0.0.5"), "Neu (127.0.0.5) joined the game");
            // Given a name, ipunban looks up that player's address, here .5, which is already
            // lifted.
            has(host.send("ipunban Neu"), "127.0.0.5) has nothing active to lift.");
            // An octet over 255 makes the address invalid.
            has(host.send("ipban 1.2.3.999"), "1.2.3.999 is not a valid address.");
            has(host.send("ipban Bob"), "No known address for Bob.");
        }
    }
}
