/* Stand-in for the Simple Voice Chat API: only the members SKMod uses, written from its callers. */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

/** A plugin of the voice chat. */
public interface VoicechatPlugin {

    String getPluginId();

    void registerEvents(EventRegistration registration);
}
