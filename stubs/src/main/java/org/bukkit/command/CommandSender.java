/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
