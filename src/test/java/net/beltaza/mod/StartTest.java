/*
 * Starts a host with a partial settings file and checks the startup messages. It also checks that
 * settings.yml is completed from the jar's defaults while the admin's own reason list replaces the
 * default one. Then it runs a kick, stops the host and checks that the kick was saved.
 */
package net.beltaza.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void startsFillsSettingsAndStops() throws Exception {
        // An admin's own settings: one key and an own reason list. The rest comes from the jar.
        try (Host host = new Host(dir, "prefix: '[Mod] '", "offenses:", "  reasons:",
                "    swearing:", "      1: kick")) {
            assertTrue(host.startup.contains("SKMod ready - 0 punishments on record"), host.startup);
            // The startup text reports the PlaceholderAPI hook and the voice chat mute.
            assertTrue(host.startup.contains("PlaceholderAPI hooked"), host.startup);
            assertTrue(host.startup.contains("a mute also cuts the microphone"), host.startup);
            String settings = Files.readString(dir.resolve("plugins/SKMod/settings.yml"));
            assertTrue(settings.contains("[Mod] ") && settings.contains("ban-screen-permanent"), settings);
            // The admin's reasons list replaces the default list entirely, so no default reason
            // like spam remains.
            assertTrue(settings.contains("swearing") && !settings.contains("spam"), settings);

            // An unknown reason is answered with the configured list, which holds swearing.
            assertTrue(host.send("offense Steve nothing").contains("swearing"));
            assertTrue(host.send("join Steve").contains("joined"));
            assertTrue(host.send("kick Steve").contains("Steve was kicked"));
            String stop = host.stop();
            assertTrue(stop.contains("Disabling SKMod"), stop);
            // The shutdown output must hold no exception.
            assertFalse(stop.contains("Exception"), stop);
            // Without a storage setting the kick lands in data.yml.
            assertTrue(Files.readString(dir.resolve("plugins/SKMod/data/data.yml")).contains("KICK"));
        }
    }
}
