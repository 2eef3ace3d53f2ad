/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A settings file in YAML, read and written with SnakeYAML. */
public class YamlConfiguration extends MemorySection {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** The file's content; empty when it is missing or unreadable (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // A missing file is logged as severe here, unlike Bukkit, which stays silent when the
            // file is not found.
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            // A YAML root that is not a map is dropped without a log here, unlike Bukkit, which
            // logs it as an error.
            if (root instanceof Map<?, ?> values) {
                values.forEach((key, value) -> config.set(String.valueOf(key), value));
            }
        } catch (RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load YAML: " + e.getMessage());
        }
        return config;
    }

    public void save(File file) throws IOException {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        StringBuilder text = new StringBuilder();
        for (String line : options.getHeader()) text.append("# ").append(line).append('\n');
        if (map.isEmpty()) {
            // An empty config is written as {} here, unlike Bukkit, which writes nothing after the
            // header.
            text.append("{}\n");
        } else {
            text.append(new Yaml(new Representer(dump), dump).dump(toMap()));
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
