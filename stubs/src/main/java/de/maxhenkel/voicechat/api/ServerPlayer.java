/* Stand-in for the Simple Voice Chat API: only the members SKMod uses, written from its callers. */
package de.maxhenkel.voicechat.api;

/** The voice chat's view of a player. */
public interface ServerPlayer {

    /** The platform's own player object (a Bukkit Player). */
    Object getPlayer();
}
