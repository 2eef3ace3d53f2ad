package net.beltaza.mod.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** A settings file in the plugin folder, with the jar's copy as its defaults. */
public final class ConfigFile {

    private final JavaPlugin plugin;
    private final String name;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /**
     * Reads the file, writing the jar's copy first when it is missing. With {@code fill}, keys
     * that the jar's copy has and the file lacks are added and saved - except inside the
     * {@code own} sections that the file already has, which stay as the admin wrote them.
     */
    public ConfigFile load(boolean fill, String[] own) {
        File file = new File(plugin.getDataFolder(), name);
        try {
            if (!file.exists()) {
                try (InputStream packed = plugin.getResource(name)) {
                    if (packed != null) {
                        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
                        Files.copy(packed, file.toPath());
                    }
                }
            }
            yaml = YamlConfiguration.loadConfiguration(file);
            if (fill && fillIn(own)) yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not write " + file + ": " + e.getMessage());
        }
        return this;
    }

    /** Adds the jar's keys that the file lacks; returns whether any was added. */
    private boolean fillIn(String[] own) throws IOException {
        YamlConfiguration defaults;
        try (InputStream packed = plugin.getResource(name)) {
            if (packed == null) return false;
            try (Reader reader = new InputStreamReader(packed, StandardCharsets.UTF_8)) {
                defaults = YamlConfiguration.loadConfiguration(reader);
            }
        }
        boolean added = false;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key) || yaml.isSet(key) || inOwnSection(key, own)) continue;
            yaml.set(key, defaults.get(key));
            added = true;
        }
        return added;
    }

    private boolean inOwnSection(String key, String[] own) {
        for (String section : own) {
            if (key.startsWith(section + ".") && yaml.isConfigurationSection(section)) return true;
        }
        return false;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }
}
