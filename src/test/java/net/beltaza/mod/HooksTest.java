/*
 * Checks the plugin's hooks from the outside: placeholder values through the papi parse console
 * line, and voice packets through the voice line, on a server started by Host.
 */
package net.beltaza.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PlaceholderAPI expansion and the voice-chat mute, on the stand-in host plugins. */
class HooksTest {

    @TempDir
    Path dir;

    @Test
    void placeholders() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            String parse = "papi parse Steve %skmod_muted%|%skmod_mute_time%|%skmod_warnings%|%skmod_punishments%|%skmod_x%";
            // An unknown placeholder such as %skmod_x% stays as written, and mute_time is empty
            // while no timed mute runs.
            assertEquals("false||0|0|%skmod_x%\n", host.send(parse));
            host.send("tempmute Steve 10m spam");
            // The time left may already have ticked below 10m when it is read.
            assertTrue(host.send(parse).matches("true\\|(10m 0s|9m 59s)\\|0\\|1\\|%skmod_x%\n"));
            // Each warning also brings its ladder mute; lifted entries stay punishments on record.
            host.send("warn Steve one");
            host.send("warn Steve two");
            host.send("unmute Steve");
            // The tempmute, two warnings and their two mutes make 5 entries on record, with none
            // of them active.
            assertEquals("false||2|5|%skmod_x%\n", host.send(parse));
            host.send("mute Steve forever");
            // A permanent mute shows true with an empty time, since it has no end.
            assertEquals("true||2|6|%skmod_x%\n", host.send(parse));
        }
    }

    @Test
    void voiceMute() throws Exception {
        try (Host host = new Host(dir)) {
            host.send("join Steve");
            assertTrue(host.send("voice Steve").contains("went through"));
            host.send("tempmute Steve 10m spam");
            String first = host.send("voice Steve");
            // The first dropped packet also sends a notice to the player.
            assertTrue(first.contains("Voice packet of Steve dropped") && first.contains("[to Steve]"), first);
            // Within five seconds the packet is dropped without another notice.
            String second = host.send("voice Steve");
            assertTrue(second.contains("dropped") && !second.contains("[to Steve]"), second);
            host.send("unmute Steve");
            // After unmute, packets pass again.
            assertTrue(host.send("voice Steve").contains("went through"));
        }
    }
}
