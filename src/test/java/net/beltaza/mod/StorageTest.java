/*
 * Checks that sqlite storage keeps a ban across restarts. It also checks that an old
 * punishments.yml is taken over once on start, with a new number when its own is taken, and is
 * then renamed so it is not read again.
 */
package net.beltaza.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @TempDir
    Path dir;

    @Test
    void sqliteKeepsPunishmentsAndTakesOverTheOldFileOnce() throws Exception {
        try (Host host = new Host(dir, "storage: {type: sqlite}")) {
            host.send("join Steve");
            host.send("ban Steve griefing");
            // Stops inside the block so data is written before the files are checked.
            host.stop();
        }
        Path data = dir.resolve("plugins/SKMod/data");
        // Sqlite data went into data.db; no yml data file was made.
        assertTrue(Files.exists(data.resolve("data.db")) && !Files.exists(data.resolve("data.yml")));
        // No settings are passed this time, yet the ban from the first run is found.
        try (Host host = new Host(dir)) {
            assertTrue(host.startup.contains("SKMod ready - 1 punishments on record"), host.startup);
            assertTrue(host.send("history Steve").contains("#1 BAN [active]"));
            host.stop();
        }
        // An amnesty backup put back as the old file; its number 1 is taken already.
        Files.writeString(data.resolve("punishments.yml"), "punishments:\n  1: {target: 11111111-2222-3333-4444-"
            + "555555555555, name: Alex, type: MUTE, reason: spam, staff: Mod, issued-at: 1, expires-at: -1}\n");
        try (Host host = new Host(dir)) {
            assertTrue(host.startup.contains("SKMod ready - 2 punishments on record"), host.startup);
            // The imported mute was number 1, already taken by the ban, so it is renumbered to #2.
            assertTrue(host.send("history Alex").contains("#2 MUTE [active] spam"));
            assertTrue(host.send("history Steve").contains("#1 BAN [active]"));
        }
        // The old file is renamed with a suffix, so the next start does not import it twice.
        assertTrue(Files.exists(data.resolve("punishments.yml.uebernommen")));
        assertFalse(Files.exists(data.resolve("punishments.yml")));
    }
}
