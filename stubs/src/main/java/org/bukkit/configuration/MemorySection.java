/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: keys in file order, nested maps as sections. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = new MemorySection();
                map.put(head, child);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> nested) {
            MemorySection section = new MemorySection();
            // YAML may read a key as a number (offense level 3:); keys are always text here.
            nested.forEach((key, inner) -> section.set(String.valueOf(key), inner));
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof MemorySection ? def : String.valueOf(value);
    }

    @Override
    public int getInt(String path, int def) {
        return (int) getLong(path, def);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path);
        if (value instanceof Number number) return number.longValue();
        try {
            // Numeric text such as "12" is parsed here, unlike Bukkit, whose number getters give
            // the default for any value that is not a Number.
            return value instanceof String text ? Long.parseLong(text.trim()) : def;
        } catch (NumberFormatException notANumber) {
            return def;
        }
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every non-null entry becomes text here, unlike Bukkit, which keeps only strings and
            // primitive wrappers and drops other entries such as nested maps.
            for (Object entry : list) if (entry != null) out.add(String.valueOf(entry));
        }
        return out;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                for (String inner : section.getKeys(true)) keys.add(key + "." + inner);
            }
        });
        return keys;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof MemorySection;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    /** Plain maps and lists, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return out;
    }
}
