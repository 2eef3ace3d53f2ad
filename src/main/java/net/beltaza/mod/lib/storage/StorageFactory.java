/*
 * Builds the Storage that the storage settings section names: a YAML or SQLite file in the
 * plugin's data folder, or a MySQL table on the host, port and database given in the settings.
 */
package net.beltaza.mod.lib.storage;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Opens the storage that {@code storage.type} names: yaml (default), sqlite or mysql. */
public final class StorageFactory {

    private StorageFactory() {}

    public static Storage baue(Plugin plugin, ConfigurationSection storage) {
        File folder = new File(plugin.getDataFolder(), "data");
        folder.mkdirs();
        // Spaces and case are ignored, so ' SQLite ' picks sqlite. A null section always yields
        // yaml, so the mysql branch never reads a null section.
        String type = storage == null ? "yaml" : storage.getString("type", "yaml").trim().toLowerCase(Locale.ROOT);
        String table = storage == null ? "sk_data" : storage.getString("mysql.table", "sk_data");
        return switch (type) {
            case "yaml" -> new YamlStorage(new File(folder, "data.yml"));
            // Null credentials make SqlStorage connect without a user and password.
            case "sqlite" -> new SqlStorage("jdbc:sqlite:" + new File(folder, "data.db").getAbsolutePath(),
                null, null, table);
            // The same address that the network sync builds, so both reach one table.
            case "mysql" -> new SqlStorage("jdbc:mysql://" + storage.getString("mysql.host", "localhost")
                + ":" + storage.getInt("mysql.port", 3306)
                + "/" + storage.getString("mysql.database", "minecraft")
                + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8",
                storage.getString("mysql.user", "root"), storage.getString("mysql.password", ""), table);
            // Any other type throws an exception that names the value, rather than falling back to
            // YAML.
            default -> throw new IllegalArgumentException("storage.type '" + type + "' is not yaml, sqlite or mysql");
        };
    }
}
