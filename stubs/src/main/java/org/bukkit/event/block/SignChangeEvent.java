/* Stand-in for the Bukkit/Paper server API: only the members SKMod calls, written from its callers. */
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** A player writes a sign. */
public class SignChangeEvent extends PlayerEvent {

    public SignChangeEvent(Player player) {
        super(player);
    }
}
