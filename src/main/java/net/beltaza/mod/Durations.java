package net.beltaza.mod;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Turns '30m', '6h', '7d' into milliseconds, and back again for display. */
final class Durations {

    /** A duration of -1 is a permanent punishment. */
    static final long PERMANENT = -1L;

    private Durations() {}

    /** The length of a single unit in milliseconds, or 0 for an unknown one. */
    private static long unitMillis(char unit) {
        // Unknown letters map to 0, which parse treats as an unreadable input. Letters are matched
        // only after parse lower-cases the text.
        return switch (unit) {
            case 's' -> TimeUnit.SECONDS.toMillis(1);
            case 'm' -> TimeUnit.MINUTES.toMillis(1);
            case 'h' -> TimeUnit.HOURS.toMillis(1);
            case 'd' -> TimeUnit.DAYS.toMillis(1);
            case 'w' -> TimeUnit.DAYS.toMillis(7);
            case 'y' -> TimeUnit.DAYS.toMillis(365);
            default -> 0L;
        };
    }

    /**
     * Parses a duration in the form '30m', '6h', '7d', '1d12h'.
     *
     * Returns {@link #PERMANENT} for permanent, 0 if it cannot be read, and
     * never wraps around silently on overflow.
     */
    static long parse(String input) {
        if (input == null || input.isBlank()) return 0L;

        String text = input.trim().toLowerCase(Locale.ROOT);
        if (text.equals("perm") || text.equals("permanent") || text.equals("forever")) {
            return PERMANENT;
        }

        long total = 0L;
        long digits = 0L;
        boolean hasDigits = false, hasUnit = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Whitespace inside the text is rejected, so '1d 12h' reads as 0 but '1d12h' is
            // accepted.
            if (c >= '0' && c <= '9') {
                // Do not let pathological numbers like '99999999999999999h' wrap.
                if (digits > (Long.MAX_VALUE - (c - '0')) / 10) return 0L;

                digits = digits * 10 + (c - '0');
                hasDigits = true;
                continue;
            }

            long unitLength = unitMillis(c);
            // A unit letter with no number before it, such as 'h' or 'dh', makes the whole input
            // unreadable.
            if (unitLength == 0L || !hasDigits) return 0L;

            // Multiplying and adding are both checked, so a sum past Long.MAX_VALUE returns 0
            // instead of a negative number.
            if (digits > Long.MAX_VALUE / unitLength) return 0L;
            long part = digits * unitLength;
            if (total > Long.MAX_VALUE - part) return 0L;

            total += part;
            // Resetting per unit makes the parts add up. For example, '1d12h' is 86,400,000 +
            // 43,200,000 = 129,600,000 ms.
            digits = 0L;
            hasDigits = false;
            hasUnit = true;
        }

        // Trailing digits ('1d5') and bare numbers ('30') are rejected. '0m' passes here but
        // returns 0, which callers also read as unreadable.
        if (hasDigits || !hasUnit) return 0L;
        return total;
    }

    /** Formats milliseconds as a readable duration, for example '6d 4h'. */
    static String format(long millis) {
        // PERMANENT and other negative values also format as "0s".
        if (millis <= 0) return "0s";

        // Rounds up to whole seconds, so 1 ms gives "1s" and 1001 ms gives "2s". Dividing first
        // keeps the largest durations from wrapping round.
        long seconds = millis / 1000 + (millis % 1000 > 0 ? 1 : 0);
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        // Only the two largest units are shown. For example, 90,061 s gives "1d 1h" and the minute
        // and second are dropped.
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + secs + "s";
        return secs + "s";
    }
}
