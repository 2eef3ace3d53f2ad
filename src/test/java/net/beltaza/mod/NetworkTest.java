/*
 * Runs two hosts in separate folders on the same storage table and checks that a ban, its lift and
 * record numbers are shared between them. A change made on one host reaches the other only after a
 * sync, so checks on the other host poll through until instead of asserting once.
 */
package net.beltaza.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two servers on one MariaDB table (bash .ci/mariadb); a fresh table per run. */
class NetworkTest {

    @TempDir
    Path dir;

    @Test
    void twoServersShareBansLiftsAndIds() throws Exception {
        // Both hosts get this same array, so they read and write one table; the nanoTime suffix
        // keeps runs apart.
        String[] settings = {"storage:", "  type: mysql", "  mysql: {host: 127.0.0.1, database: skmod_test, user: skmod,"
            + " password: skmod, table: sk_test_" + System.nanoTime() + ", sync-seconds: 2}"};
        try (Host one = new Host(dir.resolve("a"), settings); Host two = new Host(dir.resolve("b"), settings)) {
            assertTrue(two.startup.contains("Network mode"), two.startup);
            one.send("join Steve");
            one.send("ban Steve griefing");
            // Steve joined only on host one, so host two can refuse him only through the shared
            // ban record.
            until(two, "join Steve", "was refused: You are permanently banned");
            assertTrue(Files.readString(two.folder.resolve("banned-players.json")).contains("griefing"));
            one.send("unban Steve");
            until(two, "join Steve", "joined the game");
            // Four kicks alternate between the hosts; with the earlier ban, Steve has five
            // records.
            for (Host host : new Host[] {two, one, two, one}) host.send("kick Steve x");
            String history = until(one, "history Steve", "(5)");
            // Counting distinct "#n " tokens shows the two hosts never handed out the same number.
            assertEquals(5, Pattern.compile("#\\d+ ").matcher(history).results().map(m -> m.group()).distinct().count(),
                history);
        }
    }

    /** Sends the line until it answers what is expected, for at most 15 seconds. */
    private static String until(Host host, String line, String expected) throws Exception {
        String out = host.send(line);
        // The first try has no delay, then up to 15 retries one second apart: at most 16 sends.
        for (int i = 0; i < 15 && !out.contains(expected); i++) {
            Thread.sleep(1000);
            out = host.send(line);
        }
        // Fails with the last reply, so the message shows what the host actually answered.
        assertTrue(out.contains(expected), out);
        return out;
    }
}
