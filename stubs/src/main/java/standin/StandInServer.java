/*
 * Stand-in server (not a real Minecraft server): loads the plugin jars in plugins/ by their plugin.yml,
 * hands them console commands and the events of players that console lines let act, and prints what
 * anyone is sent. Just enough host for SKMod to run as it would on a real server.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;

/** The stand-in server; its folder is the working directory. */
public final class StandInServer implements Server, PluginManager, ServicesManager {

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final File folder;
    private final PrintStream out;
    private final Tasks tasks = new Tasks();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** Names that have joined, by lower case, as they joined: the server's profile cache. */
    private final Map<String, String> joined = new ConcurrentHashMap<>();
    private final BanListFile.Profiles profileBans;
    private final BanListFile.Addresses ipBans;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** One event handler method of a listener. */
    private record Registered(Plugin plugin, Listener listener, Method method, EventHandler how) { }

    StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.profileBans = new BanListFile.Profiles(folder);
        this.ipBans = new BanListFile.Addresses(folder);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.line(line)) break;
        }
        server.stop();
        System.exit(0);
    }

    synchronized void print(String text) {
        out.println(text.replaceAll("§[0-9a-fk-orA-FK-OR]", ""));
        out.flush();
    }

    private void start() throws Exception {
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler old : root.getHandlers()) root.removeHandler(old);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName();
                boolean plugin = name != null && plugins.containsKey(name.toLowerCase(Locale.ROOT));
                print("[" + LocalTime.now().format(CLOCK) + " " + record.getLevel() + "]: "
                    + (plugin ? "[" + name + "] " : "") + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        log("Starting the stand-in server in " + folder);
        // The stand-in PlaceholderAPI and voice chat come first: plugins in plugins/ soft-depend on them.
        List<JavaPlugin> order = new ArrayList<>();
        order.add(builtIn(new PlaceholderAPIPlugin(), "PlaceholderAPI", "papi"));
        order.add(builtIn(new VoiceChatPlugin(), "voicechat", "voice"));
        Map<JavaPlugin, List<String>> softDepends = new LinkedHashMap<>();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    YamlConfiguration yml;
                    try (JarFile file = new JarFile(jar); var reader = new InputStreamReader(
                            file.getInputStream(file.getEntry("plugin.yml")), StandardCharsets.UTF_8)) {
                        yml = YamlConfiguration.loadConfiguration(reader);
                    }
                    ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                    JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main"))
                        .getDeclaredConstructor().newInstance();
                    load(plugin, yml);
                    // Only softdepend is read. Bukkit also orders plugins by depend and loadbefore
                    // and does not load a plugin whose depend is missing; here both keys are
                    // ignored.
                    softDepends.put(plugin, yml.getStringList("softdepend"));
                } catch (Exception | LinkageError e) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Could not load " + jar.getName(), e);
                }
            }
        }
        // A plugin waits for the soft dependencies that are present; whatever is left goes last.
        while (!softDepends.isEmpty()) {
            JavaPlugin next = softDepends.keySet().stream()
                .filter(p -> softDepends.keySet().stream().noneMatch(o -> softDepends.get(p).contains(o.getName())))
                .findFirst().orElse(softDepends.keySet().iterator().next());
            softDepends.remove(next);
            order.add(next);
        }
        // Only onEnable is run. Bukkit first calls onLoad on each plugin it loads, which this
        // server never does.
        for (JavaPlugin plugin : order) tasks.onMain(() -> enable(plugin));
        tasks.settle();
        log("Done. Console lines: any plugin command; join <name> [address], leave <name>, chat <name> <text>,"
            + " cmd <name> /<command>, sign <name> <text>, perm <name> <permission>, op <name>,"
            + " tab <console|name> <line>, papi parse <name> <text>, voice <name>, stop");
        prompt();
    }

    private JavaPlugin builtIn(JavaPlugin plugin, String name, String command) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("name", name);
        yml.set("version", "stand-in");
        yml.set("commands." + command + ".description", name);
        load(plugin, yml);
        return plugin;
    }

    /** Sets a plugin up by its plugin.yml: commands with their permission, permission defaults. */
    private void load(JavaPlugin plugin, YamlConfiguration yml) {
        String name = yml.getString("name");
        Map<String, PluginCommand> own = new HashMap<>();
        ConfigurationSection declared = yml.getConfigurationSection("commands");
        if (declared != null) {
            for (String command : declared.getKeys(false)) {
                // Only a command's name and permission are read. Bukkit also honours aliases,
                // usage and permission-message from plugin.yml; here they have no effect.
                PluginCommand pc = new PluginCommand(command, declared.getString(command + ".permission"), plugin);
                own.put(command.toLowerCase(Locale.ROOT), pc);
                commands.putIfAbsent(command.toLowerCase(Locale.ROOT), pc);
            }
        }
        ConfigurationSection permissions = yml.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String permission : permissions.getKeys(false)) {
                permissionDefaults.put(permission.toLowerCase(Locale.ROOT),
                    permissions.getString(permission + ".default", "op").toLowerCase(Locale.ROOT));
            }
        }
        Logger logger = Logger.getLogger(name);
        plugin.init(this, new PluginDescriptionFile(name, yml.getString("version", "")),
            new File(new File(folder, "plugins"), name), logger, own);
        plugins.put(name.toLowerCase(Locale.ROOT), plugin);
    }

    private Void enable(JavaPlugin plugin) {
        log("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable failed) {
            Logger.getLogger("Server").log(Level.SEVERE, "Error enabling " + plugin.getName(), failed);
            disablePlugin(plugin);
        }
        return null;
    }

    private void stop() throws Exception {
        log("Stopping the server");
        for (StandInPlayer player : new ArrayList<>(online.values())) kick(player, "Server closed");
        List<JavaPlugin> reverse = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(reverse);
        for (JavaPlugin plugin : reverse) tasks.onMain(() -> {
            disablePlugin(plugin);
            return null;
        });
        tasks.shutdown();
    }

    private void log(String message) {
        Logger.getLogger("Server").info(message);
    }

    private void prompt() {
        print(">");
    }

    // ------------------------------------------------------------------
    // Console lines
    // ------------------------------------------------------------------

    /** Runs one console line and waits until its work has settled; false for stop. */
    boolean line(String line) throws Exception {
        if (line.isBlank()) return true;
        if (line.trim().equalsIgnoreCase("stop")) return false;
        String[] words = line.trim().split("\\s+");
        String action = words[0].toLowerCase(Locale.ROOT);
        String name = words.length > 1 ? words[1] : "";
        // A trailing space stays: "tab console ban " completes the first argument.
        String rest = words.length > 2 ? line.stripLeading().split("\\s+", 3)[2] : "";
        try {
            switch (action) {
                case "join" -> join(name, words.length > 2 ? words[2] : "127.0.0.1");
                case "perm" -> {
                    granted.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> ConcurrentHashMap.newKeySet())
                        .add(rest.toLowerCase(Locale.ROOT));
                    log(name + " was given " + rest);
                }
                case "op" -> {
                    ops.add(name.toLowerCase(Locale.ROOT));
                    log("Made " + name + " a server operator");
                }
                case "tab" -> tasks.onMain(() -> {
                    CommandSender sender = name.equalsIgnoreCase("console") ? console : getPlayerExact(name);
                    if (sender != null) print("Completions: " + String.join(", ", complete(sender, rest)));
                    return null;
                });
                case "leave", "chat", "cmd", "sign" -> act(action, name, rest);
                default -> tasks.onMain(() -> {
                    if (!dispatchCommand(console, line)) print("Unknown command. Type \"help\" for help.");
                    return null;
                });
            }
        } catch (Exception failed) {
            Logger.getLogger("Server").log(Level.WARNING, "Console line failed: " + line, failed);
        }
        tasks.settle();
        prompt();
        return true;
    }

    /** What a game client does for an online player. */
    private void act(String action, String name, String rest) throws Exception {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            print(name + " is not online");
            return;
        }
        switch (action) {
            case "leave" -> {
                online.remove(player.getUniqueId());
                // No PlayerQuitEvent is fired here. Joining fires no PlayerJoinEvent and kicking
                // no PlayerKickEvent, unlike Bukkit, so handlers see only pre-login, chat, command
                // and sign events.
                log(name + " left the game");
            }
            case "chat" -> {
                // Chat arrives off the server thread, as on a real server.
                AsyncPlayerChatEvent event = callEvent(new AsyncPlayerChatEvent(player));
                if (!event.isCancelled()) log("<" + name + "> " + rest);
            }
            case "cmd" -> tasks.onMain(() -> {
                String typed = rest.startsWith("/") ? rest : "/" + rest;
                log(name + " issued server command: " + typed);
                if (!callEvent(new PlayerCommandPreprocessEvent(player, typed)).isCancelled()
                        && !dispatchCommand(player, typed.substring(1))) {
                    player.sendMessage("Unknown command. Type \"/help\" for help.");
                }
                return null;
            });
            default -> tasks.onMain(() -> {
                boolean cancelled = callEvent(new SignChangeEvent(player)).isCancelled();
                log(cancelled ? "The sign of " + name + " was cancelled" : name + " wrote a sign: " + rest);
                return null;
            });
        }
    }

    /** A client logs in: pre-login event, then the server's own ban check, then the player is online. */
    private void join(String name, String host) throws Exception {
        InetAddress address = InetAddress.getByName(host);
        UUID id = offlineId(name);
        if (online.containsKey(id)) {
            print(name + " is already online");
            return;
        }
        AsyncPlayerPreLoginEvent event = callEvent(new AsyncPlayerPreLoginEvent(name, address, id));
        String refused = event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED ? event.getKickMessage() : null;
        if (refused == null) {
            BanEntry<?> ban = profileBans.getBanEntry(createPlayerProfile(id, name));
            if (ban == null) ban = ipBans.getBanEntry(address);
            if (ban != null) refused = "You are banned from this server. Reason: " + ban.getReason();
        }
        if (refused != null) {
            log(name + " (" + address.getHostAddress() + ") was refused: " + refused.replace("\n", " | "));
            return;
        }
        tasks.onMain(() -> {
            // Each player gets port 25565. On a real server the address carries the client's own
            // source port.
            online.put(id, new StandInPlayer(this, name, id, new InetSocketAddress(address, 25565)));
            joined.put(name.toLowerCase(Locale.ROOT), name);
            log(name + " (" + address.getHostAddress() + ") joined the game");
            return null;
        });
    }

    void kick(StandInPlayer player, String screen) {
        if (online.remove(player.getUniqueId(), player)) {
            log(player.getName() + " was kicked: " + screen.replace("\n", " | "));
        }
    }

    boolean hasPermission(String player, String permission) {
        String key = permission.toLowerCase(Locale.ROOT);
        if (granted.getOrDefault(player.toLowerCase(Locale.ROOT), Set.of()).contains(key)) return true;
        boolean op = ops.contains(player.toLowerCase(Locale.ROOT));
        // An undeclared permission is the operators', as on a real server.
        return switch (permissionDefaults.getOrDefault(key, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only "true", "false" and "not op" are told apart; any other default counts as op.
            // Bukkit also accepts spellings such as "notop" and "!op", which would wrongly give
            // operator-only here.
            case "not op" -> !op;
            default -> op;
        };
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private List<String> complete(CommandSender sender, String typed) {
        String[] words = typed.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length < 2 || !allowed(sender, command)) return List.of();
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
            : command.getExecutor() instanceof TabCompleter own ? own : null;
        // No completer gives no completions here. Bukkit falls back to the names of online
        // players.
        if (completer == null) return List.of();
        List<String> found = completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return found == null ? List.of() : found;
    }

    private boolean allowed(CommandSender sender, PluginCommand command) {
        return command.getPermission() == null || sender.hasPermission(command.getPermission());
    }

    /** Hands an event to every handler that wants it, LOWEST priority first. */
    <T extends Event> T callEvent(T event) {
        List<Registered> wanted = new ArrayList<>();
        for (Registered handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) wanted.add(handler);
        }
        wanted.sort(Comparator.comparing(handler -> handler.how.priority()));
        for (Registered handler : wanted) {
            if (!handler.plugin.isEnabled()) continue;
            if (handler.how.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                    + " to " + handler.plugin.getName(), cause);
            }
        }
        return event;
    }

    /** The stand-in voice chat registers its service here. */
    <T> void registerService(Class<T> service, T provider) {
        services.put(service, provider);
    }

    // ------------------------------------------------------------------
    // Server
    // ------------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) {
        return (T) (type == BanList.Type.IP ? ipBans : profileBans);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new BanListFile.Profile(uniqueId, name);
    }

    @Override
    public org.bukkit.entity.Player getPlayer(UUID id) {
        return id == null ? null : online.get(id);
    }

    @Override
    public org.bukkit.entity.Player getPlayerExact(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public Collection<? extends org.bukkit.entity.Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        org.bukkit.entity.Player player = getPlayerExact(name);
        if (player != null) return player;
        String known = joined.get(name.toLowerCase(Locale.ROOT));
        UUID id = offlineId(known == null ? name : known);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return known == null ? name : known;
            }

            @Override
            public boolean hasPlayedBefore() {
                return known != null;
            }
        };
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        // Any namespace prefix is dropped, so other:cmd reaches whichever plugin took cmd first.
        // Bukkit sends plugin:cmd to that plugin's own command.
        PluginCommand command = commands.get(label.substring(label.indexOf(':') + 1));
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) return false;
        if (!allowed(sender, command)) {
            sender.sendMessage("You do not have permission to use /" + command.getName() + ".");
            return true;
        }
        try {
            CommandExecutor executor = command.getExecutor();
            // The boolean onCommand returns is ignored. Bukkit sends the command's usage text when
            // the executor returns false.
            executor.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException failed) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing /" + label, failed);
        }
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public org.bukkit.scheduler.BukkitScheduler getScheduler() {
        return tasks;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return tasks;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return tasks;
    }

    // ------------------------------------------------------------------
    // PluginManager and ServicesManager
    // ------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public handlers. Bukkit also registers @EventHandler methods that
        // the listener class declares as non-public.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler how = method.getAnnotation(EventHandler.class);
            if (how != null && method.getParameterCount() == 1) {
                handlers.add(new Registered(plugin, listener, method, how));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        log("[" + plugin.getName() + "] Disabling " + plugin.getName());
        JavaPlugin java = (JavaPlugin) plugin;
        java.setEnabled(false);
        // Only event handlers are removed. Bukkit also cancels the plugin's tasks and unregisters
        // its services, so here queued tasks still run and its services stay registered.
        handlers.removeIf(handler -> handler.plugin == plugin);
        try {
            java.onDisable();
        } catch (Throwable failed) {
            Logger.getLogger("Server").log(Level.SEVERE, "Error disabling " + plugin.getName(), failed);
        }
    }

    @Override
    public <T> T load(Class<T> service) {
        return service.cast(services.get(service));
    }
}
