package net.beltaza.mod;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * <b>Posts moderation entries to a Discord webhook as embeds.</b>
 *
 * <ul>
 *   <li><b>Asynchronous</b> - entries wait in a small queue, a single daemon worker posts them one after
 *       another with a gap; the caller sees one non-blocking {@code offer}.</li>
 *   <li><b>A fixed door only</b> - an HTTPS Discord webhook URL on {@code discord.com} or
 *       {@code discordapp.com}, or a loopback address; no redirect is followed.</li>
 *   <li><b>A broken {@code webhook-url}</b> warns and turns the feature off; the plugin still starts.</li>
 *   <li><b>Defensive</b> - a fixed {@code User-Agent}, no mentions, one failure warning per
 *       configuration.</li>
 * </ul>
 */
final class DiscordLog {

    /**
     * Entries that may wait at most.
     */
    private static final int QUEUE_SIZE = 50;
    /** The floor between two posts, independent of what Discord demands. */
    private static final long MIN_GAP_MILLIS = 2_000;
    /** Upper wait on a {@code 429}. */
    private static final long MAX_BACKOFF_MILLIS = 60_000;
    private final Logger log;
    private final String userAgent;

    private volatile ConfigurationSection texts;
    /**
     * Whether lifts are posted too.
     */
    private volatile boolean logLifts = true;
    /**
     * Whether address rows carry the address itself instead of the hint.
     */
    private volatile boolean showIp = false;
    /**
     * The parsed webhook address - {@code null} while the feature is off or the address broke.
     */
    private volatile URI url;

    private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private Thread worker;
    private HttpClient http;
    private final AtomicLong lastOverflowWarning = new AtomicLong();
    private final AtomicBoolean reported = new AtomicBoolean();

    /**
     * Posts that Discord answered with a 2xx.
     */
    final AtomicLong delivered = new AtomicLong();
    /**
     * Posts that are lost - queue overflow, failed retries, Discord said no.
     */
    final AtomicLong dropped = new AtomicLong();

    DiscordLog(Logger log, String version) {
        this.log = log;
        // An identifiable User-Agent for Discord.
        this.userAgent = "SKMod/" + version + " (Minecraft plugin by Acme Works)";
    }

    // --- lifecycle ---

    /**
     * Applies the Discord settings.
     */
    void configure(ConfigurationSection discord) {
        // A new configuration must get heard from again.
        reported.set(false);
        this.texts = discord;
        // Without a section, lifts count as logged and addresses stay hidden.
        this.logLifts = discord == null || discord.getBoolean("log-lifts", true);
        this.showIp = discord != null && discord.getBoolean("show-ip", false);
        // A disabled feature is not parsed, so it produces no address warning.
        URI parsed = discord == null || !discord.getBoolean("enabled", false)
                ? null : parse(discord.getString("webhook-url", ""));
        this.url = parsed;
        if (parsed == null) {
            // Otherwise entries from before the switch-off would still be posted in the background.
            queue.clear();
            return;
        }
        // The worker is started only with a valid address and stays alive across later
        // reconfigurations.
        startWorker();
        log.info("Discord log active" + (logLifts ? "" : " (without lifts)") + ".");
    }

    /**
     * Whether entries are posted at all.
     */
    boolean active() {
        return url != null;
    }

    /**
     * Whether lifts are posted.
     */
    boolean logLifts() {
        return logLifts;
    }

    /**
     * Whether address rows carry the address itself.
     */
    boolean showIp() {
        return showIp;
    }

    /**
     * The replacement text for an address that may not leave the server.
     */
    String hiddenIp() {
        ConfigurationSection discord = this.texts;
        return discord == null ? "hidden address"
                : discord.getString("hidden-ip", "hidden address");
    }

