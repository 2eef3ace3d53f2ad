/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A command line a player typed, before it runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {

    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The whole line with its leading slash. */
    public String getMessage() {
        return message;
    }
}
