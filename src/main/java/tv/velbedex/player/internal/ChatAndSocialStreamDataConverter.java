/*
 * Converts an inbound chat message into the player's chat and social stream data. Each settings
 * object is built only when its enabled flag is true and its settings are present; otherwise it is
 * null. Absent flags count as false.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import quince.Function;
import quince.Verify;

import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.ums.InboundUmsMessage;

public class ChatAndSocialStreamDataConverter implements Function<InboundUmsMessage.Chat, ChatAndSocialStreamData> {
    @Override
    public ChatAndSocialStreamData apply(@Nullable InboundUmsMessage.Chat chat) {
        // The parameter is declared Nullable, so this check makes a null message fail before any
        // field is read.
        Verify.verifyNotNull(chat);

        final ChatAndSocialStreamData.ChatSettings chatSettings;
        // Example: chatEnabled true with no chatSettings gives chat enabled with null settings,
        // and an absent chatEnabled with settings present gives false and null settings.
        if (chat.chatEnabled.or(false) && chat.chatSettings.isPresent()) {
            InboundUmsMessage.ChatSettings inboundChatSettings = chat.chatSettings.get();
            // Server and room name may each be absent and are passed on as null.
            chatSettings = new ChatAndSocialStreamData.ChatSettings(
                    inboundChatSettings.server.orNull(),
                    inboundChatSettings.roomName.orNull()
            );
        } else {
            chatSettings = null;
        }
        final ChatAndSocialStreamData.SocialStreamSettings socialStreamSettings;
        if (chat.socialStreamEnabled.or(false) && chat.socialStreamSettings.isPresent()) {
            InboundUmsMessage.SocialStreamSettings inboundSocialStreamSettings = chat.socialStreamSettings.get();
            socialStreamSettings = new ChatAndSocialStreamData.SocialStreamSettings(
                    inboundSocialStreamSettings.prefix.orNull(),
                    inboundSocialStreamSettings.suffix.orNull()
            );
        } else {
            socialStreamSettings = null;
        }
        // The flags are passed as read, whether or not settings were built for them.
        return new ChatAndSocialStreamData(
                chat.chatEnabled.or(false),
                chat.socialStreamEnabled.or(false),
                chatSettings,
                socialStreamSettings
        );
    }
}
