package net.beltaza.mod;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A punishment (or warning) of a player. Revoking does not delete an entry; it
 * yields a copy with {@code revokedAt} and {@code revokedBy} set.
 * <p>
 * Bans and mutes can also target an address ({@link #ipKey(String)} as the
 * record key, {@link #ip()} as the address).
 */
record Punishment(long id, UUID target, String targetName, Type type,
				  String reason, String staff, long issuedAt,
				  long expiresAt, long revokedAt, String revokedBy,
				  String ip, String offense) {

	enum Type {
		WARN, KICK, MUTE, BAN, IP_MUTE, IP_BAN;

		/** Targets an address instead of an account. */
		boolean byAddress() {
			return this == IP_MUTE || this == IP_BAN;
		}
	}

	/** Record key for an address entry, derived from the address. */
	static UUID ipKey(String address) {
		// Name-based UUID, so the same address always yields the same key.
		return UUID.nameUUIDFromBytes(("ip:" + address).getBytes(StandardCharsets.UTF_8));
	}

	boolean revoked() {
		// Only a positive revokedAt counts as revoked.
		return revokedAt > 0;
	}

	/** Does this entry take effect at time {@code now}? */
	boolean active(long now) {
		if (revoked()) {
			return false;
		}
		if (type == Type.WARN || type == Type.KICK) {
			return false; // one-off entries
		}
		// A negative expiresAt means permanent.
		return expiresAt < 0 || expiresAt > now;
	}

	/** Remaining duration in ms, or -1 for permanent. */
	long remaining(long now) {
		// An expired entry gives 0, never a negative value, so -1 always means permanent.
		return expiresAt < 0 ? Durations.PERMANENT : Math.max(0, expiresAt - now);
	}

	Punishment revoke(long at, String by) {
		return new Punishment(id, target, targetName, type, reason, staff,
			issuedAt, expiresAt, at, by, ip, offense);
	}

	/** A copy with a new id. */
	Punishment withId(long newId) {
		return new Punishment(newId, target, targetName, type, reason, staff,
			issuedAt, expiresAt, revokedAt, revokedBy, ip, offense);
	}
}
