/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
