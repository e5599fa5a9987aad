// Stand-in for the Simple Voice Chat API: a plug-in the host constructs, initializes and gives its events to.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {

    String getPluginId();

    /** Called once, right after the host constructs the plug-in. */
    default void initialize(VoicechatApi api) {
    }

    /** Called once after {@link #initialize}; the plug-in subscribes its events here. */
    default void registerEvents(EventRegistration registration) {
    }
}
