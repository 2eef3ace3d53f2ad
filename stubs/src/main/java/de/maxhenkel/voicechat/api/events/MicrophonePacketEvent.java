/* Stand-in for the Simple Voice Chat API: only the members SKMod uses, written from its callers. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/** A microphone packet a player sends. */
public interface MicrophonePacketEvent {

    VoicechatConnection getSenderConnection();

    /** Drops the packet. */
    void cancel();
}
