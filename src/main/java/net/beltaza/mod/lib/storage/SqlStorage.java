package net.beltaza.mod.lib.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Storage in one SQL table of columns {@code ns, k, feld, wert} with the primary key
 * {@code (ns, k, feld)} - the same table that the network sync reads and inserts into.
 * Works on SQLite and on MySQL/MariaDB.
 */
public final class SqlStorage implements Storage {

    private final String url;
    private final String user;
    private final String password;
    private final String table;
    private Connection conn;

    SqlStorage(String url, String user, String password, String table) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.table = table;
        try {
            // VARCHAR lengths keep the key within MySQL's index limit.
            try (Statement st = connection().createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS " + table + " (ns VARCHAR(64) NOT NULL,"
                    + " k VARCHAR(191) NOT NULL, feld VARCHAR(64) NOT NULL, wert TEXT,"
                    + " PRIMARY KEY (ns, k, feld))");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the database table " + table + ": " + e.getMessage(), e);
        }
    }

    private Connection connection() throws SQLException {
        // The database may have dropped the connection without the Connection object noticing.
        if (conn == null || conn.isClosed() || !conn.isValid(2)) {
            conn = user == null || user.isEmpty()
                ? DriverManager.getConnection(url)
                : DriverManager.getConnection(url, user, password);
            if (url.startsWith("jdbc:sqlite")) {
                // Another server may hold the file's lock for a moment.
                try (Statement st = conn.createStatement()) {
                    st.execute("PRAGMA busy_timeout = 5000");
                }
            } else {
                // Without gap locks two servers writing new rows at once do not deadlock in write().
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }
        }
        return conn;
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String ns) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT k, feld, wert FROM " + table + " WHERE ns=?")) {
            ps.setString(1, ns);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.computeIfAbsent(rs.getString(1), k -> new HashMap<>()).put(rs.getString(2), rs.getString(3));
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read " + ns + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void write(String ns, String key, Map<String, String> fields) {
        try {
            Connection c = connection();
            c.setAutoCommit(false);
            try {
                remove(c, ns, key);
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + table + " (ns,k,feld,wert) VALUES (?,?,?,?)")) {
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        ps.setString(1, ns);
                        ps.setString(2, key);
                        ps.setString(3, field.getKey());
                        ps.setString(4, field.getValue());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write " + ns + "/" + key + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void delete(String ns, String key) {
        try {
            remove(connection(), ns, key);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot delete " + ns + "/" + key + ": " + e.getMessage(), e);
        }
    }

    private void remove(Connection c, String ns, String key) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE ns=? AND k=?")) {
            ps.setString(1, ns);
            ps.setString(2, key);
            ps.executeUpdate();
        }
    }

    /** Each write commits on its own, so nothing waits here. */
    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() {
        try {
            if (conn != null) conn.close();
        } catch (SQLException ignored) {
            // Closing on shutdown; nothing is left to save.
        }
        conn = null;
    }
}
