/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command declared in a plugin's plugin.yml. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String permission, Plugin owner) {
        super(name);
        this.permission = permission;
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public String getPermission() {
        return permission;
    }

    public Plugin getPlugin() {
        return owner;
    }
}
