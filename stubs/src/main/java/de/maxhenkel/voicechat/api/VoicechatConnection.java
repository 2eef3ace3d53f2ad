/* Stand-in for the Simple Voice Chat API: only the members SKMod uses, written from its callers. */
package de.maxhenkel.voicechat.api;

/** A player's voice connection. */
public interface VoicechatConnection {

    ServerPlayer getPlayer();
}
