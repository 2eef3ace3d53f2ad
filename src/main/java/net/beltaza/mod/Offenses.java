package net.beltaza.mod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Offense ladders from the config ({@code offenses.reasons}): the N-th offense
 * of a kind gives a configured punishment. Below the first level the first
 * step applies; past the ladder, the last reached level applies.
 * <p>
 * Steps have a short form like {@code 3: tempmute 7d} and a long form like
 * {@code 5: {type: ban, duration: perm, wipe: true}}.
 */
final class Offenses {

	private Offenses() {
	}

	/** One step of a ladder: which punishment at which offense number. */
	record Step(int number, String word, Punishment.Type type, long millis, boolean wipe, String problem) {
	}

	/** One ladder: a reason id, its reason text and its steps by offense number. */
	record Ladder(String id, String reasonTemplate, TreeMap<Integer, Step> steps) {

		/** The step valid at this offense number (last reached level). */
		Step stepFor(int atOffense) {
			Map.Entry<Integer, Step> hit = steps.floorEntry(atOffense);
			// With steps at 2 and 5, offenses 1 and 3 get step 2, and offense 7 gets step 5. An
			// empty ladder gives null.
			return hit != null ? hit.getValue() : (steps.isEmpty() ? null : steps.firstEntry().getValue());
		}

		String reason(int offense) {
			return reasonTemplate
				.replace("%count%", String.valueOf(offense))
				.replace("%offense%", id);
		}
	}

	/** All defined reason ids. */
	static List<String> ids(YamlConfiguration cfg) {
		ConfigurationSection reasons = cfg.getConfigurationSection("offenses.reasons");
		return reasons == null ? List.of() : new ArrayList<>(reasons.getKeys(false));
	}

	/** The ladder for a reason id, or null if not defined. */
	static Ladder find(YamlConfiguration cfg, String id) {
		ConfigurationSection reasons = cfg.getConfigurationSection("offenses.reasons");
		if (reasons == null || id == null) {
			return null;
		}
		for (String key : reasons.getKeys(false)) {
			// Lookup ignores case, and the configured spelling becomes the ladder id. The first
			// match wins.
			if (key.equalsIgnoreCase(id)) {
				return read(key, reasons.getConfigurationSection(key));
			}
		}
		return null;
	}

	/** Lower window bound per the config ({@code offenses.window}), or 0 for
	 *  no bound. */
	static long since(YamlConfiguration cfg) {
		long window = Durations.parse(cfg.getString("offenses.window", "forever"));
		// A window that parses to zero or less gives 0, meaning no lower bound.
		return window > 0 ? System.currentTimeMillis() - window : 0;
	}

	/** Duration text of a step; empty for types without a duration. */
	static String time(Step step, YamlConfiguration cfg) {
		if (step.type() != Punishment.Type.BAN && step.type() != Punishment.Type.MUTE) {
			return "";
		}
		// Negative millis marks a permanent mute or ban.
		return step.millis() < 0
			? cfg.getString("permanent-word", "permanent")
			: Durations.format(step.millis());
	}

	private static Ladder read(String id, ConfigurationSection block) {
		TreeMap<Integer, Step> steps = new TreeMap<>();
		if (block == null) {
			// A reason without a block gets an empty ladder with the id as its reason text.
			return new Ladder(id, id, steps);
		}
		for (String key : block.getKeys(false)) {
			int number;
			try {
				number = Integer.parseInt(key.trim());
			} catch (NumberFormatException notALevel) {
				continue; // "reason: ..." and the like - not a level
			}
			// Levels such as 0 or -1 are dropped, since offense counting starts at 1.
			if (number < 1) {
				continue;
			}
			Step step = block.isConfigurationSection(key)
				? step(number, block.getConfigurationSection(key))
				: step(number, block.getString(key, ""));
			steps.put(number, step);
		}
		return new Ladder(id, block.getString("reason", id), steps);
	}

	/** Long form: {@code 3: {type: tempmute, duration: 7d, wipe: true}}. */
	private static Step step(int number, ConfigurationSection cfg) {
		return step(number, cfg.getString("type", ""), cfg.getString("duration", null),
			cfg.getBoolean("wipe", false));
	}

	/** Short form: {@code 3: tempmute 7d}. */
	private static Step step(int number, String value) {
		String text = value == null ? "" : value.trim();
		// Splitting an empty text yields one empty part, so parts[0] always exists. Words after
		// the duration are ignored.
		String[] parts = text.split("\\s+");
		return step(number, parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : null, false);
	}

	/** A configured step for a concrete offense number. */
	private static Step step(int number, String type, String durationText, boolean wipe) {
		String word = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
		return switch (word) {
			case "warn" -> new Step(number, word, Punishment.Type.WARN, 0, wipe, null);
			case "kick" -> new Step(number, word, Punishment.Type.KICK, 0, wipe, null);
			case "mute", "ban" -> timed(number, word, word.equals("ban") ? Punishment.Type.BAN : Punishment.Type.MUTE, durationText, false, wipe);
			case "tempmute", "tempban" -> timed(number, word, word.equals("tempban") ? Punishment.Type.BAN : Punishment.Type.MUTE, durationText, true, wipe);
			// An unknown type still gives a WARN step, carrying the problem text so it can be
			// reported.
			default -> new Step(number, word, Punishment.Type.WARN, 0, wipe,
				"unknown type '" + word + "' (warn, kick, mute, tempmute, ban, tempban)");
		};
	}

	private static Step timed(int number, String word, Punishment.Type type, String durationText, boolean needDuration, boolean wipe) {
		if (durationText == null || durationText.isBlank()) {
			// tempmute and tempban need a duration. Plain mute and ban without one become
			// permanent (-1).
			return needDuration
				? new Step(number, word, type, 0, wipe, word + " needs a duration, e.g. duration: 7d")
				: new Step(number, word, type, Durations.PERMANENT, wipe, null);
		}
		long millis = Durations.parse(durationText);
		// A parse result of 0 is taken as unreadable text.
		return millis == 0
			? new Step(number, word, type, 0, wipe, "unreadable duration '" + durationText + "' (try 30m, 7d, 2w, perm)")
			: new Step(number, word, type, millis, wipe, null);
	}
}
