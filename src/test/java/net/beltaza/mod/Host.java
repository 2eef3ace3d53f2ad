package net.beltaza.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Test helper: the stand-in server (stubs/target/server.jar, as the README starts it) in its own
 * process and folder, with the plugin jar in plugins/, driven by console lines.
 */
final class Host implements AutoCloseable {

    final Path folder;
    private final Process process;
    private final Writer console;
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    /** What the start printed. */
    final String startup;

    /** Starts a server in the folder; settings lines, if any, become plugins/SKMod/settings.yml first. */
    Host(Path folder, String... settings) throws Exception {
        this.folder = folder;
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        if (settings.length > 0) {
            Files.createDirectories(plugins.resolve("SKMod"));
            Files.writeString(plugins.resolve("SKMod/settings.yml"), String.join("\n", settings) + "\n");
        }
        pack(Path.of("target/classes"), plugins.resolve("SKMod.jar"));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-jar", Path.of("../stubs/target/server.jar").toAbsolutePath().toString())
            .directory(folder.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) printed.add(line);
            } catch (IOException ended) {
                // The process is gone.
            }
            printed.add("<exit>");
        });
        reader.setDaemon(true);
        reader.start();
        startup = untilPrompt();
    }

    /** The plugin jar as the build makes it, from the compiled classes and resources. */
    private static void pack(Path classes, Path jar) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    /** Asserts that the text holds every part. */
    static void has(String text, String... parts) {
        for (String part : parts) assertTrue(String.valueOf(text).contains(part), "no '" + part + "' in:\n" + text);
    }

    /** Types a console line and returns what it printed once its work has settled. */
    String send(String line) throws Exception {
        console.write(line + "\n");
        console.flush();
        return untilPrompt();
    }

    private String untilPrompt() throws InterruptedException {
        StringBuilder text = new StringBuilder();
        while (true) {
            String line = printed.poll(60, TimeUnit.SECONDS);
            if (line == null || line.equals("<exit>")) fail("the server stopped answering after:\n" + text);
            if (line.equals(">")) return text.toString();
            text.append(line).append('\n');
        }
    }

    /** Types stop and returns what the shutdown printed. */
    String stop() throws Exception {
        console.write("stop\n");
        console.flush();
        StringBuilder text = new StringBuilder();
        for (String line = printed.poll(60, TimeUnit.SECONDS); line != null && !line.equals("<exit>");
             line = printed.poll(60, TimeUnit.SECONDS)) {
            text.append(line).append('\n');
        }
        process.waitFor(30, TimeUnit.SECONDS);
        return text.toString();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
