/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A chat line, off the server thread. */
public class AsyncPlayerChatEvent extends PlayerEvent {

    public AsyncPlayerChatEvent(Player player) {
        super(player);
    }
}
