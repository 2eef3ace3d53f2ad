/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.event;

/** Something that happened on the server. */
public abstract class Event {
}
