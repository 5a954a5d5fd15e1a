/*
 * Keeps one ChatProducer per session id, building it on first request from that session's chat
 * settings property in the property store, and disconnecting and forgetting it on delete. The
 * @Singleton scope shares this map among everything injected from the same component.
 */
package tv.velbedex.chat;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import tv.velbedex.velbedex.DI;

@Singleton
public class ChatProvider {
    private final Map<String, ChatProducer> instances = new HashMap<>();

    @Inject
    public ChatProvider() {
    }

    public ChatProducer forSession(String sessionId) {
        ChatProducer producer = instances.get(sessionId);
        if (producer == null) {
            ChatSettingsProperty chatSettings = DI.getComponent().propertyStore().chatSettings(sessionId);
            producer = new ChatProducer(chatSettings);
            instances.put(sessionId, producer);
        }
        return producer;
    }

    /**
     * Unknown ids are ignored; after a delete, forSession with the same id builds a fresh producer
     * with an empty message list.
     */
    public void delete(String sessionId) {
        ChatProducer producer = instances.remove(sessionId);
        if (producer != null) {
            producer.disconnect();
        }
    }

}
