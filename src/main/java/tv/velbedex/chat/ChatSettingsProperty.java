/*
 * Derives ChatSettings from a session's optional Components value each time that dependency is
 * set. Chat is enabled with the irc_chat config's server and room name only when the components
 * list contains irc_chat; an absent value or a list without it yields disabled settings.
 */
package tv.velbedex.chat;

import quince.Optional;
import quince.property.Property;
import quince.property.impl.DependentProperty;

import tv.velbedex.api.data.Component;
import tv.velbedex.api.data.Components;

public class ChatSettingsProperty extends DependentProperty<ChatSettings, Optional<Components>>
{
    public ChatSettingsProperty(Property<Optional<Components>> sessionInfoHandsetsProperty)
    {
        super(sessionInfoHandsetsProperty);
    }

    @Override
    public void set(ChatSettings newValue)
    {
        super.set(newValue);
    }

    @Override
    protected void onDependencySet(Optional<Components> dependencyValue)
    {
        ChatSettings chatSettings;
        if(dependencyValue.isPresent()) {
            Components handsetsData = dependencyValue.get();
            // Presence of the irc_chat entry alone decides; the server and room are copied from
            // the config as found.
            if(handsetsData.components.contains(Component.irc_chat)) {
                chatSettings = new ChatSettings(true, handsetsData.configs.ircChat.server, handsetsData.configs.ircChat.roomName);
            }
            else {
                chatSettings = ChatSettings.createDisabled();
            }
        }
        else {
            chatSettings = ChatSettings.createDisabled();
        }

        set(chatSettings);
    }
}
