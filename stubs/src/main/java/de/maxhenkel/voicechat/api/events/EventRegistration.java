/* Stand-in for the Simple Voice Chat API: only the members SKMod uses, written from its callers. */
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Where a voice chat plugin subscribes to events. */
public interface EventRegistration {

    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
