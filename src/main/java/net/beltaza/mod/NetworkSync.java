package net.beltaza.mod;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.beltaza.mod.lib.storage.SqlStorage;
import net.beltaza.mod.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Lets several servers share punishments over one database table.
 * <p>
 * Two things need agreement, and both are handled with plain "insert one entry,
 * read the others" operations, so the mechanism is the same on SQLite and on
 * MySQL:
 * <ul>
 *   <li><b>Unique ids</b>: each id is booked with an INSERT into the shared
 *       table - whoever is first inserts it, the rest get an error and move on
 *       to the next number. Up to 3 ids are reserved ahead, so one server does
 *       not need the database per punishment.</li>
 *   <li><b>Changes</b>: a server that changed a punishment enters its id under
 *       the current time in milliseconds ("punishment-changes" namespace). The
 *       others read this list from their watermark minus the tolerated clock
 *       skew; keys already seen are remembered so that the overlap is not
 *       processed twice ({@link #confirm(List, long)}).</li>
 * </ul>
 */
final class NetworkSync {

	/** Unique ids (namespace of the shared table). */
	static final String NS_IDS = "punishment-ids";
	/** Changed punishments, keyed by change time. */
	static final String NS_CHANGES = "punishment-changes";

	/** Tolerated clock skew between the servers. */
	static final long SKEW_MILLIS = 5L * 60L * 1000L;
	/** How long change markers stay in the table. */
	private static final long KEEP_CHANGES_MILLIS = 7L * 86_400_000L;
	/** How many ids one server has on standby. */
	private static final int POOL = 3;
	/** System property that allows network mode on SQLite for testing. */
	static final String TEST_PROPERTY = "skmod.network-test";

	private final Logger log;
	private final String url;
	private final String user;
	private final String password;
	private final String table;
	private final boolean mysql;

	private Connection conn;
	private final ConcurrentLinkedQueue<Long> pool = new ConcurrentLinkedQueue<>();
	private final AtomicLong highest = new AtomicLong();
	private long watermark;

	private NetworkSync(Logger log, String url, String user, String password, String table) {
		this.log = log;
		this.url = url;
		this.user = user;
		this.password = password;
		this.table = table;
		this.mysql = url.startsWith("jdbc:mysql");
	}

	/** The shared database, or null for a single-server setup. */
	static NetworkSync create(Logger log, File folder, ConfigurationSection storage, Storage punishments) {
		// Null means single-server mode, so callers must cope with a null NetworkSync.
		if (storage == null || !(punishments instanceof SqlStorage)) {
			return null; // network needs a shared SQL store anyway
		}
		String type = storage.getString("type", "yaml").trim().toLowerCase(Locale.ROOT);
		String table = storage.getString("mysql.table", "sk_data");
		// The table name is pasted into the SQL text, not bound as a parameter. Only 1 to 64
		// letters, digits or underscores pass.
		if (!table.matches("[A-Za-z0-9_]{1,64}")) {
			log.warning("storage.mysql.table '" + table + "' is not a plain table name - punishments stay on this server only.");
			return null;
		}
		if (type.equals("mysql")) {
			String jdbc = "jdbc:mysql://" + storage.getString("mysql.host", "localhost")
				+ ":" + storage.getInt("mysql.port", 3306)
				+ "/" + storage.getString("mysql.database", "minecraft")
				+ "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8";
			return new NetworkSync(log, jdbc,
				storage.getString("mysql.user", "root"),
				storage.getString("mysql.password", ""), table);
		}
		// SQLite: only for network testing on one machine (two instances on one file).
		if (type.equals("sqlite") && System.getProperty(TEST_PROPERTY) != null) {
			File file = new File(new File(folder, "data"), "data.db");
			log.warning("Network mode on SQLite (" + TEST_PROPERTY + ") - for testing only.");
			return new NetworkSync(log, "jdbc:sqlite:" + file.getAbsolutePath(), null, null, table);
		}
		return null;
	}

	// ----- connection ------------------------------------------------------

	private Connection connection() throws SQLException {
		// Check the open connection on every use - the database may have dropped
		// it without the local Connection object noticing.
		if (conn == null || conn.isClosed() || !conn.isValid(2)) {
			// A null or empty user connects without credentials. The SQLite path passes null for
			// both.
			conn = (user == null || user.isEmpty())
				? DriverManager.getConnection(url)
				: DriverManager.getConnection(url, user, password);
			if (!mysql) {
				// Two servers may access the file: wait for the lock for a
				// while instead of failing at once.
				try (Statement st = conn.createStatement()) {
					st.execute("PRAGMA busy_timeout = 5000");
				}
			}
		}
		return conn;
	}

	synchronized void close() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException ignored) {
		}
		// Cleared even when close threw, so the next connection() always opens a fresh one.
		conn = null;
	}

	// ----- unique punishment ids -------------------------------------------

	/** Records an id as used, so that new ids start above it. */
	void noteId(long id) {
		// Taking the max keeps highest monotone under concurrent callers. A lower id never moves
		// it back.
		highest.accumulateAndGet(id, Math::max);
	}

	/** A free id - taken from the pool, or claimed in the database if it is empty. */
	long takeId() {
		// Pooled ids are already inserted in the table, so handing one out costs no database round
		// trip. Only an empty pool costs a claim.
		Long next = pool.poll();
		if (next != null) {
			return next;
		}
		try {
			return claim();
		} catch (SQLException e) {
			// Callers see a failed claim as an unchecked IllegalStateException, not an
			// SQLException.
			throw new IllegalStateException("No punishment id could be claimed in the database: " + e.getMessage(), e);
		}
	}

	/** Tops up the pool of reserved ids. */
	void refill() {
		try {
			// Stops at the first failure. Ids already claimed in this call stay in the pool.
			while (pool.size() < POOL) {
				pool.add(claim());
			}
		} catch (SQLException | RuntimeException e) {
			log.warning("Could not reserve punishment ids in the database: " + e.getMessage());
		}
	}

	/** Takes the next free id atomically (INSERT on the primary key). */
	private synchronized long claim() throws SQLException {
		Connection c = connection();
		// Starts one above the highest id known here. With highest 41 it tries 42, then 43 if
		// another server already holds 42.
		long id = highest.get() + 1;
		String sql = "INSERT INTO " + table + " (ns,k,feld,wert) VALUES (?,?,?,?)";
		// attempt and id advance together, so one call tries at most 1000 consecutive numbers.
		for (int attempt = 0; attempt < 1000; attempt++, id++) {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				ps.setString(1, NS_IDS);
				ps.setString(2, String.valueOf(id));
				ps.setString(3, "at");
				ps.setString(4, String.valueOf(System.currentTimeMillis()));
				ps.executeUpdate();
				noteId(id);
				return id;
			} catch (SQLException taken) {
				// Distinguish duplicate from real error - on an actual problem
				// stepping up the number would not help.
				if (!exists(c, NS_IDS, String.valueOf(id))) {
					throw taken;
				}
				// A taken id is noted too, so later claims start above it instead of hitting it
				// again.
				noteId(id);
			}
		}
		throw new SQLException("1000 punishment ids in a row were taken - is the table shared with something else?");
	}

	private boolean exists(Connection c, String ns, String k) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + table + " WHERE ns=? AND k=?")) {
			ps.setString(1, ns);
			ps.setString(2, k);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	// ----- changes ---------------------------------------------------------

	/** Zero-padded, so that comparison order (TEXT) matches time order. */
	static String changeKey(long when, long id) {
		// The time is padded to 13 digits, so changeKey(5000, 42) gives "0000000005000-42". A time
		// longer than 13 digits would break the text order.
		return String.format(Locale.ROOT, "%013d-%d", when, id);
	}

	/** Entered after a local punishment change, so that the other servers pick it up. */
	synchronized void markChanged(long id) {
		try {
			Connection c = connection();
			// The id in the key keeps changes of different punishments in the same millisecond
			// apart.
			String key = changeKey(System.currentTimeMillis(), id);
			try (PreparedStatement ps = c.prepareStatement(
				"INSERT INTO " + table + " (ns,k,feld,wert) VALUES (?,?,?,?)")) {
				ps.setString(1, NS_CHANGES);
				ps.setString(2, key);
				ps.setString(3, "id");
				ps.setString(4, String.valueOf(id));
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			// The punishment is stored and active on this server - only the
			// other servers do not hear of it through the change list.
			log.warning("Could not tell the other servers about punishment #" + id + ": " + e.getMessage());
		}
	}

	/** A changed punishment as read from the list. */
	record Change(String key, long id, long when) {
	}

	/** From which time on changes are read (minus the skew). */
	void startWatermark(long now) {
		// Until this is called the watermark is 0, and changes() reads the whole list.
		this.watermark = now;
	}

	/**
	 * Changes that have not been processed yet: those after the watermark minus
	 * skew. "Seen" entries are remembered so that the overlap region read twice
	 * is processed once.
	 */
	List<Change> changes(long now) throws SQLException {
		// Reading from the watermark minus SKEW_MILLIS also catches changes stamped by servers
		// whose clocks lag. A watermark of 600000 reads keys after "0000000300000-0".
		String from = changeKey(Math.max(0, watermark - SKEW_MILLIS), 0);
		List<Change> result = new ArrayList<>();
		synchronized (this) {
			Connection c = connection();
			try (PreparedStatement ps = c.prepareStatement(
				"SELECT k, wert FROM " + table + " WHERE ns=? AND k>? ORDER BY k")) {
				ps.setString(1, NS_CHANGES);
				ps.setString(2, from);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String key = rs.getString(1);
						// Skips keys already confirmed in an earlier, overlapping read.
						if (processed.contains(key)) {
							continue;
						}
						long when, id;
						try {
							// The time is the text before the first '-'. A key without '-' makes
							// substring throw and is skipped like other malformed entries.
							when = Long.parseLong(key.substring(0, key.indexOf('-')));
							id = Long.parseLong(rs.getString(2));
						} catch (RuntimeException malformed) {
							continue; // malformed entry - skip it
						}
						result.add(new Change(key, id, when));
					}
				}
			}
			// Purge the list at most once an hour so that it does not grow forever.
			if (now - lastPurge > 3_600_000L) {
				lastPurge = now;
				purge(c, now);
			}
		}
		// Nothing is marked processed here. An unconfirmed batch is returned again on the next
		// call.
		return result;
	}

	private final TreeSet<String> processed = new TreeSet<>();
	private long lastPurge;

	/**
	 * Called once the changes have been processed: remembers them, moves the
	 * watermark forward and forgets keys that lie before the read window.
	 */
	void confirm(List<Change> done, long newWatermark) {
		for (Change ch : done) {
			processed.add(ch.key());
		}
		// The watermark never moves backwards.
		watermark = Math.max(watermark, newWatermark);
		String windowStart = changeKey(Math.max(0, watermark - SKEW_MILLIS), 0);
		var it = processed.iterator();
		// The TreeSet iterates in key order, so removal stops at the first key inside the window.
		// The query uses k>from, so keys at or before windowStart are never read again.
		while (it.hasNext() && it.next().compareTo(windowStart) <= 0) {
			it.remove(); // older than the read window, never read again
		}
	}

	// ----- other namespaces ------------------------------------------------

	/** All fields of the given keys in one namespace: key -> {field -> value}. */
	synchronized Map<Long, Map<String, String>> rows(String ns, Collection<Long> keys) throws SQLException {
		// Keeps the caller's key order. A key without rows maps to an empty map instead of being
		// left out.
		Map<Long, Map<String, String>> result = new LinkedHashMap<>();
		Connection c = connection();
		try (PreparedStatement ps = c.prepareStatement("SELECT feld, wert FROM " + table + " WHERE ns=? AND k=?")) {
			for (long key : keys) {
				Map<String, String> fields = new HashMap<>();
				ps.setString(1, ns);
				ps.setString(2, String.valueOf(key));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						fields.put(rs.getString(1), rs.getString(2));
					}
				}
				result.put(key, fields);
			}
		}
		return result;
	}

	private void purge(Connection c, long now) {
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE ns=? AND k<?")) {
			ps.setString(1, NS_CHANGES);
			// Markers older than 7 days are deleted. A server whose watermark lags by more than
			// that never sees them.
			ps.setString(2, changeKey(Math.max(0, now - KEEP_CHANGES_MILLIS), 0));
			ps.executeUpdate();
		} catch (SQLException e) {
			log.warning("Could not clean up old network change markers: " + e.getMessage());
		}
	}
}
