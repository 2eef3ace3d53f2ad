/*
 * Stand-in for the PlaceholderAPI plugin (not the real one): keeps the registered expansions and answers
 * the console line "papi parse <player> <text>" as the real /papi parse does.
 */
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin named PlaceholderAPI. */
public final class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static volatile PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The running plugin, or null. */
    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        getCommand("papi").setExecutor(this);
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /** False when the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Fills in every known %identifier_params%; an unknown one stays as typed. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: papi parse <player> <text>");
            return true;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        sender.sendMessage(setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