    /**
     * Checks the address: an HTTPS Discord webhook, or loopback - everything else is refused with a warning.
     */
    private URI parse(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.isEmpty()) {
            log.warning("discord.enabled is true but discord.webhook-url is empty - nothing is posted to Discord.");
            return null;
        }
        try {
            URI parsed = new URI(trimmed);
            String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
            String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
            // Subdomains of both hosts are accepted, but the path must contain /api/webhooks/.
            boolean discord = scheme.equals("https")
                    && (host.equals("discord.com") || host.endsWith(".discord.com")
                    || host.equals("discordapp.com") || host.endsWith(".discordapp.com"))
                    && parsed.getPath() != null && parsed.getPath().contains("/api/webhooks/");
            // A local webhook is allowed too - plain HTTP is accepted on loopback only.
            boolean local = (scheme.equals("http") || scheme.equals("https"))
                    && (host.equals("localhost") || host.equals("127.0.0.1")
                    || host.equals("[::1]") || host.equals("::1"));
            if (!discord && !local) {
                log.warning("discord.webhook-url is not a Discord webhook address"
                        + " (https://discord.com/api/webhooks/...) - nothing is posted to Discord.");
                return null;
            }
            return parsed;
        } catch (Exception e) {
            log.warning("discord.webhook-url cannot be read as an address - nothing is posted to Discord.");
            return null;
        }
    }

    // --- the posts ---

    /**
     * Queues one entry - never blocks, drops on overflow with a warning at most once per minute.
     */
    void post(Entry entry) {
        // With the feature off, entries vanish without being counted as dropped.
        if (url == null || entry == null) return;
        String payload = payload(entry);
        // offer never blocks. With 50 waiting entries, the next one is dropped.
        if (queue.offer(payload)) return;
        // A bounded queue drops rather than grows.
        dropped.incrementAndGet();
        long now = System.currentTimeMillis();
        long last = lastOverflowWarning.get();
        // compareAndSet lets only one of several racing callers warn. The start value 0 makes the
        // first overflow warn at once.
        if (now - last > 60_000 && lastOverflowWarning.compareAndSet(last, now)) {
            log.warning("Discord log: the queue is full, a post was dropped - Discord is slow or down.");
        }
    }

    /**
     * Cleans up on shutdown - the worker is a daemon, the server must not wait for it.
     */
    synchronized void shutdown() {
        // The address is cleared first, so the worker's next send sees null and discards its
        // payload.
        url = null;
        queue.clear();
        if (worker != null) {
            // The interrupt ends the poll or sleep, and loop() returns.
            worker.interrupt();
            worker = null;
        }
    }

    /**
     * Starts the worker once - while it runs, no second one is started.
     */
    private synchronized void startWorker() {
        // A worker that has died is replaced; a live one is kept.
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(this::loop, "SKMod-Discord");
        worker.setDaemon(true);
        worker.start();
    }

    private void loop() {
        long lastPost = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The one-second timeout lets the loop recheck the interrupt flag while idle.
                String payload = queue.poll(1, TimeUnit.SECONDS);
                if (payload == null) continue;
                // For example, last post at 10_000 and now 11_200 means sleeping 800 ms. lastPost
                // 0 lets the first post go out at once.
                long wait = lastPost + MIN_GAP_MILLIS - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                send(payload);
                // Set after send returns, so retries and failures also hold the gap.
                lastPost = System.currentTimeMillis();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException | LinkageError e) {
                // A bad post must not end the loop.
                dropped.incrementAndGet();
                report("Discord log: " + e.getClass().getSimpleName() + " - post dropped.");
            }
        }
    }

    /**
     * Delivers one payload in up to three tries, with backoff.
     */
    private void send(String payload) throws InterruptedException {
        // Read once, so a reconfigure during the retries does not switch the target.
        URI target = url;
        if (target == null) return;
        HttpRequest request = HttpRequest.newBuilder(target)
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();
        for (int attempt = 1; attempt <= 3; attempt++) {
            HttpResponse<String> response;
            try {
                response = client().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // No connection - try again after a growing pause, drop after the third try.
                if (attempt == 3) {
                    dropped.incrementAndGet();
                    report("Discord log: no connection (" + e.getClass().getSimpleName()
                            + ") - post dropped after 3 tries.");
                    return;
                }
                // The pause grows: 2 s after the first failure, 4 s after the second.
                Thread.sleep(MIN_GAP_MILLIS * attempt);
                continue;
            }
            int code = response.statusCode();
            if (code >= 200 && code < 300) {
                delivered.incrementAndGet();
                return;
            }
            // A 429 on the third try is not waited out; it falls through and the post is dropped.
            if (code == 429 && attempt < 3) {
                // Discord names the waiting time.
                Thread.sleep(retryAfter(response));
                continue;
            }
            // Everything else is not retried: wrong address, revoked webhook, missing permission.
            dropped.incrementAndGet();
            // Whitespace is collapsed and the body cut to 160 characters, so the warning stays on
            // one line.
            String body = response.body() == null ? "" : response.body().replaceAll("\\s+", " ");
            if (body.length() > 160) body = body.substring(0, 160) + "...";
            report("Discord log: the webhook answered " + code + " - post dropped. "
                    + (code == 401 || code == 404
                    ? "The webhook was deleted or the address is wrong. "
                    : "") + body);
            return;
        }
    }

    // Created lazily and used only by the worker thread.
    private HttpClient client() {
        // Not synchronized; safe only because just the worker calls it.
        if (http == null) {
            http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
        }
        return http;
    }

    /**
     * One warning per configuration - Discord is allowed to be down, not to fill the console.
     */
    private void report(String warning) {
        // Only the first failure after configure() is logged.
        if (reported.compareAndSet(false, true)) {
            log.warning(warning);
            log.warning("Further Discord log failures stay silent until settings.yml is loaded again.");
        }
    }

    /**
     * The {@code retry_after} value in a JSON body.
     */
    private static final Pattern RETRY_JSON = Pattern.compile("\"retry_after\"\\s*:\\s*([0-9.]+)");

    /**
     * How long Discord asked for - from the header if present, otherwise from the body.
     */
    private static long retryAfter(HttpResponse<String> response) {
        double seconds = 1;
        String header = response.headers().firstValue("Retry-After").orElse(null);
        try {
            if (header != null) {
                seconds = Double.parseDouble(header.trim());
            } else if (response.body() != null) {
                Matcher matcher = RETRY_JSON.matcher(response.body());
                if (matcher.find()) seconds = Double.parseDouble(matcher.group(1));
            }
        } catch (NumberFormatException ignored) {
            // Keep one second.
        }
        // Clamped to 1-60 s: "0.35" gives 350 and is raised to 1_000, "2.5" gives 2_500, "120" is
        // capped at 60_000.
        return Math.max(1_000, Math.min(MAX_BACKOFF_MILLIS, Math.round(seconds * 1_000)));
    }

    // --- the rich embed ---

    /**
     * One entry: the kind for title and color, target, staff, reason, duration and id.
     */
    record Entry(String kind, String target, String staff,
                 String reason, String duration, String id) {
    }

    /**
     * One embed color per entry kind.
     */
    private static int color(String kind) {
        // Any kind not listed gets the default color.
        return switch (kind) {
            case "ban", "ipban" -> 0xC81E1E;
            case "tempban", "iptempban" -> 0xFF4D4D;
            case "mute", "tempmute", "ipmute", "iptempmute" -> 0xFF8C00;
            case "kick", "warn" -> 0xFFD900;
            case "amnesty" -> 0x00B5FF;
            default -> 0x71F521;
        };
    }

    /**
     * The JSON payload for one entry.
     */
    String payload(Entry entry) {
        ConfigurationSection t = texts;
        // Without a configured title, the raw kind is the title.
        String title = text(t, "titles." + entry.kind(), entry.kind());
        // id must not be null. An empty id just leaves out the "#" suffix.
        if (!entry.id().isEmpty()) title += " #" + entry.id();
        StringBuilder json = new StringBuilder(512).append('{');
        String name = text(t, "username", "");
        if (!name.isBlank()) json.append("\"username\":").append(json(cut(name, 80))).append(',');
        json.append("\"embeds\":[{\"title\":").append(json(cut(title, 256)));
        json.append(",\"color\":").append(color(entry.kind()));
        json.append(",\"fields\":[");
        boolean first = true;
        // A blank value drops its field, and first keeps the commas right around the gaps.
        first = field(json, first, text(t, "fields.player", "Player"), entry.target(), true);
        first = field(json, first, text(t, "fields.staff", "Staff"), entry.staff(), true);
        first = field(json, first, text(t, "fields.duration", "Duration"), entry.duration(), true);
        field(json, first, text(t, "fields.reason", "Reason"), entry.reason(), false);
        json.append(']');
        String footer = text(t, "footer", "");
        if (!footer.isBlank()) {
            json.append(",\"footer\":{\"text\":").append(json(cut(footer, 2000))).append('}');
        }
        // Instant.toString gives ISO-8601 in UTC, the form Discord expects.
        json.append(",\"timestamp\":").append(json(Instant.now().toString()));
        // An empty parse list means no user, role or everyone mention pings, whatever the text
        // says.
        json.append("}],\"allowed_mentions\":{\"parse\":[]}}");
        return json.toString();
    }

    /**
     * Appends one embed field - blank values are skipped. Returns whether the next field is still the first.
     */
    private static boolean field(StringBuilder json, boolean first, String label, String value, boolean inline) {
        if (value == null || value.isBlank()) return first;
        if (!first) json.append(',');
        // Only the value is escaped for markdown, and it is cut after escaping, so the 1024 limit
        // counts the added backslashes. For example, "a_b" becomes "a\_b".
        json.append("{\"name\":").append(json(cut(label.isBlank() ? "-" : label, 256)))
                .append(",\"value\":").append(json(cut(escape(value), 1024)))
                .append(",\"inline\":").append(inline).append('}');
        return false;
    }

    private static String text(ConfigurationSection section, String path, String fallback) {
        if (section == null) return fallback;
        String value = section.getString(path);
        return value == null ? fallback : value;
    }

    /**
     * Discord renders free text as markdown; escaping user input keeps names and reasons literal.
     */
    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ("\\*_~`|>[]()#-:<@".indexOf(ch) >= 0) out.append('\\');
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * A minimal JSON string escaping.
     */
    static String json(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
                }
            }
        }
        return out.append('"').toString();
    }

    /**
     * Cuts text to one of Discord's length limits, ending in an ellipsis.
     */
    private static String cut(String text, int max) {
        // The result is never longer than max. With max 256, 255 characters are kept and an
        // ellipsis added. max must be at least 1.
        return text.length() <= max ? text : text.substring(0, max - 1) + "\u2026";
    }
}
