/*
 * Holds every namespace in one YamlConfiguration in memory, read from the file once. Write and
 * delete change only that memory, and flush or close saves the whole tree. The methods lock on the
 * instance, and close goes through flush, so a save never runs in the middle of a change.
 */
package net.beltaza.mod.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Storage in one YAML file: namespace -> key -> field: value. */
final class YamlStorage implements Storage {

    private final File file;
    private final YamlConfiguration data;

    YamlStorage(File file) {
        this.file = file;
        // A missing file starts empty and is first written by flush.
        this.data = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String ns) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        ConfigurationSection section = data.getConfigurationSection(ns);
        if (section == null) return rows;
        for (String key : section.getKeys(false)) {
            ConfigurationSection row = section.getConfigurationSection(key);
            // Plain values directly under the namespace are skipped, so only sections become rows.
            if (row == null) continue;
            Map<String, String> fields = new HashMap<>();
            for (String field : row.getKeys(false)) fields.put(field, row.getString(field));
            rows.put(key, fields);
        }
        return rows;
    }

    @Override
    public synchronized void write(String ns, String key, Map<String, String> fields) {
        // Clearing the row first drops the fields that the new map lacks. For example,
        // write("mutes", "Steve", {"until" -> "5"}) leaves only mutes.Steve.until.
        data.set(ns + "." + key, null);
        fields.forEach((field, value) -> data.set(ns + "." + key + "." + field, value));
    }

    @Override
    public synchronized void delete(String ns, String key) {
        data.set(ns + "." + key, null);
    }

    @Override
    public synchronized void flush() {
        try {
            data.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
