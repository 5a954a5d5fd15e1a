/*
 * Keeps one ChatProducer per content, keyed by the content's equals and hashCode. On the first
 * request for a content it creates the producer from that content's chat settings property.
 */
package tv.velbedex.ve.chat;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.di.DI;

@Singleton
public class ChatProvider {
	private final Map<ContentDescriptor, ChatProducer> instances = new HashMap<ContentDescriptor, ChatProducer>();

	@Inject
	public ChatProvider() {
	}

	public ChatProducer forContent(ContentDescriptor content) {
		ChatProducer chat = instances.get(content);
		// Later calls for equal content return the cached producer.
		if (chat == null) {
			ChatSettingsProperty chatSettingsProp = DI.getComponent().propertyStore().chatSettings(content);
			chat = new ChatProducer(chatSettingsProp);
			instances.put(content, chat);
		}
		return chat;
	}
}
