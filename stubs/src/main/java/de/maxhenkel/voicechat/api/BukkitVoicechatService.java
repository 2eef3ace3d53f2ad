/* Stand-in for the Simple Voice Chat API: only the members SKMod uses, written from its callers. */
package de.maxhenkel.voicechat.api;

/** The voice chat's service in the server's services manager. */
public interface BukkitVoicechatService {

    void registerPlugin(VoicechatPlugin plugin);
}
