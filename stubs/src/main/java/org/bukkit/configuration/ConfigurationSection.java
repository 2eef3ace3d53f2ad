/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A section of a settings file; paths are dot-separated keys. */
public interface ConfigurationSection {

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    /** Each entry as text; empty when the path holds no list. */
    List<String> getStringList(String path);

    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    boolean isSet(String path);

    Object get(String path);

    /** A null value removes the path. */
    void set(String path, Object value);
}
